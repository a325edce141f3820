package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Same shape as the fence-entered pairing: locations and app state are matched on this row's
 * triggerId.
 */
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
)
