/*
 * Checks that the SDK's shared Moshi reads the backend's rule-set JSON into the right model types
 * and values, and that writing it back and reading it again keeps them. The first test walks three
 * rules. They cover composite AND and OR, a nested composite, fence, beacon, time-of-day, date,
 * speed, bearing, percentage-crossed and sequence filters, and each action kind. The second test
 * compares the round trip field by field, and each rule by its written JSON.
 */
package au.com.melmeren.point.data

import au.com.melmeren.application.model.Proximity
import au.com.melmeren.application.model.filter.impl.BeaconFilter
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.indoor.BeaconType
import au.com.melmeren.application.model.point.RulesResponse
import au.com.melmeren.model.geo.BoundingBox
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Point
import au.com.melmeren.model.geo.Polygon
import au.com.melmeren.ruleEngine.model.action.ApplicationNotificationAction
import au.com.melmeren.ruleEngine.model.action.MessageAction
import au.com.melmeren.ruleEngine.model.action.URLAction
import au.com.melmeren.ruleEngine.model.action.ZoneCheckInOutAction
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.impl.BearingFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CalendarDateRangeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter.Operator
import au.com.melmeren.ruleEngine.model.filter.impl.PercentageCrossedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.SequenceFilter
import au.com.melmeren.ruleEngine.model.filter.impl.SpeedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeOfDayRangeFilter
import au.com.melmeren.ruleEngine.model.rule.Rule
import au.com.melmeren.schedule.model.value.CalendarDate
import au.com.melmeren.schedule.model.value.TimeOfDay
import au.com.melmeren.util.Version
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.Date

/**
 * A rule set as the backend sends it (test resource ruleset.json) read through the SDK's Moshi.
 */
class RuleSetJsonTest {

    /**
     * RulesResponse is the top-level type of the resource; all nested types come from the same
     * Moshi.
     */
    private val adapter = MoshiProvider.moshi.adapter(RulesResponse::class.java)

    private fun read(json: String): RulesResponse = adapter.fromJson(json)!!

    /**
     * Resolved relative to this class's package, so ruleset.json must sit in the matching resource
     * folder; a missing file fails here with a null pointer.
     */
    private val resource: String =
        javaClass.getResourceAsStream("ruleset.json")!!.bufferedReader().use { it.readText() }

    /**
     * single throws if no rule, or more than one, has the name, so rule names in the resource must
     * be unique.
     */
    private fun RulesResponse.rule(name: String): Rule = rulesSet.rules.single { it.name == name }

    /**
     * Casts this filter to a composite and returns its child at index as T; T is reified, so a
     * wrong type fails with a cast error and a wrong index with an index error.
     */
    private inline fun <reified T> Filter.part(index: Int): T = (this as CompositeFilter).filters[index] as T

    @Test
    fun ruleSetPartsComeBackAsTheirTypesAndValues() {
        val response = read(resource)

        assertEquals(Version(1, 2, 3), response.version)
        val ruleSet = response.rulesSet
        assertEquals("5a1f3c9e-0b7d-4e2a-9c61-8d4b2f7e1a03", ruleSet.id)
        assertEquals(Date(1709251200000), ruleSet.creationTime)
        assertEquals(Date(1709251200000), ruleSet.validDateRange.start)
        // The interval is in seconds: 2592000 s is 30 days of 86400 s.
        assertEquals(2592000.0, ruleSet.validDateRange.interval, 0.0)
        assertEquals(BoundingBox(Point(-37.80, 144.98), Point(-37.83, 144.95)), ruleSet.validArea)
        assertEquals(3, ruleSet.rules.size)

        // Fence, time of day and calendar date under AND; check-in/out and app notification.
        val entrance = response.rule("Entrance in opening hours")
        // Children are read by position, so the resource's order (fence, time of day, date) must
        // hold.
        assertEquals(Operator.AND, (entrance.filter as CompositeFilter).operator)
        val fenceFilter = entrance.filter.part<FenceFilter>(0)
        assertEquals("0c3e8a51-6f2b-4d1e-a7c9-3b5d9e2f4a10", fenceFilter.id)
        assertEquals("Entrance", fenceFilter.name)
        assertEquals("9e2d4b6a-1c3f-4a5e-8b7d-0f1e2d3c4b5a", fenceFilter.fence.id)
        assertEquals(Circle(Point(-37.81, 144.96), 50.0), fenceFilter.fence.geometry)
        // assertSame: spatialObject is the very fence object, not an equal copy.
        assertSame(fenceFilter.fence, fenceFilter.spatialObject)
        assertEquals(setOf(fenceFilter.fence), fenceFilter.fences)
        val timeOfDay = entrance.filter.part<TimeOfDayRangeFilter>(1).timeOfDayRange
        assertEquals(TimeOfDay(9, 0, 0), timeOfDay.start)
        assertEquals(TimeOfDay(17, 0, 0), timeOfDay.end)
        val dates = entrance.filter.part<CalendarDateRangeFilter>(2).calendarDateRange
        assertEquals(CalendarDate(1, 3, 2024), dates.start)
        assertEquals(CalendarDate(31, 3, 2024), dates.end)
        // Destructuring needs at least two actions; the first is compared by value, the second
        // through its members.
        val (checkIn, appNotification) = entrance.actions
        assertEquals(ZoneCheckInOutAction(checkOut = true, notifyApplication = true, suppressionSeconds = 60.0,
            zoneId = "3f6c2a8e-5d1b-4c7a-9e0f-2b4d6a8c0e12", zoneName = "Entrance",
            zoneDescription = "Main entrance"), checkIn)
        // The cast throws if the second action is another type, and lets the lines below use its
        // members.
        appNotification as ApplicationNotificationAction
        assertEquals("entrance-rule", appNotification.ruleId)
        // Read through getCustomData, since customData itself is private.
        assertEquals(mapOf("offer" to "coffee"), appNotification.getCustomData())

        // A beacon OR a nested composite of speed and bearing; URL and message actions.
        val lobby = response.rule("Lobby beacon, walking north")
        assertEquals(Operator.OR, (lobby.filter as CompositeFilter).operator)
        val beaconFilter = lobby.filter.part<BeaconFilter>(0)
        assertEquals("Lobby", beaconFilter.name)
        assertEquals(Proximity.Near, beaconFilter.proximity)
        assertEquals(BeaconType.iBeacon, beaconFilter.beacon.type)
        assertEquals(100, beaconFilter.beacon.major)
        assertEquals(7, beaconFilter.beacon.minor)
        assertEquals(Circle(Point(-37.811, 144.961), 5.0), beaconFilter.beacon.geometry)
        assertSame(beaconFilter.beacon, beaconFilter.spatialObject)
        val walking = lobby.filter.part<CompositeFilter>(1)
        assertEquals(SpeedFilter(maximumSpeed = 2.5, minimumSpeed = 0.5), walking.part<SpeedFilter>(0))
        // The range from 315 to 45 degrees wraps through 0, a 90-degree span around north.
        assertEquals(BearingFilter(fromAngle = 315.0, toAngle = 45.0), walking.part<BearingFilter>(1))
        // MessageAction() equals the one read back because actionType is ignored in JSON and takes
        // its default.
        assertEquals(listOf(URLAction("http://127.0.0.1:8765/offers/lobby"), MessageAction()), lobby.actions)

        // Percentage-crossed and sequence filters over fences; check-in/out with its defaults.
        val path = response.rule("Car park to entrance")
        val crossed = path.filter.part<PercentageCrossedFilter>(0)
        assertEquals(50.0, crossed.percentage, 0.0)
        // windowSeconds is a Long, hence 600L; assertEquals with an Int 600 would not match a
        // Long.
        assertEquals(600L, crossed.windowSeconds)
        val carPark = (crossed.filters.single() as FenceFilter).fence
        assertEquals("Car park", carPark.name)
        // The cast fails if the car park's geometry is not a polygon.
        assertEquals(4, (carPark.geometry as Polygon).vertices.size)
        val sequence = path.filter.part<SequenceFilter>(1)
        assertEquals(100.0, sequence.percentage, 0.0)
        assertEquals(900L, sequence.windowSeconds)
        // The sequence keeps the listed order: gate first, then entrance.
        assertEquals(listOf("Car park gate", "Entrance"), sequence.filters.map { (it as FenceFilter).fence.name })
        val pathCheckIn = path.actions.single() as ZoneCheckInOutAction
        assertEquals(false, pathCheckIn.checkOut)
        assertEquals(0.0, pathCheckIn.suppressionSeconds, 0.0)
    }

    @Test
    fun writtenRuleSetReadsBackTheSame() {
        val first = read(resource)
        // Writing with the same adapter exercises every writer, including the labels that pick
        // filter and action types.
        val written = adapter.toJson(first)
        val again = read(written)

        assertEquals(first.version, again.version)
        assertEquals(first.rulesSet.id, again.rulesSet.id)
        assertEquals(first.rulesSet.creationTime, again.rulesSet.creationTime)
        assertEquals(first.rulesSet.validDateRange, again.rulesSet.validDateRange)
        assertEquals(first.rulesSet.validArea, again.rulesSet.validArea)
        // Rules and several filters compare by identity, so each rule is compared as written JSON.
        val ruleAdapter = MoshiProvider.moshi.adapter(Rule::class.java)
        for (rule in first.rulesSet.rules) {
            // The re-read rule is found by name, so order does not matter; equal JSON text means
            // equal content as far as the adapter writes it.
            assertEquals(ruleAdapter.toJson(rule), ruleAdapter.toJson(again.rule(rule.name)))
        }
    }
}
