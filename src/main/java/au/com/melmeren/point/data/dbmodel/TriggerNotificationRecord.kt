package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.TriggerEventNotification
import java.util.UUID
import org.threeten.bp.Instant

/**
 * A stored trigger notification; its rows in other tables carry rowId as
 * correspondingNotificationId. The key is random, like the trigger entities', so it cannot meet
 * the small keys of lifecycle notifications, which share the app and device info tables.
 */
@Entity(tableName = NotificationDatabase.TRIGGER_NOTIFICATION_TABLE_NAME)
internal data class TriggerNotificationRecord(
    val notificationType: NotificationType,
    val installRef: UUID,
    val projectId: UUID,
    val retryCount: Int,
    val submissionTime: Instant,
    val triggerChainId: UUID
) {
    @PrimaryKey
    var rowId: Long = UUID.randomUUID().leastSignificantBits

    constructor(notification: TriggerEventNotification) : this(
        notification.notificationType,
        notification.installRef,
        notification.projectId,
        notification.retryCount,
        notification.submissionTime,
        notification.triggerChainId
    )
}
