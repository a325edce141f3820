/*
 * Checks GeoMetrics' intersection and distance results for circles, polygons, bounding boxes and
 * line strings. All shapes are laid out in metre offsets from a fixed origin, so the expected
 * values can be worked out by hand.
 */
package au.com.melmeren.process.geo

import au.com.melmeren.model.geo.BoundingBox
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.LineString
import au.com.melmeren.model.geo.Point
import au.com.melmeren.model.geo.Polygon
import au.com.melmeren.process.geo.metrics.GeoMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoMetricsTest {

    private val metrics = GeoMetrics()
    private val origin = Point(-37.8136, 144.9631)

    /** The point [east] and [north] metres from the origin. */
    private fun at(east: Int, north: Int): Point = origin.getPointAtMetersOffset(east.toFloat(), north.toFloat())

    /** A 100 m square centred on the origin. */
    private val square = Polygon(mutableListOf(at(-50, 50), at(50, 50), at(50, -50), at(-50, -50)))

    @Test
    fun pointInsideAndOutsideFences() {
        // All three fences reach 50 m from the origin. (10, -30) is about 31.6 m out, inside each;
        // (70, 0) lies outside each. The box is given northeast corner first.
        val fences = listOf(Circle(origin, 50.0), square, BoundingBox(at(50, 50), at(-50, -50)))
        for (fence in fences) {
            assertTrue(fence.toString(), metrics.intersects(at(10, -30), fence))
            assertFalse(fence.toString(), metrics.intersects(at(70, 0), fence))
        }
    }

    @Test
    fun pathSegmentCrossesLineStringFence() {
        val fence = LineString(mutableListOf(at(0, -50), at(0, 50)))
        // The first segment crosses x = 0 at y = 0, within the fence's span of -50 to 50. The
        // second stops at x = -5 and never reaches it.
        assertTrue(metrics.intersects(LineString(mutableListOf(at(-20, 5), at(20, -5))), fence))
        assertFalse(metrics.intersects(LineString(mutableListOf(at(-20, 5), at(-5, -5))), fence))
    }

    @Test
    fun accuracyCircleDistanceIsMeasuredFromItsEdge() {
        val fix = Circle(at(200, 0), 30.0)
        // Distance is measured from edge to edge: 200 m centre gap minus radii 30 and 50 leaves
        // 120. Against the square, 200 - 30 - 50 (its east edge) also gives 120.
        assertEquals(120.0, metrics.distance(fix, Circle(origin, 50.0)), 0.5)
        assertEquals(120.0, metrics.distance(fix, square), 0.5)
        // A circle at 70 m with radius 30 reaches 40 m, past the square's edge at 50, so the
        // distance is zero.
        assertEquals(0.0, metrics.distance(Circle(at(70, 0), 30.0), square), 0.0)
    }
}
