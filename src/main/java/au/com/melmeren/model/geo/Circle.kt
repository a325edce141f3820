/*
 * Models a circle as a center Point and a radius in meters, and serialises it for Moshi, GeoJSON
 * and Android parcels. For GeoJSON it is written as a Polygon whose single ring is sixteen
 * perimeter points computed by destinationPoint, plus the first point again. Reading GeoJSON
 * restores the circle from metadata rather than from coordinates. equals and hashCode both use
 * only center and radius.
 */
package au.com.melmeren.model.geo

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.model.geo.json.IGeoJSONGeometry
import au.com.melmeren.process.geo.json.GeoJsonAdapter
import au.com.melmeren.process.geo.json.GeoJsonType
import com.squareup.moshi.JsonClass
import java.io.Serializable
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Defines a circle with a center (Point) and radius.
 *
 *
 */
@JsonClass(generateAdapter = true)
data class Circle @JvmOverloads constructor(
    /**
     * Gets or sets the center of the Circle.
     */

    var center: Point = Point(0.0, 0.0),

    /**
     * Gets or sets the radius in meters.
     */
    var radius: Double = 0.0
) : Geometry, IGeoJSONGeometry, Serializable, Parcelable {

    constructor(
        latitude: Double,
        longitude: Double,
        radius: Double
    ) : this(
        Point(
            latitude, longitude
        ), radius
    )

    override fun getGeometryType(): String {
        return GeometryType.CIRCLE.typeName
    }

    /**
     * Projects a point along a great circle on a spherical Earth, with bearing in radians
     * clockwise from north and distance in meters. For example, 1000 m due north is 1000/6371000 ≈
     * 0.000157 rad, which adds about 0.009 degrees of latitude.
     */
    private fun destinationPoint(center: Point, bearing: Double, distance: Double): Point {
        val earthRadius = 6371000.0 // Earth's radius in meters
        val lat1 = Math.toRadians(center.latitude)
        val lon1 = Math.toRadians(center.longitude)

        val angularDistance = distance / earthRadius

        val lat2 = asin(sin(lat1) * cos(angularDistance) + cos(lat1) * sin(angularDistance) * cos(bearing))
        val lon2 = lon1 + atan2(sin(bearing) * sin(angularDistance) * cos(lat1), cos(angularDistance) - sin(lat1) * sin(lat2))

        return Point(Math.toDegrees(lat2), Math.toDegrees(lon2))
    }


    override fun getGeoJSONType(): GeoJsonType {
        return GeoJsonType.Polygon
    }

    override fun getGeoJSONCoordinates(geoJSONAdapter: GeoJsonAdapter): List<Any> {
        val points : MutableList<Point> = mutableListOf()
        var firstPoint : Point? = null
        // Steps of PI/8 give bearings of 0, 22.5, 45 … 337.5 degrees, starting due north.
        for(i in 0..15){
            val pointOnPerimeter = destinationPoint(center, i *(PI / 8), radius)
            points.add(pointOnPerimeter)
            if(i == 0) firstPoint = pointOnPerimeter
        }
        // Repeating the first point closes the ring, because a GeoJSON polygon ring must end where
        // it starts.
        if(firstPoint != null) points.add(firstPoint)
        return listOf(points.map{ p -> p.getGeoJSONCoordinates(geoJSONAdapter)})
    }

    override fun getGeoJSONMetadata(geoJSONAdapter: GeoJsonAdapter): Map<String, String> {
        return mapOf()
    }

    override fun setGeoJSONCoordinates(coordinates: List<Any>) {
    }

    override fun setGeoJSONMetadata(metaData: Map<String, Any>) {
        // A missing center falls back to Point(0.0, 0.0), and either way the value is wrapped in a
        // one-element list before it goes to the point codec.
        center = GeoJsonAdapter.pointCodec.decode(listOf(metaData["center"] ?: Point(0.0, 0.0)))
        // The radius must be present and numeric, otherwise the cast throws.
        radius = (metaData["radius"] as Number).toDouble()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Circle) return false
        if (center != other.center) return false
        return radius == other.radius
    }

    override fun hashCode(): Int {
        var result = radius.hashCode()
        result = 31 * result + center.hashCode()
        return result
    }

    override fun toString(): String {
        return "Circle{" +
            "radius=" + radius +
            ", center=" + center +
            '}'
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes center and then radius, and CREATOR reads them back in the same order, so both must
     * change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        center.writeToParcel(dest, flags)
        dest.writeDouble(radius)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Circle> = object : Parcelable.Creator<Circle> {

            override fun createFromParcel(source: Parcel): Circle {
                return Circle(
                    Point.CREATOR.createFromParcel(source),
                    source.readDouble()
                )
            }

            override fun newArray(size: Int): Array<Circle?> {
                return arrayOfNulls(size)
            }
        }
    }
}
