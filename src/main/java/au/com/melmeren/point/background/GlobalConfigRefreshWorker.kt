/*
 * Runs as a WorkManager job that refreshes the global config endpoints. It builds the config
 * service from the stored global config URL, then reads the project id on the IO dispatcher and
 * hands everything to refreshGlobalConfig.
 */
package au.com.melmeren.point.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.background.PendingIntentLocationUpdates
import au.com.melmeren.point.api.ServiceFactory
import au.com.melmeren.point.net.engine.ConnectivityLogger
import au.com.melmeren.point.net.engine.DeviceInfoProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GlobalConfigRefreshWorker(
  context: Context, params: WorkerParameters
)  : CoroutineWorker(context, params) {

  override suspend fun doWork(): Result {
    val logger = ConnectivityLogger(applicationContext)
    logger.log("Refreshing GlobalConfig endpoints")

    val deviceInfoProvider = DeviceInfoProvider.getInstance(applicationContext)
    val globalConfigService = ServiceFactory.createGlobalConfigService(
      deviceInfoProvider.getGlobalConfigUrl())
    val locationUpdates = PendingIntentLocationUpdates(applicationContext)

    withContext(Dispatchers.IO) {
      val projectId = deviceInfoProvider.getProjectId()
      refreshGlobalConfig(projectId,
        globalConfigService,
        deviceInfoProvider,
        locationUpdates,
        logger)
    }

    // The run reports success whatever refreshGlobalConfig did; only an exception escaping the
    // block above keeps this line from being reached.
    return Result.success()
  }
}
