/*
 * Models an event as one of two closed variants that share a zone, a chain id and a spatial
 * object. The fence variant carries a list of fence-entry events, and the beacon variant carries a
 * single beacon detection.
 */
package au.com.melmeren.point.model

import au.com.melmeren.model.geo.ISpatialObject

import com.squareup.moshi.JsonClass

import java.util.UUID

/**
 * Sealed, so the two nested classes are its only subtypes. The private spatialObject here is set
 * from the value each subtype exposes publicly.
 */
sealed class PendingEvent(
    open val zoneInfo: NotificationZoneInfo,
    open val triggerChainId: UUID,
    private val spatialObject: ISpatialObject
) {

    @JsonClass(generateAdapter = true)
    data class PendingFenceEvent(
        override val zoneInfo: NotificationZoneInfo,
        override val triggerChainId: UUID,
        val spatialObject: ISpatialObject,
        val fenceEntryEvents: List<TriggerEvent.FenceEnteredEvent>): PendingEvent(zoneInfo, triggerChainId, spatialObject)

    @JsonClass(generateAdapter = true)
    data class PendingBeaconEvent(
        override val zoneInfo: NotificationZoneInfo,
        override val triggerChainId: UUID,
        val spatialObject: ISpatialObject,
        val beaconDetected: TriggerEvent.BeaconDetectedEvent): PendingEvent(zoneInfo, triggerChainId, spatialObject)

}
