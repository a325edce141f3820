/*
 * Maps a LifecycleNotification onto a row holding its type, install and project references, retry
 * count and submission time.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.NotificationType
import java.util.UUID
import org.threeten.bp.Instant

@Entity(tableName = NotificationDatabase.LIFECYCLE_NOTIFICATION_EVENT_TABLE_NAME)
internal data class LifecycleNotificationEventEntity(
    val notificationType: NotificationType,
    val installRef: UUID,
    val projectId: UUID,
    val retryCount: Int,
    val submissionTime: Instant,
    val lifecycleId: UUID
) {

    /**
     * The notification's notificationId is stored in the lifecycleId column.
     */
    constructor(notificationEvent: LifecycleNotification):
            this(notificationEvent.notificationType,
                notificationEvent.installRef,
                notificationEvent.projectId,
                notificationEvent.retryCount,
                notificationEvent.submissionTime,
                notificationEvent.notificationId)

    /**
     * Room fills this in on insert because it starts at 0. As a body property, data class equality
     * and copy ignore it.
     */
    @PrimaryKey(autoGenerate = true)
    var assignedId: Long = 0

}
