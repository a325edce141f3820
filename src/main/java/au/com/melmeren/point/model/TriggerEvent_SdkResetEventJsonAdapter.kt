/*
 * Serializes SdkResetEvent to and from a JSON object with the keys applicationState, eventTime and
 * localEventTime, using one adapter per value type obtained from the supplied Moshi. fromJson
 * accepts the keys in any order, skips unknown ones, and clears a mask bit for each defaultable
 * field it sees. The final mask selects between the plain constructor and the cached defaults
 * constructor. toJson writes the three keys in a fixed order.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.model.TriggerEvent.SdkResetEvent
import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.threeten.bp.Instant

class TriggerEvent_SdkResetEventJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SdkResetEvent>() {
  /**
   * selectName maps each name to its index in this list, which the 0, 1 and 2 branches in fromJson
   * rely on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("applicationState",
      "eventTime", "localEventTime")

  private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter(AppState::class.java, setOf(),
      "applicationState")

  private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java, setOf(),
      "eventTime")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
      "localEventTime")

  @Volatile
  private var constructorRef: Constructor<SdkResetEvent>? = null

  /**
   * 48 matches the output exactly: 21 prefix characters, 26 for the type name and the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("TriggerEvent.SdkResetEvent").append(')')
    }

  override fun fromJson(reader: JsonReader): TriggerEvent.SdkResetEvent? {
    var applicationState: AppState? = null
    var eventTime: Instant? = null
    var localEventTime: String? = null
    // Bits 1 and 2 start set and are cleared as eventTime and localEventTime are read, while
    // applicationState gets no bit because both branches require it.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unrecognised keys are dropped; if a known key appears twice the later value wins, and
          // a JSON null for a known key throws.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          applicationState = appStateAdapter.fromJson(reader)
          if (applicationState == null) {
            throw Util.unexpectedNull("applicationState", "applicationState", reader)
          }
        }
        1 -> {
          eventTime = instantAdapter.fromJson(reader)
          if (eventTime == null) {
            throw Util.unexpectedNull("eventTime", "eventTime", reader)
          }
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          localEventTime = stringAdapter.fromJson(reader)
          if (localEventTime == null) {
            throw Util.unexpectedNull("localEventTime", "localEventTime", reader)
          }
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // For example, with only localEventTime present, -1 and ~4 gives 0xfffffffb, which is not
    // 0xfffffff9, so bit 1 stays set and the defaults constructor supplies eventTime.
    @Suppress("UNCHECKED_CAST")
    return if (mask0 == 0xfffffff9.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      TriggerEvent.SdkResetEvent(
              applicationState = applicationState ?: throw Util.missingProperty("applicationState",
                      "applicationState", reader),
              eventTime = eventTime as Instant,
              localEventTime = localEventTime as String
          )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<SdkResetEvent> = this.constructorRef ?:
          SdkResetEvent::class.java.getDeclaredConstructor(AppState::class.java,
          Instant::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The constructor is looked up on the first read that needs defaults and then reused; it
      // takes the mask and a null marker after the three values.
      localConstructor.newInstance(
          applicationState ?: throw Util.missingProperty("applicationState", "applicationState",
              reader),
          eventTime,
          localEventTime,
          mask0,
          /*DefaultConstructorMarker*/null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: TriggerEvent.SdkResetEvent?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All three keys are written on every call, in the order of the options list.
    writer.beginObject()
    writer.name("applicationState")
    appStateAdapter.toJson(writer, value.applicationState)
    writer.name("eventTime")
    instantAdapter.toJson(writer, value.eventTime)
    writer.name("localEventTime")
    stringAdapter.toJson(writer, value.localEventTime)
    writer.endObject()
  }
}
