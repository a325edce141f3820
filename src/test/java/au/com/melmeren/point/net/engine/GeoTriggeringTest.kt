/*
 * Runs geo-triggering end to end under Robolectric against the Python test backend. Each test
 * writes a project folder with remote config and rules and starts the server on it. It then resets
 * the SDK through SdkTestHost, initialises it, and registers a broadcast receiver that collects
 * zone info, entries and exits. Fixes go in through the shadow LocationManager, and the looper is
 * pumped until the expected broadcasts and the server's NOTIFICATION lines appear. The tests cover
 * start and stop through the service API, a check-out from the polygon zone, and start and stop
 * through GeoTriggeringWorker.
 */
package au.com.melmeren.point.net.engine

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.ApplicationNotificationListener
import au.com.melmeren.point.SdkTestHost
import au.com.melmeren.point.StubServer
import au.com.melmeren.point.data.RainbowNotificationsDb
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Geo-triggering as an app runs it: started after initialising, rules from the server, fixes from
 * the platform LocationManager, zone events to the app and notifications to the server; stopped.
 */
@RunWith(RobolectricTestRunner::class)
class GeoTriggeringTest {
    /**
     * A new temporary folder for each test holds the project files and is deleted afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Used both as the project folder's name and as the id given to initialize, so the two must
     * match.
     */
    private val projectId = "4b6f0c2e-8d1a-4f5e-9c3b-2a7d9e1f0a11"
    private val zoneInfos = ArrayList<String>()
    private val entries = ArrayList<String>()
    private val exits = ArrayList<String>()
    /**
     * One element per start or stop call, in call order; null means success.
     */
    private val results = ArrayList<BDError?>()
    private val listener = object : GeoTriggeringStatusListener {
        override fun onGeoTriggeringResult(error: BDError?) {
            results.add(error)
        }
    }
    /**
     * Fix timestamps are counted from this instant.
     */
    private val t0 = System.currentTimeMillis()
    /**
     * Counts fixes, so each gets a later elapsed-realtime stamp.
     */
    private var fixes = 0

    /** A circle zone, and a polygon zone that checks out. */
    private val rules = """
        {"rules": [
          {"name": "Coffee corner check-in",
           "actions": [{"actionType": "zoneCheckInOut", "checkOut": false, "notifyApplication": true, "suppressionSeconds": 60,
                        "zoneId": "a477d255-199e-4430-bee4-e74625bb5c66", "zoneName": "Coffee corner", "zoneDescription": ""}],
           "filter": {"filterType": "composite", "operator": "AND", "filters": [
             {"filterType": "fence", "name": "Coffee corner fence",
              "fence": {"id": "12eb9899-4ce3-46f4-bd8e-e26dc0edb383", "name": "Coffee corner fence",
                        "geometry": {"geometryType": "circle", "center": {"latitude": -37.81, "longitude": 144.96}, "radius": 40.0}}}]}},
          {"name": "Market hall check-in and check-out",
           "actions": [{"actionType": "zoneCheckInOut", "checkOut": true, "notifyApplication": true, "suppressionSeconds": 60,
                        "zoneId": "b2c737df-8f7a-4d20-8475-1f882f6228fd", "zoneName": "Market hall", "zoneDescription": ""},
                       {"actionType": "applicationNotification", "ruleId": "8d314183-e3b2-446a-8555-d3fabfa6ecea"}],
           "filter": {"filterType": "composite", "operator": "AND", "filters": [
             {"filterType": "fence", "name": "Market hall fence",
              "fence": {"id": "782551c9-953e-4192-a9a2-a9a7460e3c00", "name": "Market hall fence",
                        "geometry": {"geometryType": "polygon", "vertices": [
                          {"latitude": -37.8095, "longitude": 144.9615}, {"latitude": -37.8095, "longitude": 144.96264},
                          {"latitude": -37.8086, "longitude": 144.96264}, {"latitude": -37.8086, "longitude": 144.9615}]}}}]}}
        ]}
    """

    /** Initialises the SDK with the project, its rules and a check-out wait of 30 s, and listens as the app. */
    private fun initialize(server: StubServer): Application {
        // The meta-data points the SDK's config URL at the local server.
        val context = SdkTestHost.start(mapOf("Global Config Url" to server.baseUrl + "/config/"))
        SdkTestHost.connectNetwork(context)
        // Fine and background location are granted so the SDK sees full location permission.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Not exported, so only broadcasts from inside this app reach the receiver.
        ContextCompat.registerReceiver(context, object : GeoTriggeringEventReceiver() {
            override fun onZoneEntryEvent(zoneEventInfo: ZoneEntryEvent, context: Context) { entries.add(zoneEventInfo.zoneInfo.zoneName!!) }
            override fun onZoneExitEvent(zoneEventInfo: ZoneExitEvent, context: Context) { exits.add(zoneEventInfo.zoneInfo.zoneName!!) }
            override fun onZoneInfoUpdate(zoneInfoList: List<ZoneInfo>, context: Context) { zoneInfos.addAll(zoneInfoList.map { it.zoneName!! }) }
        }, IntentFilter(GeoTriggeringEventReceiver.ACTION_GEOTRIGGER), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Set by the callback whatever the error; the looper is pumped until it flips.
        var told = false
        ServiceManager.getInstance(context).initialize(projectId, object : InitializationResultListener {
            override fun onInitializationFinished(error: BDError?) {
                told = true
            }
        })
        SdkTestHost.idleUntil { told }
        return context
    }

    /**
     * Writes root/projectId/remoteconfig.json and rules.json, then returns the root, which
     * StubServer passes as --projects.
     */
    private fun projects(): File = folder.newFolder(projectId).also {
        File(it, "remoteconfig.json").writeText("""{"checkoutTimeAccuracy": 30.0}""")
        File(it, "rules.json").writeText(rules)
    }.parentFile

    /** The device's GPS reports a fix, [seconds] after the first. */
    private fun gpsFix(context: Context, latitude: Double, longitude: Double, seconds: Int) {
        val locationManager = context.getSystemService(LocationManager::class.java)!!
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            // Wall-clock fix time is t0 plus the given seconds, e.g. 20 gives t0 + 20000 ms.
            time = t0 + seconds * 1000L
            // On the elapsed-realtime clock each fix is ten seconds after the previous one (10 s,
            // 20 s, ...), whatever seconds says.
            elapsedRealtimeNanos = ++fixes * 10_000_000_000L
        })
    }

    /**
     * Only notification lines from the server's output are kept.
     */
    private fun notifications(server: StubServer) = server.lines.filter { it.startsWith("NOTIFICATION") }

    @Test
    fun startRunsGeoTriggeringUntilStopped() {
        StubServer(projects()).use { server ->
            val context = initialize(server)
            val notification = Notification.Builder(context, "geo").build()

            // Two starts in a row: the first succeeds and the second reports that it is already
            // running, one result each.
            GeoTriggeringService.builder().notification(notification).start(context, listener)
            GeoTriggeringService.builder().start(context, listener)

            assertNull(results[0])
            assertEquals("GeoTriggering already running", results[1]!!.reason)
            assertTrue(GeoTriggeringService.isRunning())
            // The start with a notification launched the foreground service, as the shadow's
            // started-service record shows.
            assertEquals(GeoTriggeringForegroundService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
            // Zone info is broadcast once the rules have come from the server.
            SdkTestHost.idleUntil { zoneInfos.isNotEmpty() }
            assertEquals(setOf("Coffee corner", "Market hall"), zoneInfos.toSet())

            // The fix is the coffee circle's centre. Its latitude of -37.81 lies south of the hall
            // polygon's -37.8095 edge, so only Coffee corner is entered.
            gpsFix(context, -37.81, 144.96, 0)
            // Three notifications: sdkInit, geoTriggerStart and the entry.
            SdkTestHost.idleUntil { entries.isNotEmpty() && notifications(server).size == 3 }
            assertEquals(listOf("Coffee corner"), entries)

            GeoTriggeringService.stop(context, listener)
            assertNull(results[2])
            assertFalse(GeoTriggeringService.isRunning())
            assertEquals(GeoTriggeringForegroundService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
            // Stopping removes the SDK's location listeners and its GPS request.
            assertTrue(SdkSettingsProvider.getInstance(context).locationListeners.isEmpty())
            val locationManager = context.getSystemService(LocationManager::class.java)!!
            assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
            // The stop notification reaches the server after stop returns, so the test waits for
            // it.
            SdkTestHost.idleUntil { notifications(server).size == 4 }
            // Chain ids differ on each run, so only the text before them is compared.
            val sent = notifications(server).map { it.substringBefore(" chain=") }
            assertEquals(listOf(
                "NOTIFICATION type=lifecycle events=sdkInit zone=-",
                "NOTIFICATION type=lifecycle events=geoTriggerStart zone=-",
                "NOTIFICATION type=entry events=fenceEntered zone=Coffee corner",
                "NOTIFICATION type=lifecycle events=geoTriggerStop zone=-"), sent)
        }
    }

    @Test
    fun leavingACheckOutZoneChecksOutWithItsEntry() {
        StubServer(projects()).use { server ->
            val context = initialize(server)
            val checkOuts = ArrayList<String>()
            ServiceManager.getInstance(context).addApplicationNotificationListener(object : ApplicationNotificationListener {
                override fun onCheckIntoFence(fenceInfo: FenceInfo, zoneInfo: ZoneInfo, location: LocationInfo, customData: Map<String, String>, isCheckOut: Boolean) {}
                override fun onCheckIntoBeacon(beaconInfo: BeaconInfo, zoneInfo: ZoneInfo, location: LocationInfo, proximity: Proximity, customData: Map<String, String>, isCheckOut: Boolean) {}
                override fun onCheckedOutFromFence(fenceInfo: FenceInfo, zoneInfo: ZoneInfo?, dwellTime: Int, ruleId: String) {
                    checkOuts.add("${zoneInfo?.zoneName}/${fenceInfo.name}/$ruleId")
                }
                override fun onCheckedOutFromBeacon(beaconInfo: BeaconInfo, zoneInfo: ZoneInfo?, dwellTime: Int, ruleId: String) {}
            })
            // Started without a notification, listening as in the other tests.
            GeoTriggeringService.builder().start(context, listener)
            SdkTestHost.idleUntil { zoneInfos.isNotEmpty() }
            val dao = RainbowNotificationsDb.getDatabase(context).eventRepository()

            // Inside the hall: -37.8092 lies between -37.8095 and -37.8086, and 144.9620 between
            // 144.9615 and 144.96264.
            gpsFix(context, -37.8092, 144.9620, 0)
            // The entry is held as a pending fence event until check-out.
            SdkTestHost.idleUntil { runBlocking { dao.getPendingFenceEvents() }.isNotEmpty() }
            // Walking east: 120 m to 250 m past the hall's east edge, a fix every 10 s, so the
            // check-out wait passes twice while fixes keep coming.
            for (i in 1..4) gpsFix(context, -37.8090, 144.9640 + i * 0.0004, i * 10)
            // Four notifications: sdkInit, geoTriggerStart, the entry and the exit.
            SdkTestHost.idleUntil { exits.isNotEmpty() && notifications(server).size == 4 }

            assertEquals(listOf("Market hall"), entries)
            assertEquals(listOf("Market hall"), exits)
            // The check-out callback carries the zone, the fence and the rule id from the rule's
            // application-notification action.
            assertEquals(listOf("Market hall/Market hall fence/8d314183-e3b2-446a-8555-d3fabfa6ecea"), checkOuts)
            // drop(2) skips the two lifecycle notifications; destructuring takes the entry and the
            // exit.
            val (entry, exit) = notifications(server).drop(2)
            assertTrue(entry, entry.startsWith("NOTIFICATION type=entry events=fenceEntered zone=Market hall chain="))
            // The exit carries the same zone and chain id as its entry and lists the entry's event
            // followed by the exit event.
            assertEquals(entry.replace("type=entry events=fenceEntered", "type=exit events=fenceEntered,fenceExited"), exit)
            // After check-out the pending entry is removed.
            SdkTestHost.idleUntil { runBlocking { dao.getPendingFenceEvents() }.isEmpty() }

            // A later rule set without the zone sends no second exit.
            RuleEngine.getOrCreate(context).updateRules(emptySet())
            // Waits two seconds so that any extra notification has time to arrive, then checks
            // that none did.
            val until = System.currentTimeMillis() + 2000
            SdkTestHost.idleUntil { System.currentTimeMillis() > until }
            assertEquals(4, notifications(server).size)
        }
    }

    @Test
    fun theWorkerRestartsAndStopsGeoTriggering() {
        StubServer(projects()).use { server ->
            val context = initialize(server)
            val workManager = WorkManager.getInstance(context)

            // A worker run with no input data starts geo-triggering.
            workManager.enqueue(OneTimeWorkRequestBuilder<GeoTriggeringWorker>().build())
            SdkTestHost.idleUntil { GeoTriggeringService.isRunning() && zoneInfos.isNotEmpty() }

            // The stopGeoTriggering flag makes the worker stop it instead.
            workManager.enqueue(OneTimeWorkRequestBuilder<GeoTriggeringWorker>()
                .setInputData(workDataOf("stopGeoTriggering" to true)).build())
            SdkTestHost.idleUntil { !GeoTriggeringService.isRunning() && notifications(server).size == 3 }
            // No zone notification is expected, since no fix was given.
            assertEquals(listOf(
                "NOTIFICATION type=lifecycle events=sdkInit zone=-",
                "NOTIFICATION type=lifecycle events=geoTriggerStart zone=-",
                "NOTIFICATION type=lifecycle events=geoTriggerStop zone=-"), notifications(server))
        }
    }
}
