/*
 * Round-trips a BoundingBox and a Polygon through GeoJSON coordinate lists, and a Polygon through
 * a Parcel.
 */
package au.com.melmeren.process.geo

import android.os.Parcel
import au.com.melmeren.model.geo.BoundingBox
import au.com.melmeren.model.geo.Polygon
import au.com.melmeren.process.geo.json.GeoJsonAdapter
import au.com.melmeren.process.geo.json.GeoJsonType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoJsonTest {

    @Test
    fun shapesWriteAndReadGeoJsonRings() {
        val box = BoundingBox(north = -37.80, east = 144.97, south = -37.82, west = 144.95)
        val ring = box.getGeoJSONCoordinates(GeoJsonAdapter)
        // Each position is [longitude, latitude]. The box's ring runs west-north, east-north,
        // east-south, west-south and is the first ring, ring[0].
        assertEquals(listOf(listOf(144.95, -37.80), listOf(144.97, -37.80), listOf(144.97, -37.82), listOf(144.95, -37.82)), ring[0])
        val readBack = BoundingBox()
        readBack.setGeoJSONCoordinates(ring)
        assertEquals(box, readBack)

        // The flat array alternates latitude and longitude, so six numbers give three vertices.
        val polygon = Polygon(latLongPairs = doubleArrayOf(-37.80, 144.95, -37.80, 144.97, -37.82, 144.96))
        assertEquals(3, polygon.vertices.size)
        assertEquals(GeoJsonType.Polygon, polygon.getGeoJSONType())
        val copy = Polygon()
        copy.setGeoJSONCoordinates(polygon.getGeoJSONCoordinates(GeoJsonAdapter))
        // The read-back ring ends with a copy of the first vertex, closing it: three vertices come
        // back as four.
        assertEquals(polygon.vertices + polygon.vertices[0], copy.vertices)

        val parcel = Parcel.obtain()
        polygon.writeToParcel(parcel, 0)
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0)
        assertEquals(polygon, Polygon.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }
}
