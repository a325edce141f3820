/*
 * Joins a FenceExitedEntity to its location rows and its app state row through triggerId, then
 * turns the result into a FenceExitedEvent.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation
import au.com.melmeren.point.model.TriggerEvent

internal data class FenceExitedWithRelationships(
    @Embedded val fenceExitedEntity: FenceExitedEntity,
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
     * distance and distanceRequired are both Doubles passed by position, so swapping them would
     * still compile. Keep them, and dwellTime, in the order of the FenceExitedEvent constructor.
     */
    fun toFenceExitedEvent() = TriggerEvent.FenceExitedEvent(
        fenceExitedEntity.fenceId,
        fenceExitedEntity.fenceName,
        fenceExitedEntity.distance,
        fenceExitedEntity.distanceRequired,
        fenceExitedEntity.dwellTime,
        locations.map { it.toRealLocationDetails() },
        appStateEntity.toAppState(),
        fenceExitedEntity.eventTime,
        fenceExitedEntity.localEventTime
    )
}
