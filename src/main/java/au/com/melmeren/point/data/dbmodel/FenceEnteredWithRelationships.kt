/*
 * Room joins a FenceEnteredEntity with every LocationDetailsRecord whose
 * correspondingLocationTriggerId equals its triggerId, and with the AppStateEntity whose
 * correspondingTriggerId does. toFenceEnteredEvent then rebuilds the domain event.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation
import au.com.melmeren.point.model.TriggerEvent

internal data class FenceEnteredWithRelationships(
    @Embedded val fenceEnteredEntity: FenceEnteredEntity,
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
     * Locations keep their query order through toRealLocationDetails. The positional arguments
     * must follow the order of the FenceEnteredEvent constructor.
     */
    fun toFenceEnteredEvent() = TriggerEvent.FenceEnteredEvent(
        fenceEnteredEntity.fenceId,
        fenceEnteredEntity.fenceName,
        this.locations.map { it.toRealLocationDetails() },
        appStateEntity.toAppState(),
        fenceEnteredEntity.eventTime,
        fenceEnteredEntity.localEventTime
    )
}
