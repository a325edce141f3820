package au.com.melmeren.point.background

import au.com.melmeren.point.api.GlobalConfigService
import au.com.melmeren.point.net.engine.DeviceInfoProvider
import au.com.melmeren.point.net.engine.GeoTriggeringState
import au.com.melmeren.point.net.engine.Logger

/**
 * Fetches the project's global config again and stores its endpoints; while geo-triggering runs,
 * location updates are asked for again so they carry on after the refresh. False when the project
 * is unknown here or the fetch fails; the stored endpoints then stay as they were.
 */
internal suspend fun refreshGlobalConfig(
    projectId: String?,
    service: GlobalConfigService,
    deviceInfoProvider: DeviceInfoProvider,
    locationUpdates: PendingIntentLocationUpdates,
    logger: Logger
): Boolean {
    if (projectId == null) return false
    return try {
        val response = service.fetchGlobalConfig(projectId)
        val config = response.body()
        if (!response.isSuccessful || config == null) {
            logger.log("GlobalConfig refresh failed: ${response.code()}")
            false
        } else {
            deviceInfoProvider.saveEndpoints(config.pointApiUrl, config.notificationUrl, config.sdkConfigUrl)
            if (GeoTriggeringState.isRunning) locationUpdates.start()
            true
        }
    } catch (e: Exception) {
        logger.log("GlobalConfig refresh failed: $e")
        false
    }
}
