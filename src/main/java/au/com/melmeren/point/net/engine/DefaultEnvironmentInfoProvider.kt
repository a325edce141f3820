package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.model.DeviceInfo

/**
 * The default implementation for the [EnvironmentInfoProvider]
 */
class DefaultEnvironmentInfoProvider(private val context: Context):
    EnvironmentInfoProvider {


    /**
     * Reads the state through AppState.loadState; loadAppState below uses AppState.loadLite.
     */
    override suspend fun getAppState(): AppState {
        return AppState.loadState(context)
    }

    override fun getAppInfo(): AppInfo {
        return AppInfo.fromContext(context)
    }

    override fun getDeviceInfo(): DeviceInfo {
        return DeviceInfo()
    }

    suspend fun loadAppState(): AppState {
        return AppState.loadLite(context)
    }
}
