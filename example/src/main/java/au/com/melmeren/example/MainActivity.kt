/*
 * Registers three receivers for the SDK's service, Tempo and geo-triggering broadcasts, adds a
 * beacon listener, then initialises the SDK with example.projectId or KNOWN_PROJECT_ID. Everything
 * else hangs off the initialisation callback: it runs ExampleOptions.afterInitialize, and only on
 * success with no reset requested does it start either geo-triggering or Tempo, chosen by
 * example.tempoDestination. Geo-triggering issues its second start and its optional delayed stop
 * only from inside the first start's success callback. Tempo is started a configurable number of
 * times and stopped from a daemon timer thread.
 */
package au.com.melmeren.example

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.BluedotServiceReceiver
import au.com.melmeren.point.net.engine.GeoTriggeringEventReceiver
import au.com.melmeren.point.net.engine.GeoTriggeringService
import au.com.melmeren.point.net.engine.GeoTriggeringStatusListener
import au.com.melmeren.point.net.engine.TempoTrackingReceiver
import au.com.melmeren.point.net.engine.InitializationResultListener
import au.com.melmeren.point.net.engine.ServiceManager
import au.com.melmeren.point.net.engine.TempoService
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * The example app: listens to the SDK's broadcasts, initialises the SDK with its project id, then
 * starts geo-triggering (twice, the second start being refused), and prints what it hears.
 * Settings: example.disableZone / example.enableZone (a zone id) before starting;
 * example.stopAfter (seconds after the start, 0 for never) stops geo-triggering.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receivers are registered before initialize is called, so broadcasts the SDK sends
        // during or right after initialising already have a listener.
        listen(ExampleServiceReceiver(), BluedotServiceReceiver.ACTION_BLUEDOT_SERVICE)
        listen(ExampleTempoReceiver(), TempoTrackingReceiver.ACTION_TEMPO)
        listen(ExampleGeoTriggeringReceiver(), GeoTriggeringEventReceiver.ACTION_GEOTRIGGER)
        val projectId = System.getProperty("example.projectId", KNOWN_PROJECT_ID)
        ExampleOptions.beforeInitialize(this)
        ServiceManager.getInstance(this).addApplicationNotificationListener(ExampleBeaconListener())
        ServiceManager.getInstance(this).initialize(projectId, object : InitializationResultListener {
            override fun onInitializationFinished(error: BDError?) {
                println("APP initialization: " + (error?.toString() ?: "success"))
                // When example.crash is set, this call throws, so neither start below runs and the
                // exception propagates out of the SDK's callback.
                ExampleOptions.afterInitialize(this@MainActivity, error)
                // A reset run stops here: ExampleOptions has already asked the SDK to reset, and
                // no service is started after it. A failed initialisation also starts nothing.
                if (error == null && System.getProperty("example.reset").isNullOrEmpty()) {
                    if (System.getProperty("example.tempoDestination").isNullOrEmpty()) startGeoTriggering() else startTempo()
                }
            }
        })
    }

    /**
     * Starts Tempo towards example.tempoDestination when one is given ("none": without a
     * destination; example.tempoNotification=0: without a notification; example.tempoStarts: how
     * many starts) and stops it after example.tempoStopAfter seconds.
     */
    private fun startTempo() {
        val destination = System.getProperty("example.tempoDestination").orEmpty()
        if (destination.isEmpty()) return
        // The "tempo" channel has to exist before the notification built on it below can be shown.
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("tempo", "Tempo", NotificationManager.IMPORTANCE_LOW))
        val tempo = TempoService.builder()
        if (destination != "none") tempo.destinationId(destination)
        // Any value other than "0", an unset property included, attaches a notification.
        if (System.getProperty("example.tempoNotification") != "0") {
            tempo.notification(Notification.Builder(this, "tempo").setContentTitle("On the way to $destination")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation).build())
        }
        // The same builder is started example.tempoStarts times (default 1), and each start prints
        // its own result and the running state.
        repeat(Integer.getInteger("example.tempoStarts", 1)) {
            tempo.start(this) { error -> println("APP tempo start: ${error ?: "success"}, running=${TempoService.isRunning(this)}") }
        }
        // Timer(true) runs the stop on a daemon thread, not the main looper. For example,
        // tempoStopAfter=5 gives a delay of 5 * 1000 = 5000 ms.
        Timer(true).schedule(Integer.getInteger("example.tempoStopAfter", 20) * 1000L) {
            val error = TempoService.stop(this@MainActivity)
            println("APP tempo stop: ${error ?: "success"}, running=${TempoService.isRunning(this@MainActivity)}")
        }
    }

    private fun startGeoTriggering() {
        val manager = ServiceManager.getInstance(this)
        // Disabling runs before enabling, so if both properties name the same zone, the zone ends
        // up enabled.
        System.getProperty("example.disableZone").orEmpty().takeIf { it.isNotEmpty() }?.let {
            manager.setZoneDisableByApplication(it, true)
            println("APP zone disabled: $it")
        }
        System.getProperty("example.enableZone").orEmpty().takeIf { it.isNotEmpty() }?.let {
            manager.setZoneDisableByApplication(it, false)
            println("APP zone enabled: $it")
        }
        // The second start is issued only after the first start succeeds; its own success does
        // nothing further.
        GeoTriggeringService.builder().notification(notification()).start(this, printResult("geo-triggering start") {
            GeoTriggeringService.builder().notification(notification()).start(this, printResult("geo-triggering start again") {})
            // The default of 0, or any negative value, means geo-triggering is never stopped. For
            // example, 30 posts the stop 30000 ms later.
            val stopAfter = Integer.getInteger("example.stopAfter", 0)
            if (stopAfter > 0) {
                Handler(Looper.getMainLooper()).postDelayed({
                    GeoTriggeringService.stop(this, printResult("geo-triggering stop") {})
                }, stopAfter * 1000L)
            }
        })
    }

    /** Prints the outcome; runs [onSuccess] after a success. */
    private fun printResult(what: String, onSuccess: () -> Unit) = object : GeoTriggeringStatusListener {
        override fun onGeoTriggeringResult(error: BDError?) {
            println("APP $what: " + (error?.toString() ?: "success"))
            if (error == null) onSuccess()
        }
    }

    /** The notification the geo-triggering foreground service shows. */
    private fun notification(): Notification {
        // notification() is called for each start, so the channel is created each time, before the
        // builder refers to CHANNEL_ID.
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Geo-triggering", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL_ID).setContentTitle("Example").setContentText("Geo-triggering is running")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation).build()
    }

    private fun listen(receiver: BroadcastReceiver, action: String) {
        // Registering on applicationContext keeps the receiver past this activity.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from within the app.
        ContextCompat.registerReceiver(applicationContext, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    companion object {
        const val KNOWN_PROJECT_ID = "4b6f0c2e-8d1a-4f5e-9c3b-2a7d9e1f0a11"
        private const val CHANNEL_ID = "geo-triggering"
    }
}
