package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppInfo
import java.util.UUID
import org.threeten.bp.Instant

/**
 * What every notification posted to the server carries.
 */
abstract class EventNotification {
    abstract val notificationType: NotificationType
    abstract val appInfo: AppInfo
    abstract val triggerEvents: List<TriggerEvent>
    abstract val installRef: UUID
    abstract val projectId: UUID
    abstract val deviceInfo: DeviceInfo
    abstract val submissionTime: Instant
    abstract val retryCount: Int
}
