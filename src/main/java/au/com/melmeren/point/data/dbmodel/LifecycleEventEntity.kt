/*
 * Stores any trigger event as only its type and times against one notification row, with no
 * location or app state details.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.TriggerEvent
import java.util.UUID
import org.threeten.bp.Instant

@Entity(tableName = NotificationDatabase.LIFECYCLE_EVENT_TABLE_NAME)
internal data class LifecycleEventEntity(
    val eventType: TriggerEvent.Type,
    val correspondingNotificationId: Long,
    val eventTime: Instant,
    val localEventTime: String,
    @PrimaryKey
    val triggerId: Long = UUID.randomUUID().leastSignificantBits) {
    /**
     * The primary constructor takes eventType before correspondingNotificationId, the reverse of
     * this constructor's order.
     */
    constructor(correspondingNotificationId: Long, event: TriggerEvent):
            this(event.eventType, correspondingNotificationId, event.eventTime, event.localEventTime)
}
