/*
 * Snapshots runtime conditions of the app into a Moshi-serializable record: location permission,
 * battery level, last rule update, view state, and whether a foreground service notification is
 * configured. Both loaders are suspend functions. They read from ServiceManager and
 * RuleUpdateStorage instances obtained from the Context and from AppStateTracker.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.getBatteryLevel
import au.com.melmeren.point.getLocationPermission
import com.squareup.moshi.JsonClass
import org.threeten.bp.Instant

@JsonClass(generateAdapter = true)
data class AppState(
    val locationPermission: LocationPermission,
    val batteryLevel: Int,
    val lastRuleUpdate: Instant?,
    val viewState: ForegroundState,
    val foregroundServiceEnabled: Boolean
) {
    companion object Loader {
        /**
         * In this full snapshot, foregroundServiceEnabled is true only when ServiceManager holds a
         * notification.
         */
        suspend fun loadState(context: Context): AppState {
            val permission = getLocationPermission(context)
            val batteryLevel = getBatteryLevel(context)
            val lastUpdate = RuleUpdateStorage.getInstance(context).getRuleLastUpdate()
            val viewState = AppStateTracker.resolveViewState(context)
            val fsEnabled =
                ServiceManager.getInstance(context).foregroundServiceNotification != null
            return AppState(permission, batteryLevel, lastUpdate, viewState, fsEnabled)
        }

        /**
         * This lighter snapshot skips rule-update storage and ServiceManager. It reports
         * lastRuleUpdate as null and foregroundServiceEnabled as true whatever the actual setting.
         */
        suspend fun loadLite(context: Context): AppState {
            val permission = getLocationPermission(context)
            val batteryLevel = getBatteryLevel(context)
            val viewState = AppStateTracker.resolveViewState(context)
            return AppState(permission, batteryLevel, null, viewState, true)
        }
    }
}
