/*
 * Describes the host application as a Moshi-serializable record of package name, version name,
 * custom event metadata and SDK levels, built from a Context by fromContext. SDK levels the
 * platform cannot report are left null, and sdkVersion keeps its declared default.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppInfo(
    val customerApplicationId: String,
    val appBuildVersion: String,
    val customEventMetaData: Map<String, String>,
    val minSdkVersion: String?,
    val compileSdkVersion: String?,
    val targetSdkVersion: String,
    val sdkVersion: String = "15.5.3"
) {
    companion object Factory {
        fun fromContext(context: Context): AppInfo {
            // PackageInfo.versionName may be null, so the build version falls back to "unknown".
            val appVersion: String =
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
            // A null metadata map becomes an empty one, because the property is non-null.
            val customEventMetaData =
                ServiceManager.getInstance(context).getCustomEventMetaData().orEmpty()
            val applicationInfo: ApplicationInfo = context.applicationInfo
            val minSdkVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                applicationInfo.minSdkVersion.toString()
            } else {
                //not available below N
                null
            }
            val compileSdkVersion =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    applicationInfo.compileSdkVersion.toString()
                } else {
                    //not available below S
                    null
                }
            val targetSdkVersion = applicationInfo.targetSdkVersion.toString()
            // sdkVersion is not passed, so instances built here always carry the default.
            return AppInfo(context.packageName, appVersion, customEventMetaData, minSdkVersion, compileSdkVersion, targetSdkVersion)
        }
    }
}
