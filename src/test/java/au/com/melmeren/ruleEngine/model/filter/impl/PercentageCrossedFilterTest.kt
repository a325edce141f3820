/*
 * Tests PercentageCrossedFilter with 100 percent and a 60 s window over two FenceFilters. Stub
 * providers feed it the current fence hits and time, and crossAt sets both before each evaluation.
 * A further test checks that CountableFilterPrefs forgets values after deleteAllPrefFiles.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import au.com.melmeren.CountableFilterPrefs
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Point
import au.com.melmeren.ruleEngine.model.filter.CriterionProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PercentageCrossedFilterTest {

    /**
     * A mutable provider, so a test can change a filter's input between evaluations.
     */
    private class Current<T>(var value: T) : CriterionProvider<T> {
        override fun provide(): T = value
    }

    private val a = Fence(name = "A", geometry = Circle(Point(-37.81, 144.96), 50.0))
    private val b = Fence(name = "B", geometry = Circle(Point(-37.82, 144.97), 50.0))
    private val hitFences = Current<Set<Fence>>(emptySet())
    private val now = Current(Date(0))
    /**
     * Milliseconds; crossAt turns seconds after this into dates, so 59 gives start + 59_000.
     */
    private val start = 1_700_000_000_000L

    // Both fences must be crossed within 60 seconds.
    private val filter = PercentageCrossedFilter(100.0, 60, listOf(FenceFilter(a, "A"), FenceFilter(b, "B"))).apply {
        setCriterionProvider(CriterionKeys.Time.name, now)
        filters.forEach { (it as FenceFilter).setCriterionProvider(CriterionKeys.Fences.name, hitFences) }
    }

    private fun crossAt(secondsAfterStart: Long, vararg fences: Fence): Boolean {
        hitFences.value = fences.toSet()
        now.value = Date(start + secondsAfterStart * 1000)
        return filter.evaluate(null)
    }

    @Test
    fun passesOnceEveryFilterTriggeredWithinTheWindowThenStartsOver() {
        // A at 0 s and B at 59 s fall inside 60 s, so the filter passes.
        assertFalse(crossAt(0, a))
        assertTrue(crossAt(59, b))
        // Passing clears the recorded triggers; otherwise A at 70 s would pair with B at 59 s and
        // pass.
        assertFalse(crossAt(70, a))
    }

    @Test
    fun triggersOlderThanTheWindowDoNotCount() {
        assertFalse(crossAt(0, a))
        // B at 60 s is exactly 60 s after A and does not count together with it.
        assertFalse(crossAt(60, b))
        // A at 90 s is 30 s after B at 60 s, so the filter passes.
        assertTrue(crossAt(90, a))
    }

    /** The rule engine's stop deletes the stored trigger times of every filter. */
    @Test
    fun deletedTriggerTimesAreForgotten() {
        val storage = CountableFilterPrefs(RuntimeEnvironment.getApplication())
        // Values are stored per filter id and key; after the delete, only the later key remains.
        storage.putLong(filter.id, "a", start)
        storage.deleteAllPrefFiles()
        storage.putLong(filter.id, "b", start + 1000)
        assertEquals(mapOf("b" to start + 1000), storage.getAll(filter.id))
    }
}
