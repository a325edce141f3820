/*
 * Room query result pairing a beacon detection row with the location records and app state whose
 * trigger columns match its triggerId. It converts the bundle back into a BeaconDetectedEvent.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation
import au.com.melmeren.point.model.TriggerEvent

internal data class BeaconDetectedWithRelationships(
    @Embedded val beaconDetectedEntity: BeaconDetectedEntity,

    @Relation(parentColumn = "triggerId", entityColumn = "correspondingLocationTriggerId")
    val locations: List<LocationDetailsRecord>,

    @Relation(parentColumn = "triggerId", entityColumn = "correspondingTriggerId")
    val appStateEntity: AppStateEntity
) {

    /**
     * Each location record is converted with toRealLocationDetails. The arguments below are
     * positional, so their order must follow BeaconDetectedEvent's parameters.
     */
    fun toBeaconDetectedEvent(): TriggerEvent.BeaconDetectedEvent {
        return TriggerEvent.BeaconDetectedEvent(
            beaconDetectedEntity.beaconId,
            beaconDetectedEntity.beaconName,
            beaconDetectedEntity.proximity,
            locations.map { locationRecord -> locationRecord.toRealLocationDetails() },
            appStateEntity.toAppState(),
            beaconDetectedEntity.eventTime,
            beaconDetectedEntity.localEventTime
        )
    }
}
