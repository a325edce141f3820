/*
 * Runs as a WorkManager job that resends stored notifications. On the IO dispatcher it resolves
 * the notification URL, builds the service, opens the notifications database and delegates to
 * retryStoredNotifications.
 */
package au.com.melmeren.point.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.api.ServiceFactory
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.net.engine.ConnectivityLogger
import au.com.melmeren.point.net.engine.DeviceInfoProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NotificationRetryWorker(context: Context, params: WorkerParameters) :
  CoroutineWorker(context, params) {

  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    val deviceInfoProvider = DeviceInfoProvider.getInstance(applicationContext)
    // Without a stored notification URL there is nowhere to send, so the run fails; WorkManager
    // does not reschedule a failure the way it does a retry.
    val notificationUrl = deviceInfoProvider.getNotificationUrl() ?: return@withContext Result.failure()

    val notificationService = ServiceFactory.createNotificationService(notificationUrl)
    val notificationDao = RainbowNotificationsDb.getDatabase(applicationContext).eventRepository()
    val logger = ConnectivityLogger(applicationContext)

    // The worker result is whatever retryStoredNotifications returns.
    retryStoredNotifications(notificationDao, notificationService, logger)
  }
}
