/*
 * Models an ordered, non-empty run of Points on top of Polygonal, with GeoJSON conversion and
 * Android Parcel support. Construction rejects an empty list and fixes start, end and verticesSize
 * from the list it is given. GeoJSON coordinates go out as one [longitude, latitude] list per
 * vertex and come back through the point factory. Parcel data is a vertex count followed by each
 * Point, which Creator reads back in the same order.
 */
package au.com.melmeren.model.geo

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.process.geo.json.GeoJsonAdapter
import au.com.melmeren.process.geo.json.GeoJsonType
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LineString constructor(override var vertices: MutableList<Point>) : Polygonal(vertices, doubleArrayOf()), Parcelable {

    val start: Point
    val end: Point

    /**
     * Throws IllegalArgumentException on an empty list, so every instance, whether built from a
     * Parcel or from JSON, has a first and a last vertex.
     */
    init {
        if (vertices.isEmpty()){
            throw IllegalArgumentException("Linestring can't have 0 vertices")
        }
        verticesSize = vertices.size
        start = vertices[0]
        end = vertices[verticesSize - 1]
    }

    override fun getGeometryType(): String {
        return GeometryType.LINE_STRING.typeName
    }

    override fun getGeoJSONType(): GeoJsonType {
        return GeoJsonType.LineString
    }

    override fun getGeoJSONCoordinates(geoJSONAdapter: GeoJsonAdapter): List<Any> {

        val coordinates = ArrayList<List<Double>>()
        for (point in vertices) {
            coordinates.add(point.geoJsonCoordinates.asList())
        }

        return coordinates
    }

    override fun setGeoJSONCoordinates(coordinates: List<Any>) {

        val vertices = ArrayList<Point>()

        for (coords in coordinates) {
            // Each entry must hold exactly two items; otherwise IllegalArgumentException is
            // thrown.
            require((coords as List<Double>).size == 2) { "coordinates must contain exactly 2 items" }
            vertices.add(GeoJsonAdapter.pointFactory.createPoint(coords))
        }

        this.vertices = vertices
    }

    override fun toString(): String {
        return "LineString{vertices=$vertices}"
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The count is written first so that readVertices knows how many Points follow.
        out.writeInt(vertices.size)
        for (vertex in vertices) {
            vertex.writeToParcel(out, flags)
        }
    }

    class Creator : Parcelable.Creator<LineString> {
        override fun createFromParcel(`in`: Parcel): LineString {
            // A zero count yields an empty list, which the constructor rejects.
            return LineString(readVertices(`in`))
        }

        override fun newArray(size: Int) = arrayOfNulls<LineString>(size)

        private fun readVertices(`in`: Parcel): MutableList<Point> {

            val size = `in`.readInt()
            val vertices = ArrayList<Point>(size)

            for (i in 0 until size) {
                vertices.add(Point.CREATOR.createFromParcel(`in`))
            }

            return vertices
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LineString> = Creator()
    }
}
