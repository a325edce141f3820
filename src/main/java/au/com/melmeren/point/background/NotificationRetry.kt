package au.com.melmeren.point.background

import androidx.work.ListenableWorker
import au.com.melmeren.point.api.NotificationService
import au.com.melmeren.point.data.NotificationDao
import au.com.melmeren.point.data.NotificationResult
import au.com.melmeren.point.data.postNotification
import au.com.melmeren.point.model.EventNotification
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TriggerEventNotification
import au.com.melmeren.point.net.engine.Logger

/**
 * Network failures and server errors (5xx) are worth sending again; success and other errors
 * are not.
 */
internal fun shouldRetry(result: NotificationResult): Boolean = when (result) {
    NotificationResult.Success -> false
    NotificationResult.NetworkError -> true
    is NotificationResult.Error -> result.code.startsWith("5")
}

/**
 * Sends every stored notification again with its retryCount raised by one. A notification that
 * still needs retrying is stored with the new count; any other is deleted. Returns retry while
 * any notification is left, else success.
 */
internal suspend fun retryStoredNotifications(
    dao: NotificationDao,
    service: NotificationService,
    logger: Logger
): ListenableWorker.Result {
    var retryLater = false
    val stored: List<EventNotification> = dao.getTriggerEventNotifications() + dao.getLifecycleNotifications()
    stored.forEach { notification ->
        val retried = when (notification) {
            is TriggerEventNotification -> notification.copy(retryCount = notification.retryCount + 1)
            is LifecycleNotification -> notification.copy(retryCount = notification.retryCount + 1)
            else -> notification
        }
        if (shouldRetry(postNotification(retried, service, logger))) {
            retryLater = true
            dao.updateEventNotification(retried)
        } else {
            dao.deleteEventNotification(retried)
        }
    }
    return if (retryLater) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
}
