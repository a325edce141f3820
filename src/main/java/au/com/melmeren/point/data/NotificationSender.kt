/*
 * Sends event notifications to the server and decides whether each one stays queued.
 * dispatchNotification can store the notification first, then calls postNotification. Depending on
 * whether shouldRetry accepts the result, it either schedules the background worker or deletes the
 * stored copy. postNotification chooses the service call from the notification's concrete type,
 * and maps the response or any thrown exception to a NotificationResult.
 */
package au.com.melmeren.point.data

import au.com.melmeren.point.Procedure
import au.com.melmeren.point.api.NotificationService
import au.com.melmeren.point.background.BackgroundWorker
import au.com.melmeren.point.background.shouldRetry
import au.com.melmeren.point.model.EventNotification
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TempoEventNotification
import au.com.melmeren.point.model.TriggerEventNotification
import au.com.melmeren.point.net.engine.Logger

internal suspend fun dispatchNotification(
    notification: EventNotification,
    dao: NotificationDao,
    service: NotificationService,
    backgroundWorker: BackgroundWorker,
    logger: Logger,
    statusCallback: Procedure? = null,
    retryOnFailure: Boolean = true
) {
    // Without retry, the notification is posted once and never stored, so a failure is simply
    // lost.
    if (retryOnFailure.not()) {
        postNotification(notification, service, logger)
    } else {
        // The row is saved before posting, so it already exists when the background worker is
        // scheduled. It is removed only when the result is not to be retried.
        dao.insertEventNotification(notification)
        if (shouldRetry(postNotification(notification, service, logger))) {
            backgroundWorker.schedule()
        } else {
            dao.deleteEventNotification(notification)
        }
    }

    // Runs after every path, whether the post succeeded, failed or was left queued for retry.
    statusCallback?.invoke()
}

internal suspend fun postNotification(
    notificationToSend: EventNotification,
    notificationService: NotificationService,
    logger: Logger
): NotificationResult {
    // Any exception is caught and reported as NetworkError, including the IllegalArgumentException
    // thrown below for an unsupported type.
    return try {
        logger.log("Sending notification: $notificationToSend")

        val response = when (notificationToSend) {
            is LifecycleNotification -> {
                notificationService.sendLifecycleNotification(notificationToSend)
            }
            is TriggerEventNotification -> {
                notificationService.sendTriggerEvent(notificationToSend)
            }
            is TempoEventNotification -> {
                notificationService.sendTempoEvent(notificationToSend)
            }
            else -> {
                throw IllegalArgumentException("Notification type is Invalid for POST ${notificationToSend.notificationType}")
            }
        }

        // For example, a 503 reply gives Error("503"), while any successful status gives Success.
        val responseCode = response.code().toString()
        logger.log(
            "Notification Response: $responseCode SubmissionTime: " +
                "${notificationToSend.submissionTime}"
        )
        if (response.isSuccessful) {
            NotificationResult.Success
        } else {
            NotificationResult.Error(responseCode)
        }
    } catch (e: Exception) {
        logger.log("Notification network error: $e")
        NotificationResult.NetworkError
    }
}
