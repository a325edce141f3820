package au.com.melmeren.process.geo.metrics

import au.com.melmeren.model.geo.BoundingBox
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.LineString
import au.com.melmeren.model.geo.Point
import au.com.melmeren.model.geo.Polygon
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Distances and intersection tests between geometries, in metres.
 *
 * Every shape is reduced to a core (one point, a line or a filled ring) plus a radius: a Circle is
 * its centre with its radius, so its distance is measured from its edge. Cores are compared on a
 * local equirectangular projection, which is accurate for the short distances between a fix and
 * nearby fences; two single points use the haversine distance of [Point.getDistanceTo].
 */
open class GeoMetrics {

    /**
     * Metres between the two shapes, 0 when they intersect or one contains the other.
     */
    open fun distance(a: Geometry, b: Geometry): Double {
        val shapeA = shapeOf(a)
        val shapeB = shapeOf(b)
        // Example: circles of radius 50 and 30 with centres 100 m apart give 100 − 50 − 30 = 20.
        // With centres 60 m apart, the result is max(0, −20) = 0.
        return maxOf(0.0, coreDistance(shapeA, shapeB) - shapeA.radius - shapeB.radius)
    }

    /**
     * Zero distance means intersecting; the slack absorbs rounding.
     */
    open fun intersects(a: Geometry, b: Geometry): Boolean = distance(a, b) <= TOUCH_METRES

    /**
     * @param vertices the core; one vertex for a Point or Circle
     * @param closed true when the vertices outline a filled area (Polygon, BoundingBox)
     */
    private class Shape(val vertices: List<Point>, val closed: Boolean, val radius: Double = 0.0)

    private class XY(val x: Double, val y: Double)

    private fun shapeOf(geometry: Geometry): Shape = when (geometry) {
        is Point -> Shape(listOf(geometry), false)
        is Circle -> Shape(listOf(geometry.center), false, geometry.radius)
        is BoundingBox -> Shape(geometry.vertices, true)
        is Polygon -> Shape(geometry.vertices, true)
        is LineString -> Shape(geometry.vertices, false)
        else -> throw IllegalArgumentException("Unsupported geometry: ${geometry.getGeometryType()}")
    }

    private fun coreDistance(a: Shape, b: Shape): Double {
        // An empty core gives infinity, so it never intersects anything.
        if (a.vertices.isEmpty() || b.vertices.isEmpty()) return Double.POSITIVE_INFINITY
        val originA = a.vertices[0]
        val originB = b.vertices[0]
        // Two single points skip the projection and use the haversine distance.
        if (a.vertices.size == 1 && b.vertices.size == 1) return originA.getDistanceTo(originB)

        // Both shapes share one projection centred on the mean latitude and on A's first
        // longitude.
        val latitude0 = (originA.latitude + originB.latitude) / 2
        val pointsA = a.vertices.map { project(it, latitude0, originA.longitude) }
        val pointsB = b.vertices.map { project(it, latitude0, originA.longitude) }
        // One vertex inside the other area is enough: the shapes then share that point.
        if (a.closed && pointsB.any { insideRing(it, pointsA) }) return 0.0
        // Only vertices are tested. Edges crossing without a vertex inside are caught by the
        // segment pass below.
        if (b.closed && pointsA.any { insideRing(it, pointsB) }) return 0.0

        // Otherwise the distance is the least distance over every pair of segments.
        var min = Double.POSITIVE_INFINITY
        for (segmentA in segments(pointsA, a.closed)) {
            for (segmentB in segments(pointsB, b.closed)) {
                min = minOf(min, segmentDistance(segmentA, segmentB))
            }
        }
        return min
    }

    /**
     * Metres east and north of (latitude0, longitude0).
     */
    private fun project(point: Point, latitude0: Double, longitude0: Double): XY {
        // Wraps the longitude difference into [−180, 180]. Example: 179.9 and −179.9 give −359.8,
        // then +360 = 0.2° instead of 359.8°.
        var dLon = (point.longitude - longitude0) % 360.0
        if (dLon > 180.0) dLon -= 360.0 else if (dLon < -180.0) dLon += 360.0
        // One degree of latitude is 6371000 × π/180 ≈ 111195 m. East-west degrees shrink by the
        // cosine of the latitude.
        return XY(
            EARTH_RADIUS * Math.toRadians(dLon) * cos(Math.toRadians(latitude0)),
            EARTH_RADIUS * Math.toRadians(point.latitude - latitude0)
        )
    }

    /**
     * Consecutive vertex pairs, plus the closing edge for a ring; a single vertex gives one
     * zero-length segment.
     */
    private fun segments(points: List<XY>, closed: Boolean): List<Pair<XY, XY>> {
        // A single vertex becomes a zero-length segment, so point-to-shape distances fall out of
        // the same code.
        if (points.size == 1) return listOf(Pair(points[0], points[0]))
        val segments = points.zipWithNext().toMutableList()
        if (closed) segments.add(Pair(points.last(), points[0]))
        return segments
    }

    /**
     * Ray casting: counts the edges crossed by a ray running east from the point.
     */
    private fun insideRing(p: XY, ring: List<XY>): Boolean {
        var inside = false
        var j = ring.size - 1
        for (i in ring.indices) {
            val a = ring[i]
            val b = ring[j]
            // The division only runs when the edge's ends lie on opposite sides of p.y, so a
            // horizontal edge never divides by zero.
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    private fun segmentDistance(s: Pair<XY, XY>, t: Pair<XY, XY>): Double {
        // A proper crossing is zero at once. Otherwise the nearest end-to-segment distance is the
        // answer.
        if (segmentsCross(s.first, s.second, t.first, t.second)) return 0.0
        // Touching and collinear overlaps come out here as a zero point-segment distance.
        return minOf(
            minOf(pointSegmentDistance(s.first, t), pointSegmentDistance(s.second, t)),
            minOf(pointSegmentDistance(t.first, s), pointSegmentDistance(t.second, s))
        )
    }

    /**
     * True when each segment has its ends strictly on opposite sides of the other.
     */
    private fun segmentsCross(a: XY, b: XY, c: XY, d: XY): Boolean {
        val c1 = cross(c, d, a)
        val c2 = cross(c, d, b)
        val c3 = cross(a, b, c)
        val c4 = cross(a, b, d)
        // Strict signs: a zero, from touching or collinear segments, is not a crossing here.
        return ((c1 > 0 && c2 < 0) || (c1 < 0 && c2 > 0)) && ((c3 > 0 && c4 < 0) || (c3 < 0 && c4 > 0))
    }

    /**
     * Sign tells which side of the line o→a the point b lies on.
     */
    private fun cross(o: XY, a: XY, b: XY): Double = (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

    private fun pointSegmentDistance(p: XY, segment: Pair<XY, XY>): Double {
        val (a, b) = segment
        val dx = b.x - a.x
        val dy = b.y - a.y
        // A zero length means a degenerate segment; t = 0 then measures to its single point.
        val lengthSquared = dx * dx + dy * dy
        // Position of the closest point along the segment, clamped to its ends.
        val t = if (lengthSquared == 0.0) 0.0
                else (((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared).coerceIn(0.0, 1.0)
        // Example: segment (0,0)–(10,0) with p = (15,3) gives t = 150/100 = 1.5, clamped to 1. The
        // distance is hypot(5, 3) ≈ 5.83.
        return hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy))
    }

    private companion object {
        /** Same sphere as [Point.getDistanceTo]. */
        const val EARTH_RADIUS = 6371000.0

        /** Rounding slack so shapes that only touch still intersect. */
        const val TOUCH_METRES = 1e-6
    }
}
