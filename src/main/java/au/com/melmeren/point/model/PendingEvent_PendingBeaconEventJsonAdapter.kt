/*
 * Converts a PendingBeaconEvent to and from a JSON object keyed zoneInfo, triggerChainId,
 * spatialObject and beaconDetected. Each value is handed to a per-type adapter taken from the
 * Moshi instance at construction, so every one of those types must be resolvable when this adapter
 * is built. Reading accepts the keys in any order and skips unknown ones, but requires all four
 * keys to be present and non-null. Writing always emits all four keys in a fixed order.
 */
package au.com.melmeren.point.model

import au.com.melmeren.model.geo.ISpatialObject

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.util.UUID

class PendingEvent_PendingBeaconEventJsonAdapter(moshi: Moshi) : JsonAdapter<PendingEvent.PendingBeaconEvent>() {

  /**
   * The position of each name fixes its case number in fromJson: 0 zoneInfo, 1 triggerChainId, 2
   * spatialObject, 3 beaconDetected. Reordering this list without changing the when branches would
   * assign values to the wrong properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("zoneInfo",
      "triggerChainId",
      "spatialObject",
      "beaconDetected")

  private val notificationZoneInfoAdapter: JsonAdapter<NotificationZoneInfo> =
      moshi.adapter(NotificationZoneInfo::class.java, emptySet(), "zoneInfo")

  private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(),
      "triggerChainId")

  /**
   * Looked up by the interface type, so the Moshi instance must be able to supply an adapter for
   * ISpatialObject itself. The field name only labels error messages.
   */
  private val iSpatialObjectAdapter: JsonAdapter<ISpatialObject> =
      moshi.adapter(ISpatialObject::class.java, emptySet(), "spatialObject")

  private val beaconDetectedEventAdapter: JsonAdapter<TriggerEvent.BeaconDetectedEvent> =
      moshi.adapter(TriggerEvent.BeaconDetectedEvent::class.java, emptySet(), "beaconDetected")

  /**
   * 53 is only the builder's starting capacity and puts no limit on the length.
   */
  override fun toString(): String = buildString(53) {
      append("GeneratedJsonAdapter(").append("PendingEvent.PendingBeaconEvent").append(')')
  }

  override fun fromJson(reader: JsonReader): PendingEvent.PendingBeaconEvent {
    reader.beginObject()
    var zoneInfo: NotificationZoneInfo? = null
    var triggerChainId: UUID? = null
    var spatialObject: ISpatialObject? = null
    var beaconDetected: TriggerEvent.BeaconDetectedEvent? = null
    // A key that appears twice is parsed twice, and the later value overwrites the earlier one.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          zoneInfo = notificationZoneInfoAdapter.fromJson(reader)
          // A JSON null under a present key fails at once, naming that key. This is separate from
          // the missing-key checks after the loop.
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
          beaconDetected = beaconDetectedEventAdapter.fromJson(reader)
          if (beaconDetected == null) {
            throw Util.unexpectedNull("beaconDetected", "beaconDetected", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value of the unknown key, including nested objects, so
          // the loop resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // These checks run after endObject, so an absent key is reported only once the whole object
    // has been read. For example, an input holding only zoneInfo fails here on triggerChainId.
    if (zoneInfo == null) {
      throw Util.missingProperty("zoneInfo", "zoneInfo", reader)
    }
    if (triggerChainId == null) {
      throw Util.missingProperty("triggerChainId", "triggerChainId", reader)
    }
    if (spatialObject == null) {
      throw Util.missingProperty("spatialObject", "spatialObject", reader)
    }
    if (beaconDetected == null) {
      throw Util.missingProperty("beaconDetected", "beaconDetected", reader)
    }
    return PendingEvent.PendingBeaconEvent(
        zoneInfo = zoneInfo,
        triggerChainId = triggerChainId,
        spatialObject = spatialObject,
        beaconDetected = beaconDetected
    )
  }

  override fun toJson(writer: JsonWriter, value_: PendingEvent.PendingBeaconEvent?) {
    // Null is rejected rather than written as JSON null, so nullable uses of this type need the
    // nullSafe wrapper that the message names.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is written, in the same key order as options, so this output reads back
    // through fromJson.
    writer.beginObject()
    writer.name("zoneInfo")
    notificationZoneInfoAdapter.toJson(writer, value_.zoneInfo)
    writer.name("triggerChainId")
    uUIDAdapter.toJson(writer, value_.triggerChainId)
    writer.name("spatialObject")
    iSpatialObjectAdapter.toJson(writer, value_.spatialObject)
    writer.name("beaconDetected")
    beaconDetectedEventAdapter.toJson(writer, value_.beaconDetected)
    writer.endObject()
  }
}
