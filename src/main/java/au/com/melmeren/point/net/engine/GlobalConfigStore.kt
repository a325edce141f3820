package au.com.melmeren.point.net.engine

/**
 * Keeps the three endpoint URLs the global config gives.
 */
internal interface GlobalConfigStore {
    /**
     * All three arrive together; DeviceInfoProvider writes them in one edit.
     */
    fun saveEndpoints(pointApiUrl: String, notificationUrl: String, sdkConfigUrl: String)
}
