package au.com.melmeren.example

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.BluedotServiceReceiver
import au.com.melmeren.point.net.engine.TempoTrackingReceiver
import au.com.melmeren.point.net.engine.InitializationResultListener
import au.com.melmeren.point.net.engine.ServiceManager
import au.com.melmeren.point.net.engine.TempoService
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * The example app: listens to the SDK's broadcasts, initialises the SDK with its project id and
 * prints what it hears.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listen(ExampleServiceReceiver(), BluedotServiceReceiver.ACTION_BLUEDOT_SERVICE)
        listen(ExampleTempoReceiver(), TempoTrackingReceiver.ACTION_TEMPO)
        val projectId = System.getProperty("example.projectId", KNOWN_PROJECT_ID)
        ServiceManager.getInstance(this).initialize(projectId, object : InitializationResultListener {
            override fun onInitializationFinished(error: BDError?) {
                println("APP initialization: " + (error?.toString() ?: "success"))
                if (error == null) startTempo()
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
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("tempo", "Tempo", NotificationManager.IMPORTANCE_LOW))
        val tempo = TempoService.builder()
        if (destination != "none") tempo.destinationId(destination)
        if (System.getProperty("example.tempoNotification") != "0") {
            tempo.notification(Notification.Builder(this, "tempo").setContentTitle("On the way to $destination")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation).build())
        }
        repeat(Integer.getInteger("example.tempoStarts", 1)) {
            tempo.start(this) { error -> println("APP tempo start: ${error ?: "success"}, running=${TempoService.isRunning(this)}") }
        }
        Timer(true).schedule(Integer.getInteger("example.tempoStopAfter", 20) * 1000L) {
            val error = TempoService.stop(this@MainActivity)
            println("APP tempo stop: ${error ?: "success"}, running=${TempoService.isRunning(this@MainActivity)}")
        }
    }

    private fun listen(receiver: BroadcastReceiver, action: String) {
        ContextCompat.registerReceiver(applicationContext, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    companion object {
        const val KNOWN_PROJECT_ID = "4b6f0c2e-8d1a-4f5e-9c3b-2a7d9e1f0a11"
    }
}
