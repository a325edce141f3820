/*
 * Exercises fence check-in through the rule engine. Each test starts an app pointed at the stub
 * server, loads one fence rule, and calls evaluateLocation with fixes timed as seconds after t0.
 * evaluateLocation returns the rules that checked in. The same check-in reaches the notification
 * listener, a broadcast receiver and the server as a notification line. The disabled-zone,
 * suppression, beacon-off and failing-notification tests each show when that list comes back empty
 * or not. Two tests look at helpers alone: the fence-change tracker's expiry and how zone infos
 * compare.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import au.com.melmeren.application.model.Proximity
import au.com.melmeren.application.model.filter.impl.BeaconFilter
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.application.model.indoor.BeaconType
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Point
import au.com.melmeren.point.ApplicationNotificationListener
import au.com.melmeren.point.SdkTestHost
import au.com.melmeren.point.StubServer
import au.com.melmeren.point.net.engine.lufilter.LocationFix
import au.com.melmeren.ruleEngine.model.action.ZoneCheckInOutAction
import au.com.melmeren.ruleEngine.model.filter.impl.CalendarDateRangeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeOfDayRangeFilter
import au.com.melmeren.ruleEngine.model.rule.Rule
import au.com.melmeren.schedule.model.range.CalendarDateRange
import au.com.melmeren.schedule.model.range.TimeOfDayRange
import au.com.melmeren.schedule.model.value.CalendarDate
import au.com.melmeren.schedule.model.value.TimeOfDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/**
 * Zone check-in through the rule engine: a fix inside a zone's fence checks into the zone unless
 * the zone is disabled or still suppressed after its last check-in.
 */
@RunWith(RobolectricTestRunner::class)
class RuleEngineCheckInTest {
    @get:org.junit.Rule
    val folder = TemporaryFolder()

    /**
     * Zone id named by the action; checked against the broadcast's zoneInfo and used to disable
     * the zone.
     */
    private val zoneId = "a477d255-199e-4430-bee4-e74625bb5c66"
    /**
     * A 40 m circle centred on the same point as inside, so fixes there fall well within it.
     */
    private val fence = Fence(name = "Coffee corner fence", geometry = Circle(Point(-37.81, 144.96), 40.0),
        id = "12eb9899-4ce3-46f4-bd8e-e26dc0edb383")
    /**
     * The action's third argument, 60.0, behaves as 60 seconds between check-ins in the
     * suppression test.
     */
    private val rule = Rule("Coffee corner check-in",
        mutableListOf(ZoneCheckInOutAction(false, true, 60.0, zoneId, "Coffee corner", "")),
        CompositeFilter(CompositeFilter.Operator.AND, filters = listOf(FenceFilter(fence, fence.name))))
    /**
     * Fix times are offsets from this fixed base rather than the clock, so gaps between fixes are
     * exact.
     */
    private val t0 = 1_700_000_000_000L

    /**
     * GPS location with 5 m accuracy; seconds becomes milliseconds after t0, so fix(lat, lon, 59)
     * is timed t0 + 59000.
     */
    private fun fix(latitude: Double, longitude: Double, seconds: Int) = LocationFix(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        time = t0 + seconds * 1000L
    })

    /**
     * A fix at the fence centre; successive calls differ only in time.
     */
    private fun inside(seconds: Int) = fix(-37.81, 144.96, seconds)

    /** A fresh app whose SDK knows its project and the stub server's notification URL. */
    private fun engine(server: StubServer): Pair<Context, RuleEngine> {
        val context = SdkTestHost.start()
        DeviceInfoProvider.getInstance(context).apply {
            saveProjectId("4b6f0c2e-8d1a-4f5e-9c3b-2a7d9e1f0a11")
            saveEndpoints(server.baseUrl + "/point/", server.baseUrl + "/", server.baseUrl + "/sdk/")
        }
        // Hands back the engine already holding the single coffee corner rule; tests that call
        // updateRules again replace that whole set.
        return context to RuleEngine.getOrCreate(context).apply { updateRules(setOf(rule)) }
    }

    @Test
    fun aFixInsideAFenceChecksIntoItsZone() {
        StubServer(folder.root).use { server ->
            val (context, engine) = engine(server)
            val entries = ArrayList<ZoneEntryEvent>()
            // Registered as not exported, so broadcasts from other apps never reach it; it keeps
            // every zone entry event it hears.
            ContextCompat.registerReceiver(context, object : GeoTriggeringEventReceiver() {
                override fun onZoneEntryEvent(zoneEventInfo: ZoneEntryEvent, context: Context) { entries.add(zoneEventInfo) }
                override fun onZoneExitEvent(zoneEventInfo: ZoneExitEvent, context: Context) {}
                override fun onZoneInfoUpdate(zoneInfoList: List<ZoneInfo>, context: Context) {}
            }, IntentFilter(GeoTriggeringEventReceiver.ACTION_GEOTRIGGER), ContextCompat.RECEIVER_NOT_EXPORTED)
            val checkIns = ArrayList<String>()
            ServiceManager.getInstance(context).addApplicationNotificationListener(object : ApplicationNotificationListener {
                override fun onCheckIntoFence(fenceInfo: FenceInfo, zoneInfo: ZoneInfo, location: LocationInfo, customData: Map<String, String>, isCheckOut: Boolean) {
                    checkIns.add("${zoneInfo.zoneName}/${fenceInfo.name}")
                }
                override fun onCheckIntoBeacon(beaconInfo: BeaconInfo, zoneInfo: ZoneInfo, location: LocationInfo, proximity: Proximity, customData: Map<String, String>, isCheckOut: Boolean) {}
                override fun onCheckedOutFromFence(fenceInfo: FenceInfo, zoneInfo: ZoneInfo?, dwellTime: Int, ruleId: String) {}
                override fun onCheckedOutFromBeacon(beaconInfo: BeaconInfo, zoneInfo: ZoneInfo?, dwellTime: Int, ruleId: String) {}
            })

            // 0.0001 degree south and east is about 11 m by 9 m, roughly 14 m from the centre,
            // inside the 40 m radius.
            assertEquals(listOf(rule), engine.evaluateLocation(fix(-37.8101, 144.9601, 0), true))

            // The listener has been called by the time evaluateLocation returns, while the
            // broadcast and the server line arrive later and are awaited.
            assertEquals(listOf("Coffee corner/Coffee corner fence"), checkIns)
            SdkTestHost.idleUntil { entries.isNotEmpty() && server.lines.isNotEmpty() }
            // The broadcast identifies the fence and the zone by their ids.
            assertEquals(fence.id, entries.single().fenceInfo.id)
            assertEquals(zoneId, entries.single().zoneInfo.zoneId)
            assertTrue(server.lines.single(), server.lines.single().startsWith("NOTIFICATION type=entry events=fenceEntered zone=Coffee corner chain="))
        }
    }

    @Test
    fun noCheckInOutsideTheFenceOrWhileTheZoneIsDisabled() {
        StubServer(folder.root).use { server ->
            val (context, engine) = engine(server)
            // 90 m east of the fence's centre, 50 m from its edge
            assertTrue(engine.evaluateLocation(fix(-37.81, 144.961, 0), true).isEmpty())

            // The fix 10 s later sits at the centre, yet a zone disabled by the app returns no
            // rule.
            ServiceManager.getInstance(context).setZoneDisableByApplication(zoneId, true)
            assertTrue(engine.evaluateLocation(inside(10), true).isEmpty())

            ServiceManager.getInstance(context).setZoneDisableByApplication(zoneId, false)
            // At 20 s, once re-enabled, the zone checks in; the outside fix and the disabled one
            // left no suppression behind.
            assertEquals(listOf(rule), engine.evaluateLocation(inside(20), true))
        }
    }

    @Test
    fun aZoneDoesNotCheckInAgainWithinItsSuppressionTime() {
        StubServer(folder.root).use { server ->
            val (_, engine) = engine(server)
            assertEquals(listOf(rule), engine.evaluateLocation(inside(0), true))
            // At 59 s the zone is still suppressed after the check-in at 0 s. At 60 s, exactly the
            // action's 60.0, it checks in again, so a gap equal to the time is enough.
            assertTrue(engine.evaluateLocation(inside(59), true).isEmpty())
            assertEquals(listOf(rule), engine.evaluateLocation(inside(60), true))
            // Each of the two check-ins posts one notification.
            SdkTestHost.idleUntil { server.lines.size == 2 }
        }
    }

    @Test
    fun withBeaconsOffRulesOfABeaconAloneAreLeftOutAndTheOthersStillCheckIn() {
        StubServer(folder.root).use { server ->
            val (_, engine) = engine(server)
            // Two rules whose only filter is a single beacon each, built without an id or range.
            val beaconRules = (1..2).map { n ->
                val beacon = Beacon(name = "Beacon $n", type = BeaconType.iBeacon, macAddress = "00:11:22:33:44:0$n", status = "active",
                    location = au.com.melmeren.model.geo.Location().apply { point = Point(-37.81, 144.96) })
                Rule("Beacon $n check-in", mutableListOf(ZoneCheckInOutAction(false, true, 60.0, "beacon-zone-$n", "Beacon $n", "")),
                    BeaconFilter(beacon = beacon, proximity = Proximity.Near, filterName = beacon.name))
            }
            // This app registers no beacon scanner, unlike RuleEngineBeaconTest, and updateRules
            // keeps only the fence rule, dropping both beacon rules.
            engine.updateRules(setOf(rule) + beaconRules)
            assertEquals(setOf(rule), engine.rules)
            // The fence rule still checks in with the beacon rules left out.
            assertEquals(listOf(rule), engine.evaluateLocation(inside(0), true))
        }
    }

    @Test
    fun aCheckInWhoseNotificationFailsLeavesLaterCheckInsNotified() {
        StubServer(folder.root).use { server ->
            val (_, engine) = engine(server)
            // Its fence id is not a UUID, so building the entry notification throws.
            val shop = Fence(name = "Shop fence", geometry = Circle(Point(-37.82, 144.97), 40.0), id = "shop-fence")
            // A second zone at its own fence, far enough from the coffee corner that each fix
            // falls in only one of them.
            val shopRule = Rule("Shop check-in", mutableListOf(ZoneCheckInOutAction(false, true, 60.0, "c9d8e7f6-a5b4-4c3d-9e2f-1a0b9c8d7e6f", "Shop", "")),
                CompositeFilter(CompositeFilter.Operator.AND, filters = listOf(FenceFilter(shop, shop.name))))
            engine.updateRules(setOf(rule, shopRule))
            // The shop check-in is returned even though its notification fails to build.
            assertEquals(listOf(shopRule), engine.evaluateLocation(fix(-37.82, 144.97, 0), true))
            // The pause lets the shop's failing notification be attempted before the next
            // check-in.
            Thread.sleep(500)

            assertEquals(listOf(rule), engine.evaluateLocation(inside(10), true))
            SdkTestHost.idleUntil { server.lines.isNotEmpty() }
            // The single line is the coffee corner entry: the failed shop notification posted
            // nothing and did not stop the later one.
            assertTrue(server.lines.single(), server.lines.single().startsWith("NOTIFICATION type=entry events=fenceEntered zone=Coffee corner"))
        }
    }

    @Test
    fun aRuleWhoseDatesBeginLaterIsDueToChangeWhenTheyBegin() {
        StubServer(folder.root).use { server ->
            val (context, engine) = engine(server)
            // The rule's dates begin ten days after t0.
            val begins = Calendar.getInstance().apply { timeInMillis = t0; add(Calendar.DAY_OF_MONTH, 10) }
            // Nine to five, for a week from ten days on.
            engine.updateRules(setOf(Rule("Opening week", rule.actions, CompositeFilter(CompositeFilter.Operator.AND, filters = listOf(
                FenceFilter(fence, fence.name), CalendarDateRangeFilter(CalendarDateRange(CalendarDate(begins.time), 7)),
                TimeOfDayRangeFilter(TimeOfDayRange(TimeOfDay(9), 8 * 3600.0)))))))
            val tracker = FencesChangeTracker.getInstance(context)
            // At t0, ten days before those dates, the tracker already reports the fence set's
            // change as expired.
            assertTrue(tracker.isFencesSetChangeExpired(t0))

            // TimeOfDay(9) plus 8 * 3600.0 seconds spans 09:00 to 17:00, so 10:00 on the first day
            // lies inside both the dates and the hours.
            begins.set(Calendar.HOUR_OF_DAY, 10)
            assertTrue(tracker.isFencesSetChangeExpired(begins.timeInMillis))
        }
    }

    @Test
    fun zonesMatchOnTheirIdIgnoringCaseAndNeverWithoutOne() {
        // Ids that differ only in case give one set element, so zone equality and hashing ignore
        // the id's case.
        assertEquals(1, hashSetOf(ZoneInfo(zoneId.uppercase(), "Coffee corner", false), ZoneInfo(zoneId, "Coffee corner", false)).size)
        // Two zones without an id are unequal even with matching flags, so a missing id never
        // matches.
        assertNotEquals(ZoneInfo(null, "Coffee corner", false), ZoneInfo(null, "Market hall", false))
    }
}
