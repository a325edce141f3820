package au.com.melmeren.point.net.engine

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import au.com.melmeren.point.createConnectedConstraints
import au.com.melmeren.point.background.GlobalConfigRefreshWorker
import au.com.melmeren.point.BDAuthenticationError
import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.ApplicationNotificationListener
import au.com.melmeren.point.BDGeoTriggerError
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
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The SDK's entry point: an app initialises it with its project id, and the SDK's parts reach the
 * install's state through it.
 */
class ServiceManager private constructor(private val context: Context) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The IO dispatcher carries
     * the network and disk work started here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Looked up on every use rather than held in a field.
     */
    private val deviceInfoProvider get() = DeviceInfoProvider.getInstance(context)

    /**
     * Written from IO coroutines and read from any thread, hence volatile.
     */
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

    fun isInitialized(): Boolean = initialized

    fun getCustomEventMetaData(): Map<String, String>? = customEventMetaData

    /**
     * Initialises the SDK for the project: fetches the global config and the remote config, and
     * posts the SDK_INIT notification. The listener hears the outcome on the main thread: null on
     * success, InvalidProjectIdError for a project the backend does not know, otherwise a
     * BDAuthenticationError.
     */
    fun initialize(projectId: String, listener: InitializationResultListener) {
        // Guarded by its own flag, so calling initialize again installs nothing more.
        installCrashHandler()
        // Saved before the fetch, so the id stays stored even when the backend rejects it.
        deviceInfoProvider.saveProjectId(projectId)
        // The value is discarded; only the getInstallRef call matters here.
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

                // An authentication error still goes through finishInitialization. SDK_INIT is
                // posted, but initialized stays false and no remote config is loaded.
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
        // Only a successful fetch marks the SDK initialised and loads the remote config.
        if (error == null) {
            initialized = true
            // Keeps the endpoints current: the global config is fetched again once a day.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("GLOBAL_CONFIG_REFRESH", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<GlobalConfigRefreshWorker>(1, TimeUnit.DAYS)
                    .setConstraints(createConnectedConstraints()).build())
            // With no SDK config URL, the remote config fetch is skipped and the current settings
            // stay.
            val sdkConfigUrl = deviceInfoProvider.getSdkConfigUrl()
            if (sdkConfigUrl != null) {
                // UUID.fromString throws for a project id that is not in UUID form.
                when (val result = fetchRemoteConfig(URL(sdkConfigUrl), UUID.fromString(projectId))) {
                    is RemoteConfigResult.RemoteConfigSuccess -> {
                        // Stored first, then applied to the live settings.
                        RemoteConfigStorage.save(context, result.remoteConfig)
                        SdkSettingsProvider.getInstance(context).update(result.remoteConfig)
                    }
                    is RemoteConfigResult.Error -> LogWriter.log("Remote config not loaded: ${result.error.reason}", context, true, true)
                }
            }
        }
        // Posted on success and on an authentication error alike, and skipped when no notification
        // URL is known.
        deviceInfoProvider.getNotificationUrl()?.let { notificationUrl ->
            sendLifecycleEvent(context, TriggerEvent.Type.SDK_INIT, installRef, UUID.fromString(projectId), notificationUrl) {}
        }
        // The listener hears last, after the remote config and SDK_INIT steps.
        withContext(Dispatchers.Main) { listener.onInitializationFinished(error) }
    }

    /**
     * Iteration works on a snapshot, so listeners can be added or removed while others are being
     * notified without a ConcurrentModificationException.
     */
    private val applicationListeners = CopyOnWriteArrayList<ApplicationNotificationListener>()

    /**
     * Holds this default until startGeoTriggering is given an id.
     */
    @Volatile
    private var geoTriggeringNotificationId = 10001

    /** The app's listeners for check-ins and check-outs. */
    val applicationNotificationListeners: Iterable<ApplicationNotificationListener>
        get() = applicationListeners

    fun addApplicationNotificationListener(listener: ApplicationNotificationListener) {
        // Adding the same listener twice has no effect.
        applicationListeners.addIfAbsent(listener)
    }

    fun removeApplicationNotificationListener(listener: ApplicationNotificationListener) {
        applicationListeners.remove(listener)
    }

    /** The id of the geo-triggering foreground service's notification. */
    fun getForegroundNotificationId(): Int = geoTriggeringNotificationId

    /**
     * Starts geo-triggering after initialisation, with a foreground service showing [notification]
     * when one is given. The listener hears null on success or a BDGeoTriggerError.
     *
     * @param startedByApp false when a worker restarts it
     */
    fun startGeoTriggering(notificationId: Int, notification: Notification?, startedByApp: Boolean, listener: GeoTriggeringStatusListener) {
        // Geo-triggering needs a successful initialize first.
        if (!initialized) {
            listener.onGeoTriggeringResult(BDGeoTriggerError("The SDK is not initialized"))
            return
        }
        // The id is kept even when start fails below. Only the notification is cleared then.
        geoTriggeringNotificationId = notificationId
        foregroundServiceNotification = notification
        try {
            // A SecurityException here means the location permission is missing.
            GeoTriggeringState.getInstance(context).start()
        } catch (e: SecurityException) {
            foregroundServiceNotification = null
            listener.onGeoTriggeringResult(BDGeoTriggerError("Location permission not granted"))
            return
        }
        // Recorded only once start has succeeded.
        GeoTriggeringState.startedByWorker = !startedByApp
        // Without a notification, geo-triggering runs with no foreground service.
        if (notification != null) {
            ContextCompat.startForegroundService(context, Intent(context, GeoTriggeringForegroundService::class.java))
        }
        listener.onGeoTriggeringResult(null)
    }

    /** Stops geo-triggering; the listener hears null, or a BDGeoTriggerError when it was not running. */
    fun stopGeoTriggering(listener: GeoTriggeringStatusListener) {
        if (!GeoTriggeringState.isRunning) {
            listener.onGeoTriggeringResult(BDGeoTriggerError("GeoTriggering not running"))
            return
        }
        GeoTriggeringState.getInstance(context).stop()
        foregroundServiceNotification = null
        listener.onGeoTriggeringResult(null)
    }

    /** Disables (or enables again) a zone: it does not trigger while disabled; kept across runs. */
    fun setZoneDisableByApplication(zoneId: String, disable: Boolean) {
        RuleEngine.getOrCreate(context).setZoneDisabled(zoneId, disable)
    }

    /** Tells the app the zones of the current rule set. */
    fun setZoneInfos(zoneInfos: List<ZoneInfo>) {
        // Copied into an ArrayList because the extra takes only that type.
        broadcast(geoTriggerIntent().putParcelableArrayListExtra(GeoTriggeringEventReceiver.EXTRA_ZONE_INFO, ArrayList(zoneInfos)))
    }

    /** Tells the app of a zone entry. */
    fun dispatchEvent(event: ZoneEntryEvent) {
        broadcast(geoTriggerIntent().putExtra(GeoTriggeringEventReceiver.EXTRA_ZONE_ENTRY, event))
    }

    /** Tells the app of a zone exit. */
    fun sendZoneExitEvent(event: ZoneExitEvent) {
        broadcast(geoTriggerIntent().putExtra(GeoTriggeringEventReceiver.EXTRA_ZONE_EXIT, event))
    }

    /**
     * setPackage keeps the broadcast within this app's own package.
     */
    private fun geoTriggerIntent() = Intent(GeoTriggeringEventReceiver.ACTION_GEOTRIGGER).setPackage(context.packageName)

    private fun broadcast(intent: Intent) = context.sendBroadcast(intent)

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
                // Posted before the data is cleared, because the project id and notification URL
                // come from that data.
                sendLifecycleEvent(context, TriggerEvent.Type.SDK_RESET, installRef, UUID.fromString(projectId), notificationUrl) {}
            }
            // Cleared before the data goes, so nothing starts on the old state meanwhile.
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
        /**
         * Only the application context is held, so no Activity is kept alive by the static field.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: ServiceManager? = null

        @JvmStatic
        fun getInstance(context: Context): ServiceManager = instance ?: synchronized(this) {
            // Checked again under the lock so two racing first calls create a single instance.
            instance ?: ServiceManager(context.applicationContext).also { instance = it }
        }
    }

    // Tempo: the running tracker, null when Tempo is not running.
    @Volatile
    private var tempoTracker: TempoTracker? = null
    private var tempoNotificationId = 10001

    internal fun isTempoRunning(): Boolean = tempoTracker != null

    /** The id of Tempo's foreground notification (the last one started). */
    internal fun getTempoNotificationId(): Int = tempoNotificationId

    /**
     * Starts Tempo: a tracker posts location updates towards the destination to the server while
     * TempoTrackingService shows the notification. The listener hears null once started; a second
     * start hears TempoAlreadyInProgressError from the running tracker.
     */
    internal fun startTempo(destinationId: String, notificationId: Int, notification: Notification, listener: TempoServiceStatusListener) {
        // A running tracker answers a second start itself, so no new tracker is built.
        tempoTracker?.let { return it.startTracking(destinationId, listener) }
        val notificationUrl = deviceInfoProvider.getNotificationUrl()
        val projectId = deviceInfoProvider.getProjectId()
        // Tempo needs initialisation plus a stored notification URL and project id.
        if (!initialized || notificationUrl == null || projectId == null) {
            return listener.onTempoResult(BDTempoError("Initialize the SDK before starting Tempo"))
        }
        val tempo = SdkSettingsProvider.getInstance(context).settings.tempoSettings
        // lateinit because errorReporter refers to the tracker before it is constructed.
        lateinit var tracker: TempoTracker
        // The tracker reports why it stopped itself (expired, invalid destination): Tempo ends
        // here and the app's TempoTrackingReceiver hears the error.
        val errorReporter = ErrorReporter { error ->
            endTempo(tracker)
            context.sendBroadcast(Intent(TempoTrackingReceiver.ACTION_TEMPO)
                .putExtra(TempoTrackingReceiver.EXTRA_TEMPO_ERROR, error).setPackage(context.packageName))
        }
        tracker = TempoTracker(LocationManagerRequester(context), UUID.fromString(installRef), projectId,
            DefaultEnvironmentInfoProvider(context), ServiceFactory.createNotificationService(notificationUrl),
            ConnectivityLogger(context), errorReporter, tempo.tempoUpdateInterval.toLong(), tempo.tempoTimeoutPeriod.toLong())
        // The tracker becomes the running one only on a successful start. A failed start leaves
        // Tempo not running.
        tracker.startTracking(destinationId) { error ->
            if (error == null) {
                tempoTracker = tracker
                tempoNotificationId = notificationId
                ContextCompat.startForegroundService(context,
                    Intent(context, TempoTrackingService::class.java).putExtra("Notification", notification))
            }
            listener.onTempoResult(error)
        }
    }

    /** Stops Tempo for the reason (the tracker posts the stop to the server); an error when Tempo is not running. */
    internal fun stopTempo(reason: TriggerEvent.TempoStopEvent.StopReason): BDError? {
        val tracker = tempoTracker
        // endTempo fails when the error reporter has already ended this tracker, so only one path
        // stops it.
        if (tracker == null || !endTempo(tracker)) return BDTempoError("Tempo is not running")
        // The server call runs in the background; the caller gets its result at once.
        scope.launch { tracker.stopTracking(reason) }
        return null
    }

    /** Ends the tracker's Tempo here if it is the running one: isTempoRunning turns false and the service stops. */
    private fun endTempo(tracker: TempoTracker): Boolean {
        // Compare-and-clear under the lock, so stopTempo and the error reporter racing each other
        // end Tempo only once.
        val ended = synchronized(this) { (tempoTracker === tracker).also { if (it) tempoTracker = null } }
        // The service is stopped outside the lock, and only by the caller that ended the tracker.
        if (ended) context.stopService(Intent(context, TempoTrackingService::class.java))
        return ended
    }
}
