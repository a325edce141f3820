/*
 * Builds each Rule from a CompositeFilter that ANDs the given filters, and drives each filter
 * through mutable stub providers for fences, time, speed and bearing. It then checks which inputs
 * match. Dates come from the default calendar and time zone.
 */
package au.com.melmeren.ruleEngine.model.rule

import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Point
import au.com.melmeren.ruleEngine.model.filter.CriterionProvider
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.impl.BearingFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CalendarDateRangeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.SpeedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeOfDayRangeFilter
import au.com.melmeren.schedule.model.range.CalendarDateRange
import au.com.melmeren.schedule.model.range.TimeOfDayRange
import au.com.melmeren.schedule.model.value.CalendarDate
import au.com.melmeren.schedule.model.value.TimeOfDay
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.Date

class RuleFilterTest {

    private class Current<T>(var value: T) : CriterionProvider<T> {
        override fun provide(): T = value
    }

    private val fence = Fence(name = "Entrance", geometry = Circle(Point(-37.81, 144.96), 50.0))
    private val otherFence = Fence(name = "Car park", geometry = Circle(Point(-37.82, 144.97), 50.0))
    private val hitFences = Current<Set<Fence>>(emptySet())
    private val now = Current(Date())
    private val speed = Current(0.0)
    private val bearing = Current(0.0)

    /**
     * clear() zeroes seconds and milliseconds, so each date lands on the exact minute; the day
     * defaults to 15.
     */
    private fun at(hour: Int, minute: Int, day: Int = 15): Date =
        Calendar.getInstance().apply { clear(); set(2024, Calendar.MARCH, day, hour, minute) }.time

    private fun rule(vararg filters: Filter) =
        Rule(name = "rule", filter = CompositeFilter(CompositeFilter.Operator.AND, filters = filters.toList()))

    /**
     * Evaluated with null because the providers supply all the inputs.
     */
    private fun Rule.matches(): Boolean = filter.evaluate(null)

    @Test
    fun fenceAndTimeOfDayMatchOnlyWhenBothHold() {
        val fenceFilter = FenceFilter(fence, "Entrance")
            .apply { setCriterionProvider(CriterionKeys.Fences.name, hitFences) }
        // 09:00 for two hours.
        val timeFilter = TimeOfDayRangeFilter(TimeOfDayRange(TimeOfDay(9, 0, 0), 7200.0))
            .apply { setCriterionProvider(CriterionKeys.Time.name, now) }
        // The time range starts at 09:00 and runs 7200 s, ending at 11:00.
        val rule = rule(fenceFilter, timeFilter)

        // An extra fence in the hit set does not stop a match; 10:30 is within the range.
        hitFences.value = setOf(otherFence, fence)
        now.value = at(10, 30)
        assertTrue(rule.matches())

        // 11:30 is past the 11:00 end.
        now.value = at(11, 30)
        assertFalse(rule.matches())

        // 09:15 is within the range, but the fence is missing, so the AND fails.
        hitFences.value = setOf(otherFence)
        now.value = at(9, 15)
        assertFalse(rule.matches())
    }

    @Test
    fun calendarDateRangeIncludesBothEndDays() {
        // 10 to 12 March 2024.
        val dateFilter = CalendarDateRangeFilter(CalendarDateRange(CalendarDate(10, 3, 2024), 3))
            .apply { setCriterionProvider(CriterionKeys.Time.name, now) }
        val rule = rule(dateFilter)

        // A three-day range from day 10 covers days 10, 11 and 12: 23:59 on the 12th matches,
        // 00:01 on the 13th does not, and 00:00 on the 10th does.
        now.value = at(23, 59, day = 12)
        assertTrue(rule.matches())

        now.value = at(0, 1, day = 13)
        assertFalse(rule.matches())

        now.value = at(0, 0, day = 10)
        assertTrue(rule.matches())
    }

    @Test
    fun speedMustLieWithinTheBounds() {
        // Speeds from 5 to 20 match: 12.5 is inside, 20.5 is above and 4 is below.
        val speedFilter = SpeedFilter(maximumSpeed = 20.0, minimumSpeed = 5.0)
            .apply { setCriterionProvider(CriterionKeys.Speed.name, speed) }
        val rule = rule(speedFilter)

        speed.value = 12.5
        assertTrue(rule.matches())

        speed.value = 20.5
        assertFalse(rule.matches())

        speed.value = 4.0
        assertFalse(rule.matches())
    }

    @Test
    fun bearingRangeWrapsThroughNorth() {
        // From 350 to 10 wraps through 0: 5 and 355 fall inside and 180 does not.
        val bearingFilter = BearingFilter(fromAngle = 350.0, toAngle = 10.0)
            .apply { setCriterionProvider(CriterionKeys.Bearing.name, bearing) }
        val rule = rule(bearingFilter)

        bearing.value = 5.0
        assertTrue(rule.matches())

        bearing.value = 180.0
        assertFalse(rule.matches())

        bearing.value = 355.0
        assertTrue(rule.matches())
    }
}
