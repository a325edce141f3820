/*
 * Reads and writes ZoneCheckInOutAction as a JSON object of seven members through Moshi, sharing
 * one Boolean, one Double and one String adapter across them. fromJson gathers each member into a
 * nullable local and clears a mask bit for each of the two defaulted parameters it finds. Required
 * members that never appeared throw once the object ends. When both defaulted members were present
 * the constructor is called directly; otherwise a cached reflective defaults constructor fills in
 * the absent ones.
 */
package au.com.melmeren.ruleEngine.model.action

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ZoneCheckInOutActionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ZoneCheckInOutAction>() {
  /**
   * Option indices 0 to 6 match the when branches below, and an unrecognized name gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("checkOut",
      "notifyApplication", "suppressionSeconds", "zoneId", "zoneName", "zoneDescription", "actionType")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "checkOut")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.java,
      emptySet(), "suppressionSeconds")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "zoneId")

  /**
   * Looked up on the first read that needs defaults and reused after that.
   */
  @Volatile
  private var constructorRef: Constructor<ZoneCheckInOutAction>? = null

  override fun fromJson(reader: JsonReader): ZoneCheckInOutAction {
    var checkOut: Boolean? = null
    var notifyApplication: Boolean? = null
    // Starts at 0.0 rather than null, so the non-null assertion on the direct path cannot fail. On
    // the reflective path this placeholder is replaced by the default while bit 2 stays set.
    var suppressionSeconds: Double? = 0.0
    var zoneId: String? = null
    var zoneName: String? = null
    var zoneDescription: String? = null
    var actionType: String? = null
    // Bit n stands for constructor parameter n. Only bit 2 (suppressionSeconds) and bit 6
    // (actionType) are ever cleared, because only those parameters have defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws at once, while a key that never appears is reported only
          // after the object ends. A repeated key keeps its last value.
          checkOut = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("checkOut",
              "checkOut", reader)
        }
        1 -> {
          notifyApplication = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("notifyApplication", "notifyApplication", reader)
        }
        2 -> {
          suppressionSeconds = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("suppressionSeconds", "suppressionSeconds", reader)
          // Clears bit 2 (value 4) because suppressionSeconds was supplied.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          zoneId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("zoneId", "zoneId",
              reader)
        }
        4 -> {
          zoneName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("zoneName",
              "zoneName", reader)
        }
        5 -> {
          zoneDescription = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("zoneDescription", "zoneDescription", reader)
        }
        6 -> {
          actionType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("actionType",
              "actionType", reader)
          // Clears bit 6 (value 64) because actionType was supplied.
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well as the name leaves the reader at the next member.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffbb is -1 with bits 2 and 6 cleared. For example, input that has suppressionSeconds
    // but no actionType leaves mask0 at 0xfffffffb, so the reflective branch runs.
    if (mask0 == 0xffffffbb.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      return ZoneCheckInOutAction(
          checkOut = checkOut ?: throw Util.missingProperty("checkOut", "checkOut", reader),
          notifyApplication = notifyApplication ?: throw Util.missingProperty("notifyApplication",
              "notifyApplication", reader),
          suppressionSeconds = suppressionSeconds!!,
          zoneId = zoneId ?: throw Util.missingProperty("zoneId", "zoneId", reader),
          zoneName = zoneName ?: throw Util.missingProperty("zoneName", "zoneName", reader),
          zoneDescription = zoneDescription ?: throw Util.missingProperty("zoneDescription",
              "zoneDescription", reader),
          actionType = actionType as String
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor, then return the result
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ZoneCheckInOutAction> = this.constructorRef ?:
          ZoneCheckInOutAction::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Double::class.javaPrimitiveType, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // In that example bit 6 is still set, so the null actionType becomes its default while the
      // supplied suppressionSeconds is kept. The trailing null fills the marker parameter.
      return localConstructor.newInstance(
          checkOut ?: throw Util.missingProperty("checkOut", "checkOut", reader),
          notifyApplication ?: throw Util.missingProperty("notifyApplication", "notifyApplication",
              reader),
          suppressionSeconds,
          zoneId ?: throw Util.missingProperty("zoneId", "zoneId", reader),
          zoneName ?: throw Util.missingProperty("zoneName", "zoneName", reader),
          zoneDescription ?: throw Util.missingProperty("zoneDescription", "zoneDescription",
              reader),
          actionType,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ZoneCheckInOutAction?) {
    // Only non-null values are written; wrap the adapter with nullSafe() to allow null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All seven members are written every time, including those equal to their defaults, in the
    // same order as the options list.
    writer.beginObject()
    writer.name("checkOut")
    booleanAdapter.toJson(writer, value_.checkOut)
    writer.name("notifyApplication")
    booleanAdapter.toJson(writer, value_.notifyApplication)
    writer.name("suppressionSeconds")
    doubleAdapter.toJson(writer, value_.suppressionSeconds)
    writer.name("zoneId")
    stringAdapter.toJson(writer, value_.zoneId)
    writer.name("zoneName")
    stringAdapter.toJson(writer, value_.zoneName)
    writer.name("zoneDescription")
    stringAdapter.toJson(writer, value_.zoneDescription)
    writer.name("actionType")
    stringAdapter.toJson(writer, value_.actionType)
    writer.endObject()
  }

  /**
   * 42 is the exact length of the built text.
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("ZoneCheckInOutAction").append(')') }
}
