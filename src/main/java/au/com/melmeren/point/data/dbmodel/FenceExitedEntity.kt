/*
 * Persists a fence-exited trigger, including its distance, required distance and dwell time,
 * against one notification row.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.TriggerEvent
import java.util.UUID
import org.threeten.bp.Instant

@Entity(tableName = NotificationDatabase.FENCE_EXITED_TABLE_NAME)
internal data class FenceExitedEntity(
    val correspondingNotificationId: Long,
    val fenceId: UUID,
    val fenceName: String,
    val distance: Double,
    val distanceRequired: Double,
    val dwellTime: Long,
    val eventTime: Instant,
    val localEventTime: String,
    @PrimaryKey
    val triggerId: Long = UUID.randomUUID().leastSignificantBits) {
    /**
     * Copies every event field except locations and app state, which are stored in separate rows
     * linked by triggerId. The key still defaults to random UUID bits.
     */
    constructor(correspondingNotificationId: Long, event: TriggerEvent.FenceExitedEvent) :
            this(correspondingNotificationId, event.fenceId, event.fenceName, event.distance,
            event.distanceRequired, event.dwellTime, event.eventTime,
                event.localEventTime)
}
