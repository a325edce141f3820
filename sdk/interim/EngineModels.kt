package au.com.melmeren.point.net.engine

import com.squareup.moshi.JsonClass
import org.threeten.bp.Instant

// Interim stand-ins for AppInfo.kt and AppState.kt without their companions, see README.md.

@JsonClass(generateAdapter = true)
data class AppInfo(
    val customerApplicationId: String,
    val appBuildVersion: String,
    val customEventMetaData: Map<String, String>,
    val minSdkVersion: String?,
    val compileSdkVersion: String?,
    val targetSdkVersion: String,
    val sdkVersion: String = "15.5.3"
)

@JsonClass(generateAdapter = true)
data class AppState(
    val locationPermission: LocationPermission,
    val batteryLevel: Int,
    val lastRuleUpdate: Instant?,
    val viewState: ForegroundState,
    val foregroundServiceEnabled: Boolean
)
