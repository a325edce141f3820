package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded

/**
 * A lifecycle event row; only read by EventRepository.getLifecycleEventsSince.
 */
internal data class LocationGroup(
    @Embedded val triggerEntity: LifecycleEventEntity
)
