package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppInfo
import java.util.UUID
import org.threeten.bp.Instant

/**
 * Tempo update or stop; posted once and never stored.
 */
data class TempoEventNotification(
    override val notificationType: NotificationType = NotificationType.TEMPO,
    override val appInfo: AppInfo,
    override val triggerEvents: List<TriggerEvent>,
    override val installRef: UUID,
    override val deviceInfo: DeviceInfo,
    override val projectId: UUID,
    val trackingId: UUID,
    override val submissionTime: Instant = Instant.now(),
    override val retryCount: Int = 0
) : EventNotification()
