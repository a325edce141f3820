/*
 * Rebuilds a stored beacon-lost trigger. Room loads the BeaconLostEntity row along with the
 * location rows and the single app state row that point at its triggerId, and toBeaconLostEvent
 * maps that bundle back to the domain event.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation
import au.com.melmeren.point.model.TriggerEvent

internal data class BeaconLostWithRelationships(
    @Embedded val beaconLostEntity: BeaconLostEntity,
    @Relation(
        parentColumn = "triggerId",
        entityColumn = "correspondingLocationTriggerId",
        entity = LocationDetailsRecord::class
    )
    val locations: List<LocationDetailsRecord>,
    @Relation(
        parentColumn = "triggerId",
        entityColumn = "correspondingTriggerId",
        entity = AppStateEntity::class
    )
    val appStateEntity: AppStateEntity
) {
    /**
     * Arguments are positional, so their order must match the BeaconLostEvent constructor.
     * Location records are converted one by one in list order.
     */
    fun toBeaconLostEvent() = TriggerEvent.BeaconLostEvent(
        beaconLostEntity.beaconId,
        beaconLostEntity.beaconName,
        beaconLostEntity.proximity,
        beaconLostEntity.dwellTime,
        locations.map { it.toRealLocationDetails() },
        appStateEntity.toAppState(),
        beaconLostEntity.eventTime,
        beaconLostEntity.localEventTime
    )
}
