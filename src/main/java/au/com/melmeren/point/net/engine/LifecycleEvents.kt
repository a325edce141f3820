/*
 * Builds lifecycle trigger events from the current app state and sends them as lifecycle
 * notifications. sendLifecycleEvent wraps one event with app and device info, the install
 * reference and the project id. It then hands the notification to dispatchNotification along with
 * a notification service for the base URL, the event repository, a retry scheduler and a
 * connectivity logger.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.Procedure
import au.com.melmeren.point.api.ServiceFactory
import au.com.melmeren.point.background.NotificationRetryScheduler
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.data.dispatchNotification
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TriggerEvent
import java.util.UUID

/**
 * Builds an event without sending it, using the same type mapping that sendLifecycleEvent uses.
 */
internal suspend fun buildLifecycleEvent(context: Context, type: TriggerEvent.Type): TriggerEvent {
    return createTriggerEvent(context, type)
}

/**
 * Each call creates a new DefaultEnvironmentInfoProvider and reads the app state. Only the four
 * init, reset and geo-trigger types map to events; any other type throws IllegalStateException.
 */
private suspend fun createTriggerEvent(context: Context, type: TriggerEvent.Type): TriggerEvent {
    val appState = DefaultEnvironmentInfoProvider(context).loadAppState()
    return when (type) {
        TriggerEvent.Type.SDK_INIT -> TriggerEvent.SdkInitEvent(appState)
        TriggerEvent.Type.SDK_RESET -> TriggerEvent.SdkResetEvent(appState)
        TriggerEvent.Type.GEO_TRIGGER_START -> TriggerEvent.GeoTriggerStartEvent(appState)
        TriggerEvent.Type.GEO_TRIGGER_STOP -> TriggerEvent.GeoTriggerStopEvent(appState)
        else -> throw IllegalStateException("Invalid Lifecycle Event type")
    }
}

internal suspend fun sendLifecycleEvent(
    context: Context,
    type: TriggerEvent.Type,
    installRef: String,
    projectId: UUID,
    baseUrl: String,
    procedure: Procedure
) {
    val environmentInfoProvider = DefaultEnvironmentInfoProvider(context)
    val triggerEvent = createTriggerEvent(context, type)

    // installRef must be a UUID string, or UUID.fromString throws before anything is sent. The
    // notification starts with retryCount 0.
    val lifecycleNotification =
        LifecycleNotification(
            appInfo = environmentInfoProvider.getAppInfo(),
            triggerEvents = listOf(triggerEvent),
            installRef = UUID.fromString(installRef),
            deviceInfo = environmentInfoProvider.getDeviceInfo(),
            projectId = projectId,
            retryCount = 0
        )
    val notificationService = ServiceFactory.createNotificationService(baseUrl)

    val connectivityLogger =
        ConnectivityLogger(context)
    val repository =
        RainbowNotificationsDb.getDatabase(context).eventRepository()
    val scheduler = NotificationRetryScheduler(context)

    // SDK_RESET notifications are sent without retry on failure; every other lifecycle type is
    // retried.
    val shouldRetryOnFailure = type != TriggerEvent.Type.SDK_RESET
    dispatchNotification(
        lifecycleNotification,
        repository,
        notificationService,
        scheduler,
        connectivityLogger,
        procedure,
        shouldRetryOnFailure
    )
}
