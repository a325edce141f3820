/*
 * Tests SequenceFilter over FenceFilters A and B with a 600 s window, where A must be crossed
 * before B. Each call to cross moves the clock on 30 s, so steps stay well inside the window.
 * cross keeps the fences in argument order, because order within one evaluation matters. The last
 * test round-trips the filter through the Moshi adapter for Filter.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Point
import au.com.melmeren.point.data.MoshiProvider
import au.com.melmeren.ruleEngine.model.filter.CriterionProvider
import au.com.melmeren.ruleEngine.model.filter.Filter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class SequenceFilterTest {

    private class Current<T>(var value: T) : CriterionProvider<T> {
        override fun provide(): T = value
    }

    private val a = Fence(name = "A", geometry = Circle(Point(-37.81, 144.96), 50.0))
    private val b = Fence(name = "B", geometry = Circle(Point(-37.82, 144.97), 50.0))
    private val hitFences = Current<Set<Fence>>(emptySet())
    private val now = Current(Date(0))
    private var seconds = 0L

    // A must be crossed before B, both within ten minutes.
    private val filter = SequenceFilter(100.0, 600, listOf(FenceFilter(a, "A"), FenceFilter(b, "B"))).apply {
        setCriterionProvider(CriterionKeys.Time.name, now)
        filters.forEach { (it as FenceFilter).setCriterionProvider(CriterionKeys.Fences.name, hitFences) }
    }

    private fun cross(vararg fences: Fence): Boolean {
        // A LinkedHashSet keeps the argument order, so cross(b, a) and cross(a, b) are different
        // inputs.
        hitFences.value = LinkedHashSet(fences.toList())
        seconds += 30
        now.value = Date(1_700_000_000_000L + seconds * 1000)
        return filter.evaluate(null)
    }

    @Test
    fun fencesCrossedInConfiguredOrderPass() {
        assertFalse(cross(a))
        assertTrue(cross(b))
    }

    @Test
    fun crossingOutOfOrderFailsAndRestartsFromTheLastFence() {
        // B crossed first does not count toward the sequence. A at 60 s is then followed by B at
        // 90 s, which passes.
        assertFalse(cross(b))
        assertFalse(cross(a))
        assertTrue(cross(b))
    }

    @Test
    fun fencesHitTogetherMustFollowTheConfiguredOrder() {
        // Both fences hit at once in the order B, A fail; A, B passes.
        assertFalse(cross(b, a))
        assertTrue(cross(a, b))
    }

    @Test
    fun recordedTriggersAreWrittenAndReadBackAsJson() {
        assertFalse(cross(a))
        val adapter = MoshiProvider.moshi.adapter(Filter::class.java)
        val copy = adapter.fromJson(adapter.toJson(filter)) as SequenceFilter
        // After A alone, lastTriggered has one entry keyed by the first filter; the JSON copy
        // keeps that key and its time.
        assertEquals(mapOf(filter.filters[0] to filter.lastTriggered.values.single()), copy.lastTriggered)
    }
}
