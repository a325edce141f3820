/*
 * Reads and writes SdkInitEvent as a JSON object with applicationState, eventTime and
 * localEventTime, delegating each value to an adapter resolved from the given Moshi. During
 * fromJson a bit mask records which of the two defaultable fields were present. That mask decides
 * between the ordinary constructor and the reflective Kotlin defaults constructor, which is looked
 * up once and cached. toJson emits the three keys in the same fixed order every time.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.model.TriggerEvent.SdkInitEvent
import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.threeten.bp.Instant

class TriggerEvent_SdkInitEventJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SdkInitEvent>() {
  /**
   * The position of each name here is the value selectName returns, so it must line up with the 0,
   * 1 and 2 cases in fromJson.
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
  private var constructorRef: Constructor<SdkInitEvent>? = null

  /**
   * 47 is the exact length: 21 for the prefix, 25 for the type name and 1 for the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("TriggerEvent.SdkInitEvent").append(')')
    }

  override fun fromJson(reader: JsonReader): TriggerEvent.SdkInitEvent? {
    var applicationState: AppState? = null
    var eventTime: Instant? = null
    var localEventTime: String? = null
    // -1 has every bit set; bit 1 tracks eventTime and bit 2 tracks localEventTime, and each is
    // cleared when its key is read, while applicationState is tracked only by being non-null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Extra keys are skipped without error; a known key that repeats replaces the earlier
          // value, and a JSON null for any known key throws.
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
    // The mask equals 0xfffffff9 only when both bits 1 and 2 were cleared; if neither key appeared
    // it stays -1, so the defaults constructor supplies both values in place of the nulls passed
    // to it.
    @Suppress("UNCHECKED_CAST")
    return if (mask0 == 0xfffffff9.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      TriggerEvent.SdkInitEvent(
              applicationState = applicationState ?: throw Util.missingProperty("applicationState",
                      "applicationState", reader),
              eventTime = eventTime as Instant,
              localEventTime = localEventTime as String
          )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<SdkInitEvent> = this.constructorRef ?:
          SdkInitEvent::class.java.getDeclaredConstructor(AppState::class.java,
          Instant::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The cached constructor takes the mask as its Int argument, followed by a null marker;
      // applicationState must still be present, or missingProperty throws.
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

  override fun toJson(writer: JsonWriter, value: TriggerEvent.SdkInitEvent?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Output always contains all three keys, whether or not the input had them.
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
