package au.com.melmeren.point.net.engine

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import au.com.melmeren.point.getMetaData
import java.util.UUID

/**
 * Keeps what the SDK knows about this install across runs: the project id, the install ref, the
 * saved SDK version and the endpoints the global config gives.
 */
internal class DeviceInfoProvider private constructor(private val context: Context) : GlobalConfigStore {

    /**
     * All keys share one preferences file, so reset() clears every one of them together.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("au.com.melmeren.point.device_info", Context.MODE_PRIVATE)

    /**
     * apply() writes to disk in the background; a read right after in this process already sees
     * the new value.
     */
    fun saveProjectId(projectId: String) = prefs.edit().putString(PROJECT_ID, projectId).apply()

    /**
     * Null until saveProjectId has run, and again after reset().
     */
    fun getProjectId(): String? = prefs.getString(PROJECT_ID, null)

    /** The install ref, created on first use and kept until a reset. */
    @Synchronized
    fun getInstallRef(): String = prefs.getString(INSTALL_REF, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(INSTALL_REF, it).apply() }

    /** The base URL of the global config, from the app's manifest meta-data. */
    fun getGlobalConfigUrl(): String = getMetaData(GLOBAL_CONFIG_URL_KEY, context)

    /**
     * The three URLs go in one edit, so a reader sees either all old or all new values.
     */
    override fun saveEndpoints(pointApiUrl: String, notificationUrl: String, sdkConfigUrl: String) {
        prefs.edit()
            .putString(POINT_API_URL, pointApiUrl)
            .putString(NOTIFICATION_URL, notificationUrl)
            .putString(SDK_CONFIG_URL, sdkConfigUrl)
            .apply()
    }

    /**
     * This and the next two getters are null before the global config has been saved, and again
     * after reset().
     */
    fun getPointApiUrl(): String? = prefs.getString(POINT_API_URL, null)

    fun getNotificationUrl(): String? = prefs.getString(NOTIFICATION_URL, null)

    fun getSdkConfigUrl(): String? = prefs.getString(SDK_CONFIG_URL, null)

    /**
     * Null on first run and again after reset().
     */
    fun getSavedSdkVersion(): String? = prefs.getString(SDK_VERSION, null)

    fun saveSdkVersion(version: String) = prefs.edit().putString(SDK_VERSION, version).apply()

    /** Records the power of the location updates in use. */
    fun setPowerLevel(level: PowerLevel) = prefs.edit().putString(POWER_LEVEL, level.name).apply()

    /**
     * False when no level was ever set, and after reset().
     */
    fun hasPowerLevel(level: PowerLevel): Boolean = prefs.getString(POWER_LEVEL, null) == level.name
    /** The device identifier the SDK keeps in its local data store; null until one is stored. */
    fun getDeviceId(): String? = LocalDataStore.getInstance(context).getBluedotId()

    /** Where crash reports go: the data-log path of the Point API the global config names. */
    val crashReportEndpoint: String?
        get() = getPointApiUrl()?.let { it + "datalog" }

    /** Forgets everything kept here; the next use creates a new install ref. */
    fun reset() = prefs.edit().clear().apply()

    companion object {
        // This is the manifest meta-data name, spaces included; the app's manifest must use
        // exactly this string.
        const val GLOBAL_CONFIG_URL_KEY = "Global Config Url"
        // These are preference keys; renaming one loses any value saved under the old name.
        private const val PROJECT_ID = "projectId"
        private const val INSTALL_REF = "installRef"
        private const val POINT_API_URL = "pointApiUrl"
        private const val NOTIFICATION_URL = "notificationUrl"
        private const val SDK_CONFIG_URL = "sdkConfigUrl"
        private const val SDK_VERSION = "sdkVersion"
        private const val POWER_LEVEL = "powerLevel"

        // Only the application context is held, so the static reference keeps no Activity alive.
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DeviceInfoProvider? = null

        // The volatile read skips the lock once an instance is set; the second check under the
        // lock stops two threads each creating one.
        fun getInstance(context: Context): DeviceInfoProvider = instance ?: synchronized(this) {
            instance ?: DeviceInfoProvider(context.applicationContext).also { instance = it }
        }
    }
}
