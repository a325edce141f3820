/*
 * Checks that GeometryCollection.query returns the very instance that was added, and that a hit
 * listener returning false hides the hit.
 */
package au.com.melmeren.process.geo

import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.Point
import au.com.melmeren.process.geo.collection.GeometryCollection
import au.com.melmeren.process.geo.collection.GeometryHitListener
import au.com.melmeren.process.geo.metrics.GeoMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class GeometryCollectionTest {

    @Test
    fun queryReturnsAddedInstanceUnlessListenerVetoes() {
        val fence = Circle(Point(-37.8136, 144.9631), 50.0)
        val collection = GeometryCollection<Geometry>(GeoMetrics())
        collection.add(fence)
        // The listener reads accept on every call, so flipping it later changes the result without
        // re-registering.
        var accept = true
        collection.addListener(object : GeometryHitListener {
            override fun onGeometryHit(geometry: Geometry): Boolean = accept
        })

        // 0.0001 degrees of longitude at this latitude is about 9 m, well inside the 50 m circle.
        val hits = collection.query(Point(-37.8136, 144.9632))
        assertEquals(1, hits.size)
        assertSame(fence, hits.first())

        accept = false
        assertTrue(collection.query(Point(-37.8136, 144.9632)).isEmpty())
    }
}
