package au.com.melmeren.point.net.engine

import au.com.melmeren.point.model.DeviceInfo

/**
 * This interface defines the APIs providing information about the app and device environment
 */
interface EnvironmentInfoProvider {

    /**
     * Reads the [AppState] for the current application
     * @return          the retrieved [AppState]
     */
    suspend fun getAppState(): AppState

    /**
     * Retrieves the [AppInfo] object for the current application
     * @return          the retrieved [AppInfo]
     */
    fun getAppInfo(): AppInfo

    /**
     * Retrieves more details about the current device
     * @return          the [DeviceInfo] of the current device
     */
    fun getDeviceInfo(): DeviceInfo
}
