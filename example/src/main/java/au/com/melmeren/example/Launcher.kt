package au.com.melmeren.example

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Runs the example app on a Robolectric host and does the host's part only: keeps the app's
 * storage between runs as a device would (in `example.storage`), initialises WorkManager as a
 * device's start-up would, starts the app and keeps its main looper running for `example.seconds`
 * seconds (each real second lets ten seconds of device time pass, so the SDK's timed work comes
 * due).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val storage = File(System.getProperty("example.storage", "target/device-storage"))
        if (storage.isDirectory) storage.copyRecursively(context.dataDir, overwrite = true)
        connectNetwork(context)
        // What WorkManager.initialize does, less its read of a library resource this host lacks.
        val configuration = Configuration.Builder().setDefaultProcessName(context.packageName).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), false))
        val tempoTrack = tempoTrack(context)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.nanoTime() + Duration.ofSeconds(Integer.getInteger("example.seconds", 10).toLong()).toNanos()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
            createStartedServices(context)
            tempoTrack()
        }
        storage.deleteRecursively()
        context.dataDir.copyRecursively(storage)
    }

    /** Creates and starts the services the app started, as the system would. */
    private fun createStartedServices(context: Application) {
        while (true) {
            val intent = shadowOf(context).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
        }
    }

    /**
     * For Tempo runs (`example.tempoTrack`, a file of "latitude,longitude,accuracy" lines): the user
     * lets the app use the GPS, which hands the track's fixes to the platform LocationManager, one
     * a second (wall clock, as the SDK's Tempo timing is). Returns what the run loop calls.
     */
    private fun tempoTrack(context: Application): () -> Unit {
        val track = System.getProperty("example.tempoTrack").orEmpty()
        if (track.isEmpty()) return {}
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fixes = File(track).readLines().filter { it.isNotBlank() }.iterator()
        var next = System.currentTimeMillis()
        return {
            if (fixes.hasNext() && System.currentTimeMillis() >= next) {
                val (latitude, longitude, accuracy) = fixes.next().split(",").map { it.trim().toDouble() }
                shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy.toFloat()
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                next += 1000
            }
        }
    }

    /** A device that is online: a validated Wi-Fi network. */
    private fun connectNetwork(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
