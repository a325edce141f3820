/*
 * Converts a PendingFenceEvent to and from a JSON object keyed zoneInfo, triggerChainId,
 * spatialObject and fenceEntryEvents. Field values go through adapters obtained from Moshi when
 * this adapter is constructed. fromJson collects keys in any order, discards unrecognised ones and
 * builds the event only when all four keys are present with non-null values. toJson writes each
 * property under the same names, in the same order.
 */
package au.com.melmeren.point.model

import au.com.melmeren.model.geo.ISpatialObject

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.util.UUID

class PendingEvent_PendingFenceEventJsonAdapter(moshi: Moshi) :
    JsonAdapter<PendingEvent.PendingFenceEvent>() {

  /**
   * The index of each name is the value selectName returns and the when in fromJson matches on.
   * Keys 0 to 3 map to zoneInfo, triggerChainId, spatialObject and fenceEntryEvents.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("zoneInfo",
      "triggerChainId",
      "spatialObject",
      "fenceEntryEvents")

  private val notificationZoneInfoAdapter: JsonAdapter<NotificationZoneInfo> =
      moshi.adapter(NotificationZoneInfo::class.java, emptySet(), "zoneInfo")

  private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(),
      "triggerChainId")

  private val iSpatialObjectAdapter: JsonAdapter<ISpatialObject> =
      moshi.adapter(ISpatialObject::class.java, emptySet(), "spatialObject")

  /**
   * Built from the parameterized type List<FenceEnteredEvent>, so Moshi returns a list adapter
   * that reads each array element through the FenceEnteredEvent adapter.
   */
  private val listOfFenceEnteredEventAdapter:
      JsonAdapter<List<TriggerEvent.FenceEnteredEvent>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      TriggerEvent.FenceEnteredEvent::class.java), emptySet(), "fenceEntryEvents")

  /**
   * 52 only sizes the builder up front.
   */
  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("PendingEvent.PendingFenceEvent").append(')')
  }

  override fun fromJson(reader: JsonReader): PendingEvent.PendingFenceEvent {
    reader.beginObject()
    var zoneInfo: NotificationZoneInfo? = null
    var triggerChainId: UUID? = null
    var spatialObject: ISpatialObject? = null
    var fenceEntryEvents: List<TriggerEvent.FenceEnteredEvent>? = null
    while (reader.hasNext()) {
      // selectName returns -1 for any name that is not in options.
      when (reader.selectName(options)) {
        0 -> {
          zoneInfo = notificationZoneInfoAdapter.fromJson(reader)
          if (zoneInfo == null) {
            throw Util.unexpectedNull("zoneInfo", "zoneInfo", reader)
          }
        }
        1 -> {
          triggerChainId = uUIDAdapter.fromJson(reader)
          if (triggerChainId == null) {
            throw Util.unexpectedNull("triggerChainId", "triggerChainId", reader)
          }
        }
        2 -> {
          spatialObject = iSpatialObjectAdapter.fromJson(reader)
          if (spatialObject == null) {
            throw Util.unexpectedNull("spatialObject", "spatialObject", reader)
          }
        }
        3 -> {
          // An empty JSON array passes this check and yields an empty list. Only a JSON null for
          // the list is rejected.
          fenceEntryEvents = listOfFenceEnteredEventAdapter.fromJson(reader)
          if (fenceEntryEvents == null) {
            throw Util.unexpectedNull("fenceEntryEvents", "fenceEntryEvents", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the unknown name and its whole value must be consumed, or the next hasNext and
          // selectName calls would read a value as a name.
          reader.skipValue()
        }
      }
    }
    // endObject comes before the presence checks, so the reader has finished the object even when
    // one of the exceptions below is thrown.
    reader.endObject()
    if (zoneInfo == null) {
      throw Util.missingProperty("zoneInfo", "zoneInfo", reader)
    }
    if (triggerChainId == null) {
      throw Util.missingProperty("triggerChainId", "triggerChainId", reader)
    }
    if (spatialObject == null) {
      throw Util.missingProperty("spatialObject", "spatialObject", reader)
    }
    // A missing fenceEntryEvents key is an error rather than an empty list. For example, an object
    // with only the other three keys throws here.
    if (fenceEntryEvents == null) {
      throw Util.missingProperty("fenceEntryEvents", "fenceEntryEvents", reader)
    }
    return PendingEvent.PendingFenceEvent(
        zoneInfo = zoneInfo,
        triggerChainId = triggerChainId,
        spatialObject = spatialObject,
        fenceEntryEvents = fenceEntryEvents
    )
  }

  override fun toJson(writer: JsonWriter, value_: PendingEvent.PendingFenceEvent?) {
    // A null value throws instead of writing JSON null. The nullSafe wrapper is the way to allow
    // nulls.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes the four keys in the fixed order of options, delegating each value to the adapter
    // that fromJson uses for it.
    writer.beginObject()
    writer.name("zoneInfo")
    notificationZoneInfoAdapter.toJson(writer, value_.zoneInfo)
    writer.name("triggerChainId")
    uUIDAdapter.toJson(writer, value_.triggerChainId)
    writer.name("spatialObject")
    iSpatialObjectAdapter.toJson(writer, value_.spatialObject)
    writer.name("fenceEntryEvents")
    listOfFenceEnteredEventAdapter.toJson(writer, value_.fenceEntryEvents)
    writer.endObject()
  }
}
