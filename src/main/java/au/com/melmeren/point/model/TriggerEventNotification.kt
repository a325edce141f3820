package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppInfo
import com.squareup.moshi.JsonClass
import java.util.UUID
import org.threeten.bp.Instant

/**
 * Entry or exit of a zone. Parameter order and defaults must match
 * TriggerEventNotificationJsonAdapter.
 */
@JsonClass(generateAdapter = true)
data class TriggerEventNotification(
    override val notificationType: NotificationType,
    override val appInfo: AppInfo,
    override val triggerEvents: List<TriggerEvent>,
    override val installRef: UUID,
    override val projectId: UUID,
    override val deviceInfo: DeviceInfo = DeviceInfo(),
    override val submissionTime: Instant = Instant.now(),
    val triggerChainId: UUID,
    val zoneInfo: NotificationZoneInfo,
    override val retryCount: Int
) : EventNotification()
