/*
 * Converts FenceEnteredEvent objects to and from JSON objects with six named fields, using Moshi
 * adapters fetched once at construction for each field type. Reading fills one local variable per
 * known key, then builds the event. When both defaulted fields were present it uses the plain
 * constructor; otherwise it uses the Kotlin default-argument constructor, found by reflection and
 * cached in constructorRef. Writing emits all six fields in a fixed order, whether or not they
 * hold default values.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.model.TriggerEvent.FenceEnteredEvent
import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant
import java.lang.reflect.Constructor
import java.util.UUID

/**
 * Apart from the cached constructor, the adapter keeps no state between calls, so one instance
 * serves every read and write.
 */
class TriggerEvent_FenceEnteredEventJsonAdapter(moshi: Moshi) : JsonAdapter<FenceEnteredEvent>() {
  /**
   * The order of these names sets the indexes that selectName returns and that fromJson switches
   * on, so reordering them changes which field each key fills.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("fenceId", "fenceName",
      "locations", "applicationState", "eventTime", "localEventTime")

  private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(),
      "fenceId")

  /**
   * This adapter is shared by both fenceName and localEventTime.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "fenceName")

  private val listOfRealLocationDetailsAdapter: JsonAdapter<List<RealLocationDetails>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, RealLocationDetails::class.java),
      emptySet(), "locations")

  private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter(AppState::class.java,
      emptySet(), "applicationState")

  private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java, emptySet(),
      "eventTime")

  /**
   * Set on the first read that lacks a defaulted field and reused after that; volatile so that a
   * stored reference is visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<FenceEnteredEvent>? = null

  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("TriggerEvent.FenceEnteredEvent")
      append(')')
    }

  override fun fromJson(reader: JsonReader): FenceEnteredEvent? {
    var fenceId: UUID? = null
    var fenceName: String? = null
    var locations: List<RealLocationDetails>? = null
    var applicationState: AppState? = null
    var eventTime: Instant? = null
    var localEventTime: String? = null
    // Every bit starts set. Reading eventTime clears bit 4 and reading localEventTime clears bit
    // 5, and any bit still set tells the default-argument constructor to use that parameter's
    // default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value. An explicit JSON null for any field throws
      // rather than falling back to a default.
      when (reader.selectName(options)) {
        0 -> {
          fenceId = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fenceId", "fenceId",
              reader)
        }
        1 -> {
          fenceName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fenceName",
              "fenceName", reader)
        }
        2 -> {
          locations = listOfRealLocationDetailsAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("locations", "locations", reader)
        }
        3 -> {
          applicationState = appStateAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("applicationState", "applicationState", reader)
        }
        4 -> {
          eventTime = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventTime",
              "eventTime", reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          localEventTime = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("localEventTime", "localEventTime", reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffcf has every bit set except bits 4 and 5, so it matches only when both fields were
    // read. If only eventTime was read, the mask is 0xffffffef and the reflective branch runs
    // instead.
    if (mask0 == 0xffffffcf.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return FenceEnteredEvent(
        fenceId = fenceId ?: throw Util.missingProperty("fenceId", "fenceId", reader),
        fenceName = fenceName ?: throw Util.missingProperty("fenceName", "fenceName", reader),
        locations = locations ?: throw Util.missingProperty("locations", "locations", reader),
        applicationState = applicationState ?:
            throw Util.missingProperty("applicationState", "applicationState", reader),
        eventTime = eventTime as Instant,
        localEventTime = localEventTime as String
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?: FenceEnteredEvent::class.java.getDeclaredConstructor(
          UUID::class.java, String::class.java, List::class.java, AppState::class.java,
          Instant::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The four fields without defaults are still required here. A null eventTime or
      // localEventTime passed when that key was absent is replaced by its default, because its
      // mask bit is still set.
      return localConstructor.newInstance(
          fenceId ?: throw Util.missingProperty("fenceId", "fenceId", reader),
          fenceName ?: throw Util.missingProperty("fenceName", "fenceName", reader),
          locations ?: throw Util.missingProperty("locations", "locations", reader),
          applicationState ?:
              throw Util.missingProperty("applicationState", "applicationState", reader),
          eventTime,
          localEventTime,
          mask0,
          /*DefaultConstructorMarker*/null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FenceEnteredEvent?) {
    // Null events are rejected here, so callers that need to write null must wrap this adapter.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field is written, including ones equal to their defaults, so the output can be read
    // back on the direct-constructor path.
    writer.beginObject()
    writer.name("fenceId")
    uUIDAdapter.toJson(writer, value_.fenceId)
    writer.name("fenceName")
    stringAdapter.toJson(writer, value_.fenceName)
    writer.name("locations")
    listOfRealLocationDetailsAdapter.toJson(writer, value_.locations)
    writer.name("applicationState")
    appStateAdapter.toJson(writer, value_.applicationState)
    writer.name("eventTime")
    instantAdapter.toJson(writer, value_.eventTime)
    writer.name("localEventTime")
    stringAdapter.toJson(writer, value_.localEventTime)
    writer.endObject()
  }
}
