package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppInfo
import com.squareup.moshi.JsonClass
import java.util.UUID
import org.threeten.bp.Instant

/**
 * SDK lifecycle event. notificationId only identifies the stored copy and is not sent.
 * Parameter order and defaults must match LifecycleNotificationJsonAdapter.
 */
@JsonClass(generateAdapter = true)
data class LifecycleNotification(
    override val notificationType: NotificationType = NotificationType.LIFECYCLE,
    override val appInfo: AppInfo,
    override val triggerEvents: List<TriggerEvent>,
    override val installRef: UUID,
    override val deviceInfo: DeviceInfo,
    override val projectId: UUID,
    override val submissionTime: Instant = Instant.now(),
    override val retryCount: Int,
    @Transient val notificationId: UUID = UUID.randomUUID()
) : EventNotification()
