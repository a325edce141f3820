package au.com.melmeren.point.net.engine

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import au.com.melmeren.point.BDAuthenticationError
import au.com.melmeren.point.InvalidProjectIdError
import au.com.melmeren.point.api.ServiceFactory
import au.com.melmeren.point.model.TriggerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL
import java.util.UUID

/** The names the public services and the engines give the manager. */
typealias GeoTriggeringManager = ServiceManager
typealias ServiceManagerWorker = ServiceManager

internal val Context.geoTriggeringManager: ServiceManager
    get() = ServiceManager.getInstance(this)

/**
 * The SDK's entry point: an app initialises it with its project id, and the SDK's parts reach the
 * install's state through it.
 */
class ServiceManager private constructor(private val context: Context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val deviceInfoProvider get() = DeviceInfoProvider.getInstance(context)

    @Volatile
    private var initialized = false

    @Volatile
    private var customEventMetaData: Map<String, String>? = null

    /** The notification of the geo-triggering foreground service, when one is shown. */
    @Volatile
    var foregroundServiceNotification: Notification? = null
        internal set

    /** This install's reference, a UUID kept across runs. */
    val installRef: String
        get() = deviceInfoProvider.getInstallRef()

    fun getInstallId(): String = installRef

    fun isInitialized(): Boolean = initialized

    fun getCustomEventMetaData(): Map<String, String>? = customEventMetaData

    fun getNotificationDetails(): Notification? = foregroundServiceNotification

    /**
     * Initialises the SDK for the project: fetches the global config and the remote config, and
     * posts the SDK_INIT notification. The listener hears the outcome on the main thread: null on
     * success, InvalidProjectIdError for a project the backend does not know, otherwise a
     * BDAuthenticationError.
     */
    fun initialize(projectId: String, listener: InitializationResultListener) {
        installCrashHandler()
        deviceInfoProvider.saveProjectId(projectId)
        installRef
        scope.launch {
            val service = try {
                ServiceFactory.createGlobalConfigService(deviceInfoProvider.getGlobalConfigUrl())
            } catch (e: IllegalArgumentException) {
                withContext(Dispatchers.Main) { listener.onInitializationFinished(BDAuthenticationError(e.toString())) }
                return@launch
            }
            fetchGlobalConfig(projectId, service, deviceInfoProvider, object : GlobalConfigCallback {
                override fun onSuccess() {
                    scope.launch { finishInitialization(projectId, null, listener) }
                }

                override fun onInvalidProjectId(error: InvalidProjectIdError) {
                    listener.onInitializationFinished(error)
                }

                override fun onAuthenticationError(error: BDAuthenticationError) {
                    scope.launch { finishInitialization(projectId, error, listener) }
                }
            })
        }
    }

    /**
     * Loads the remote config after a successful fetch, then posts SDK_INIT to the known
     * notification URL (kept for the retry worker when the server cannot be reached) and tells the
     * listener.
     */
    private suspend fun finishInitialization(projectId: String, error: BDError?, listener: InitializationResultListener) {
        if (error == null) {
            initialized = true
            val sdkConfigUrl = deviceInfoProvider.getSdkConfigUrl()
            if (sdkConfigUrl != null) {
                when (val result = fetchRemoteConfig(URL(sdkConfigUrl), UUID.fromString(projectId))) {
                    is RemoteConfigResult.RemoteConfigSuccess -> {
                        RemoteConfigStorage.save(context, result.remoteConfig)
                        SdkSettingsProvider.getInstance(context).update(result.remoteConfig)
                    }
                    is RemoteConfigResult.Error -> LogWriter.log("Remote config not loaded: ${result.error.reason}", context, true, true)
                }
            }
        }
        deviceInfoProvider.getNotificationUrl()?.let { notificationUrl ->
            sendLifecycleEvent(context, TriggerEvent.Type.SDK_INIT, installRef, UUID.fromString(projectId), notificationUrl) {}
        }
        withContext(Dispatchers.Main) { listener.onInitializationFinished(error) }
    }

    /**
     * Clears what the SDK keeps (zones, database, remote config, device info) once it has posted
     * SDK_RESET for this install; the receiver hears on the main thread when that is done. The SDK
     * needs initialising again afterwards.
     */
    fun reset(receiver: ResetResultReceiver) {
        scope.launch {
            val projectId = deviceInfoProvider.getProjectId()
            val notificationUrl = deviceInfoProvider.getNotificationUrl()
            if (projectId != null && notificationUrl != null) {
                sendLifecycleEvent(context, TriggerEvent.Type.SDK_RESET, installRef, UUID.fromString(projectId), notificationUrl) {}
            }
            initialized = false
            ResetDataTask.execute(context, receiver)
        }
    }

    /** Key-value pairs the app adds to every notification's appInfo; null for none. */
    fun setCustomEventMetaData(metaData: Map<String, String>?) {
        customEventMetaData = metaData
    }

    private var crashHandlerInstalled = false

    /** Reports uncaught exceptions from the SDK's code, once per process. */
    @Synchronized
    private fun installCrashHandler() {
        if (crashHandlerInstalled) return
        setupCrashHandler(context, Thread.getDefaultUncaughtExceptionHandler())
        crashHandlerInstalled = true
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: ServiceManager? = null

        @JvmStatic
        fun getInstance(context: Context): ServiceManager = instance ?: synchronized(this) {
            instance ?: ServiceManager(context.applicationContext).also { instance = it }
        }
    }
}
