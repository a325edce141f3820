package au.com.melmeren.point.net.engine

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import au.com.melmeren.point.background.DownloadSource
import au.com.melmeren.point.background.PendingIntentLocationUpdates
import au.com.melmeren.point.background.RulesDownloadWorker
import au.com.melmeren.point.background.WorkManagerDownloadScheduler
import au.com.melmeren.point.model.TriggerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Whether geo-triggering runs, and the starting and stopping of its parts: the rule engine, the
 * location updates, the rules download and the GEO_TRIGGER_START/STOP notifications. The app
 * reaches it through the manager; GeoTriggeringWorker restarts or stops it.
 */
internal class GeoTriggeringState private constructor(private val context: Context) {

    /**
     * With a SupervisorJob, one failed lifecycle send does not cancel sends launched later.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * This is a getter, so a new scheduler is built on each use over the shared WorkManager.
     */
    private val downloadScheduler
        get() = WorkManagerDownloadScheduler(WorkManager.getInstance(context), RulesDownloadWorker::class.java)

    /**
     * The rule engine listens for fixes, location updates start and the rules are downloaded.
     *
     * @throws SecurityException without the location permission (nothing is started then)
     */
    fun start() {
        // This goes first, so a missing permission throws before the engine is created or
        // isRunning changes.
        PendingIntentLocationUpdates(context).start()
        RuleEngine.getOrCreate(context)
        isRunning = true
        downloadScheduler.schedule(DownloadSource.START, 0)
        // Sent after isRunning is set. Skipped without notice when no notification URL or project
        // id is stored.
        sendLifecycleEvent(TriggerEvent.Type.GEO_TRIGGER_START)
    }

    /** Location updates off, the foreground service stopped, the rule engine stopped. */
    fun stop() {
        PendingIntentLocationUpdates(context).stop()
        downloadScheduler.cancel()
        context.stopService(Intent(context, GeoTriggeringForegroundService::class.java))
        RuleEngine.getOrCreate(context).stop({})
        isRunning = false
        // Cleared on every stop, whoever started the session.
        startedByWorker = false
        sendLifecycleEvent(TriggerEvent.Type.GEO_TRIGGER_STOP)
    }

    private fun sendLifecycleEvent(type: TriggerEvent.Type) {
        val deviceInfoProvider = DeviceInfoProvider.getInstance(context)
        // Before the global config is saved there is no URL, so nothing is sent.
        val notificationUrl = deviceInfoProvider.getNotificationUrl() ?: return
        val projectId = deviceInfoProvider.getProjectId() ?: return
        scope.launch {
            // The install ref is read on the IO thread; the first call creates and saves one.
            sendLifecycleEvent(context, type, deviceInfoProvider.getInstallRef(), UUID.fromString(projectId), notificationUrl) {}
        }
    }

    companion object {
        /**
         * Process-wide and not persisted, so a new process starts with false.
         */
        @Volatile
        var isRunning = false
            private set

        /** True when the running session was started by GeoTriggeringWorker. */
        @Volatile
        var startedByWorker = false

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: GeoTriggeringState? = null

        fun getInstance(context: Context): GeoTriggeringState = instance ?: synchronized(this) {
            instance ?: GeoTriggeringState(context.applicationContext).also { instance = it }
        }
    }
}
