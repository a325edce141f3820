package au.com.melmeren.example

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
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
import org.robolectric.android.controller.ServiceController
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
 * due). Like a device it also: has the user's location permission, produces GPS fixes along the
 * walk in `example.track` (seconds after the app first asks for locations, latitude, longitude,
 * accuracy) for whoever asked, and runs the services the app starts.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // The first run finds no directory and starts with empty app data. Later runs get the data
        // the previous run saved.
        val storage = File(System.getProperty("example.storage", "target/device-storage"))
        if (storage.isDirectory) storage.copyRecursively(context.dataDir, overwrite = true)
        // Online before the app starts, so its first network check already sees Wi-Fi.
        connectNetwork(context)
        // What WorkManager.initialize does, less its read of a library resource this host lacks.
        val configuration = Configuration.Builder().setDefaultProcessName(context.packageName).build()
        // Set up before the activity is built below, so work the app schedules during
        // initialisation finds a WorkManager.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), false))
        // Reads the Tempo file now. The returned function is called once per loop pass.
        val tempoTrack = tempoTrack(context)
        // Granted before the activity starts, so the app's first permission check passes.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The geo-triggering walk, unless this run follows a Tempo track.
        val gps = if (System.getProperty("example.tempoTrack").isNullOrEmpty())
            // Null on Tempo runs, so the loop skips the walk's fixes.
            Gps(context, File(System.getProperty("example.track", "track.csv"))) else null
        val beacons = BeaconScanner(context, File(System.getProperty("example.beacons", "beacons.csv")))
        // Keyed by class name, so a second start of a running service reuses its controller
        // instead of creating another.
        val services = HashMap<String, ServiceController<out Service>>()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A wall-clock deadline, 10 seconds unless set.
        val end = System.nanoTime() + Duration.ofSeconds(Integer.getInteger("example.seconds", 10).toLong()).toNanos()
        while (System.nanoTime() < end) {
            // One second of device time per pass. With the 100 ms sleep that is about ten passes a
            // real second: example.seconds=10 gives roughly 100 s of device time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            gps?.tick()
            beacons.tick()
            runServices(context, services)
            // Gives the SDK's background threads real time to progress between passes.
            Thread.sleep(100)
            tempoTrack()
        }
        // Cleared first, so files the app deleted during the run are not kept for the next one.
        storage.deleteRecursively()
        context.dataDir.copyRecursively(storage)
        // The app's external files (the SDK's log files) of this run, for run.sh to show.
        val externalFiles = File(storage.parentFile, "external-files").apply { deleteRecursively() }
        // Null when there is no external storage; then nothing is copied.
        context.getExternalFilesDir(null)?.copyRecursively(externalFiles)
    }

    /**
     * A stand-in for a Bluetooth beacon scanner, which this host lacks and the SDK does not have:
     * registers with the SDK's settings (so beacons are enabled) and, at device times after the
     * start, hands the readings of `example.beacons` ("seconds,seen|lost,id,name,macAddress,major,
     * minor,latitude,longitude,accuracy,range" a line, the beacon as the rule set holds it) to the
     * SDK's registered beacon listeners, as a scanner would. The SDK keeps its settings internal,
     * hence reflection.
     */
    private class BeaconScanner(context: Context, file: File) {
        /**
         * Registered once, when the scanner is made, which is before the activity starts.
         */
        private val settings = Class.forName("au.com.melmeren.point.net.engine.SdkSettingsProvider").let { provider ->
            val companion = provider.getDeclaredField("Companion").get(null)
            companion.javaClass.getMethod("getInstance", Context::class.java).invoke(companion, context)
        }.also { it.javaClass.getMethod("registerBeaconScanner").invoke(it) }
        /**
         * A missing file means no readings. Blank lines and "#" lines are skipped and fields are
         * trimmed.
         */
        private val lines = if (file.isFile) file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line -> line.split(",").map { it.trim() } }.toMutableList() else mutableListOf()
        /**
         * Line times count from here in device time, which advances with idleFor, not with the GPS
         * request.
         */
        private val startedAt = SystemClock.elapsedRealtime()

        fun tick() {
            val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000.0
            // Lines must be in time order: a late line ahead of an earlier one holds it back.
            // Every line that is due goes out in the same tick.
            while (lines.isNotEmpty() && lines[0][0].toDouble() <= seconds) {
                val f = lines.removeAt(0)
                val beacon = au.com.melmeren.application.model.indoor.Beacon(range = f[10].toInt(), major = f[5].toInt(), minor = f[6].toInt(),
                    name = f[3], type = au.com.melmeren.application.model.indoor.BeaconType.iBeacon, macAddress = f[4], status = "active",
                    location = au.com.melmeren.model.geo.Location().apply {
                        point = au.com.melmeren.model.geo.Point(f[7].toDouble(), f[8].toDouble()); accuracy = f[9].toFloat() }, id = f[2])
                val readings = listOf(au.com.melmeren.application.model.indoor.BeaconSensorReading(beacon))
                // A platform fix at the beacon's own coordinates, always 5 m accurate.
                val location = Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = f[7].toDouble(); longitude = f[8].toDouble(); accuracy = 5f; time = System.currentTimeMillis() }
                @Suppress("UNCHECKED_CAST")
                val listeners = settings.javaClass.getMethod("getBeaconListeners").invoke(settings) as Collection<au.com.melmeren.point.beacon.BeaconListener>
                // Any value other than "seen" is treated as lost.
                listeners.forEach { if (f[1] == "seen") it.onBeaconsDiscovered(readings, location) else it.onBeaconsLost(readings, location) }
            }
        }
    }

    /** Creates and starts the services the app started, and destroys those it stopped. */
    private fun runServices(context: android.app.Application, services: MutableMap<String, ServiceController<out Service>>) {
        while (true) {
            // Drains every queued start before handling stops.
            val intent = shadowOf(context).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val serviceClass = Class.forName(name) as Class<out Service>
            // Always startId 1 with no flags. A service already running gets another startCommand
            // without a second create.
            services.getOrPut(name) { Robolectric.buildService(serviceClass, intent).create() }.startCommand(0, 1)
        }
        while (true) {
            val intent = shadowOf(context).nextStoppedService ?: break
            // A stop for a service that was never created is ignored.
            services.remove(intent.component!!.className)?.destroy()
        }
    }

    /** The device's GPS: once the app asks for locations, the walk's fixes as their times come. */
    private class Gps(context: Context, track: File) {
        private val locationManager = context.getSystemService(LocationManager::class.java)!!
        /**
         * Unlike the beacon file, this one must exist. Every field must be numeric, and a line
         * needs at least four fields.
         */
        private val fixes = track.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line -> line.split(",").map { it.trim().toDouble() } }.toMutableList()
        /**
         * Negative until the app first requests GPS updates.
         */
        private var startedAt = -1L
        private var startedAtWallTime = 0L

        fun tick() {
            if (startedAt < 0) {
                // No fixes are given, and the walk's clock does not start, until there is a GPS
                // request.
                if (shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()) return
                startedAt = SystemClock.elapsedRealtime()
                startedAtWallTime = System.currentTimeMillis()
            }
            val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000.0
            // Every fix that is due goes out in the same tick.
            while (fixes.isNotEmpty() && fixes[0][0] <= seconds) {
                val (_, latitude, longitude, accuracy) = fixes.removeAt(0)
                shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    this.latitude = latitude
                    this.longitude = longitude
                    this.accuracy = accuracy.toFloat()
                    // The device's clock: the fix times advance with the walk.
                    time = startedAtWallTime + SystemClock.elapsedRealtime() - startedAt
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
        }
    }

    /**
     * For Tempo runs (`example.tempoTrack`, a file of "latitude,longitude,accuracy" lines): the user
     * lets the app use the GPS, which hands the track's fixes to the platform LocationManager, one
     * a second (wall clock, as the SDK's Tempo timing is). Returns what the run loop calls.
     */
    private fun tempoTrack(context: android.app.Application): () -> Unit {
        val track = System.getProperty("example.tempoTrack").orEmpty()
        // A no-op, so the loop can always call it.
        if (track.isEmpty()) return {}
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Unlike the other files, "#" lines are not skipped here.
        val fixes = File(track).readLines().filter { it.isNotBlank() }.iterator()
        // The first fix goes out on the first call.
        var next = System.currentTimeMillis()
        return {
            if (fixes.hasNext() && System.currentTimeMillis() >= next) {
                // The first three fields are used and any further ones are ignored; fewer than
                // three throws.
                val (latitude, longitude, accuracy) = fixes.next().split(",").map { it.trim().toDouble() }
                shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy.toFloat()
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                // Advances from the scheduled time, not the actual one, so a late fix is followed
                // sooner. At most one fix goes out per call.
                next += 1000
            }
        }
    }

    /** A device that is online: a validated Wi-Fi network. */
    private fun connectNetwork(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Both the legacy NetworkInfo and NetworkCapabilities report online, so either API sees a
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Attached to the network the shadow just made active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Lets run.sh start this as a plain program. The exit code is 0 only when the test
            // passed.
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
