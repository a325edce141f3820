/*
 * Drives beacon check-ins end to end. Each test starts an app with a beacon scanner registered and
 * gives the rule engine one rule tied to a single beacon. It then feeds readings straight to the
 * settings provider's beacon listeners. The listener added in engine records each check-in and
 * check-out as one string in events. The stub server's lines show the entry and exit notifications
 * that were posted. The rule and listener are in place before any reading arrives, and the loss is
 * fed only after the check-in is stored.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.location.Location
import android.location.LocationManager
import au.com.melmeren.application.model.Proximity
import au.com.melmeren.application.model.filter.impl.BeaconFilter
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.application.model.indoor.BeaconSensorReading
import au.com.melmeren.application.model.indoor.BeaconType
import au.com.melmeren.model.geo.Point
import au.com.melmeren.point.ApplicationNotificationListener
import au.com.melmeren.point.SdkTestHost
import au.com.melmeren.point.StubServer
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.ruleEngine.model.action.ApplicationNotificationAction
import au.com.melmeren.ruleEngine.model.action.ZoneCheckInOutAction
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.rule.Rule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Beacon zones through the rule engine: readings handed to the registered beacon listeners, as a
 * scanner would, check into the zone of a rule's beacon, and losing that beacon checks out of it.
 * Beacon zones reach the app through its notification listener only: the geo-triggering broadcast
 * carries fence check-ins.
 */
@RunWith(RobolectricTestRunner::class)
class RuleEngineBeaconTest {
    @get:org.junit.Rule
    val folder = TemporaryFolder()

    /**
     * Zone id named by the check-in action; the listener reports the zone by its name, Counter,
     * rather than this id.
     */
    private val zoneId = "5d0c7a2e-3f41-4b8a-9e6d-1c2b3a4f5e60"
    /**
     * Id given to the notification action; the checkout callback hands it back as ruleId, which
     * the first test matches in the out event.
     */
    private val ruleId = "0f9e8d7c-6b5a-4c3d-8e2f-1a0b9c8d7e6f"

    /**
     * Builds a beacon whose MAC address ends in the minor as two digits, so minor 7 gives
     * 00:11:22:33:44:07. Range, major and location are the same for every beacon built here.
     */
    private fun beacon(name: String, minor: Int, id: String) = Beacon(range = 10, major = 1, minor = minor, name = name,
        type = BeaconType.iBeacon, macAddress = "00:11:22:33:44:%02d".format(minor), status = "active",
        location = au.com.melmeren.model.geo.Location().apply { point = Point(-37.81, 144.96); accuracy = 2f }, id = id)

    private val counter = beacon("Counter beacon", 7, "7a6b5c4d-3e2f-4a1b-8c9d-0e1f2a3b4c5d")
    /**
     * The only filter asks for the counter beacon at Near proximity, and the first test shows this
     * pair of actions yields both a check-in and, on loss, a check-out.
     */
    private val rule = Rule("Counter check-in",
        mutableListOf(ZoneCheckInOutAction(true, true, 0.0, zoneId, "Counter", ""), ApplicationNotificationAction(ruleId)),
        CompositeFilter(CompositeFilter.Operator.AND, filters = listOf(BeaconFilter(beacon = counter, proximity = Proximity.Near, filterName = "Counter beacon"))))

    /**
     * One fix at the beacon's own coordinates, timestamped now, passed as the scan location with
     * every reading.
     */
    private val here = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = -37.81
        longitude = 144.96
        accuracy = 5f
        time = System.currentTimeMillis()
    }

    /**
     * Shared by engine's listener and the tests; each callback appends one string, so assertions
     * compare whole lists in order.
     */
    private val events = ArrayList<String>()

    /** A fresh app with a beacon scanner registered, whose SDK knows the stub server. */
    private fun engine(server: StubServer): Context {
        val context = SdkTestHost.start()
        // With the scanner registered, the tests hand readings to beaconListeners as a scanner
        // would.
        SdkSettingsProvider.getInstance(context).registerBeaconScanner()
        DeviceInfoProvider.getInstance(context).apply {
            saveProjectId("4b6f0c2e-8d1a-4f5e-9c3b-2a7d9e1f0a11")
            // The second endpoint, the bare base URL, is the notification URL, as
            // ServiceManagerTest's refresh check shows, so notifications land on the stub server.
            saveEndpoints(server.baseUrl + "/point/", server.baseUrl + "/", server.baseUrl + "/sdk/")
        }
        RuleEngine.getOrCreate(context).updateRules(setOf(rule))
        ServiceManager.getInstance(context).addApplicationNotificationListener(object : ApplicationNotificationListener {
            override fun onCheckIntoFence(fenceInfo: FenceInfo, zoneInfo: ZoneInfo, location: LocationInfo, customData: Map<String, String>, isCheckOut: Boolean) {}
            override fun onCheckIntoBeacon(beaconInfo: BeaconInfo, zoneInfo: ZoneInfo, location: LocationInfo, proximity: Proximity, customData: Map<String, String>, isCheckOut: Boolean) {
                // A check-in from the counter beacon reads "in Counter/Counter beacon/Near/true";
                // isCheckOut arrives true here even on entry.
                events.add("in ${zoneInfo.zoneName}/${beaconInfo.name}/$proximity/$isCheckOut")
            }
            override fun onCheckedOutFromFence(fenceInfo: FenceInfo, zoneInfo: ZoneInfo?, dwellTime: Int, ruleId: String) {}
            override fun onCheckedOutFromBeacon(beaconInfo: BeaconInfo, zoneInfo: ZoneInfo?, dwellTime: Int, ruleId: String) {
                // zoneInfo may be null, which would print as "null" in the event.
                events.add("out ${zoneInfo?.zoneName}/${beaconInfo.name}/$ruleId")
            }
        })
        return context
    }

    /**
     * Keeps only notification lines, dropping anything else the stub server records.
     */
    private fun notifications(server: StubServer) = server.lines.filter { it.startsWith("NOTIFICATION") }

    @Test
    fun aRuleBeaconSeenChecksInAndLostChecksOut() {
        StubServer(folder.root).use { server ->
            val context = engine(server)
            val dao = RainbowNotificationsDb.getDatabase(context).eventRepository()

            // The check-in callback has already run when forEach returns, so events is asserted at
            // once, while the notification is posted later and must be waited for.
            SdkSettingsProvider.getInstance(context).beaconListeners.forEach { it.onBeaconsDiscovered(listOf(BeaconSensorReading(counter)), here) }
            assertEquals(listOf("in Counter/Counter beacon/Near/true"), events)
            SdkTestHost.idleUntil { notifications(server).isNotEmpty() }
            val entry = notifications(server).single()
            // entry keeps its chain and everything after it, so the exit line can later be
            // compared as the same text with only type and events changed.
            assertTrue(entry, entry.startsWith("NOTIFICATION type=entry events=beaconDetected zone=Counter chain="))
            SdkTestHost.idleUntil { runBlocking { dao.getPendingBeaconEvents() }.isNotEmpty() }

            SdkSettingsProvider.getInstance(context).beaconListeners.forEach { it.onBeaconsLost(listOf(BeaconSensorReading(counter)), here) }
            // The checkout callback and its notification both arrive asynchronously, so both
            // counts are awaited together.
            SdkTestHost.idleUntil { events.size == 2 && notifications(server).size == 2 }
            assertEquals(listOf("in Counter/Counter beacon/Near/true", "out Counter/Counter beacon/$ruleId"), events)
            // The exit notification repeats the entry's zone and chain, with the events list grown
            // to beaconDetected,beaconLost.
            assertEquals(entry.replace("type=entry events=beaconDetected", "type=exit events=beaconDetected,beaconLost"), notifications(server)[1])
        }
    }

    @Test
    fun aBeaconNoRuleNamesTriggersNothing() {
        StubServer(folder.root).use { server ->
            val context = engine(server)
            // Differs from the counter beacon in name, minor, MAC and id, and no rule names it.
            val stranger = beacon("Stranger", 9, "9e8d7c6b-5a4f-4e3d-8c2b-1a0f9e8d7c6b")
            SdkSettingsProvider.getInstance(context).beaconListeners.forEach {
                it.onBeaconsDiscovered(listOf(BeaconSensorReading(stranger)), here)
                it.onBeaconsLost(listOf(BeaconSensorReading(stranger)), here)
            }
            // The condition holds at once, so this wait only gives already queued work a turn
            // before the emptiness checks.
            SdkTestHost.idleUntil { true }
            assertTrue(events.isEmpty())
            assertTrue(notifications(server).isEmpty())
        }
    }

    @Test
    fun aScannersOwnCopyOfABeaconIsTheSameBeaconInASet() {
        // Same name, major, minor and MAC as counter but another id; the set keeps a single
        // element, so equality and hashing leave the id out.
        val copy = beacon("Counter beacon", 7, "3c2b1a0f-9e8d-4c7b-a6f5-e4d3c2b1a0f9")
        assertEquals(setOf(counter), hashSetOf(counter, copy))
    }
}
