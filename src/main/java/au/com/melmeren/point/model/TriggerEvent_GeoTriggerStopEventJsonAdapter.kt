/*
 * Converts GeoTriggerStopEvent to and from a JSON object with the keys applicationState, eventTime
 * and localEventTime, handing each value to an adapter taken from the supplied Moshi. fromJson
 * collects the keys in any order and tracks in a bit mask which defaultable fields arrived. It
 * then calls either the plain constructor or the Kotlin defaults constructor. toJson writes all
 * three keys back in a fixed order, and the only state kept between calls is the cached reflective
 * constructor.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.model.TriggerEvent.GeoTriggerStopEvent
import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.threeten.bp.Instant

class TriggerEvent_GeoTriggerStopEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GeoTriggerStopEvent>() {
  /**
   * selectName returns an index into this list, so the cases 0, 1 and 2 in fromJson depend on this
   * exact order.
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
  private var constructorRef: Constructor<GeoTriggerStopEvent>? = null

  /**
   * Capacity 54 is the exact length: 21 prefix characters, 32 for the type name and 1 for the
   * closing parenthesis.
   */
  override fun toString(): String = buildString(54) {
      append("GeneratedJsonAdapter(").append("TriggerEvent.GeoTriggerStopEvent").append(')')
    }

  override fun fromJson(reader: JsonReader): TriggerEvent.GeoTriggerStopEvent? {
    var applicationState: AppState? = null
    var eventTime: Instant? = null
    var localEventTime: String? = null
    // All bits start set; reading eventTime clears bit 1 and reading localEventTime clears bit 2,
    // while applicationState has no bit and is required in both branches below.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are consumed and ignored; a repeated known key just overwrites the
          // earlier value, but an explicit JSON null throws.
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
    // With both fields read, -1 and ~2 and ~4 gives 0xfffffff9, so the casts below cannot fail; if
    // only eventTime arrived, mask0 is 0xfffffffb and the defaults constructor fills
    // localEventTime because bit 2 is still set.
    @Suppress("UNCHECKED_CAST")
    return if (mask0 == 0xfffffff9.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      TriggerEvent.GeoTriggerStopEvent(
              applicationState = applicationState ?: throw Util.missingProperty("applicationState",
                      "applicationState", reader),
              eventTime = eventTime as Instant,
              localEventTime = localEventTime as String
          )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<GeoTriggerStopEvent> = this.constructorRef ?:
          GeoTriggerStopEvent::class.java.getDeclaredConstructor(AppState::class.java,
          Instant::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The constructor found on the first lookup is reused on later reads; it receives the mask
      // itself and a null marker, and a missing applicationState throws before it runs.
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

  override fun toJson(writer: JsonWriter, value: TriggerEvent.GeoTriggerStopEvent?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written, including values that came from defaults on read.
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
