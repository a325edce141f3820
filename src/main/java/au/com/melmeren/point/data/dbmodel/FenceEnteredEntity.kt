/*
 * Persists a fence-entered trigger against one notification row. Its triggerId is the key that
 * location and app state rows use to point back at it.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.TriggerEvent
import java.util.UUID
import org.threeten.bp.Instant

/**
 * The default triggerId is the low 64 bits of a fresh random UUID, so the key is known before the
 * row is inserted.
 */
@Entity(tableName = NotificationDatabase.FENCE_ENTERED_TABLE_NAME)
internal data class FenceEnteredEntity(
    val correspondingNotificationId: Long,
    val fenceId: UUID,
    val fenceName: String,
    val eventTime: Instant,
    val localEventTime: String,
    @PrimaryKey
    val triggerId: Long = UUID.randomUUID().leastSignificantBits) {
    constructor(correspondingNotificationId: Long, event: TriggerEvent.FenceEnteredEvent) :
            this(correspondingNotificationId, event.fenceId, event.fenceName,
                event.eventTime, event.localEventTime)
}
