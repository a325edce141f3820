/*
 * Mutable latitude/longitude value in degrees, used as a Geometry and a GeoJSON geometry and
 * passed through Android Parcels. Equality and hashing treat NaN as equal to itself and 0.0 as
 * distinct from -0.0. The distance and offset helpers work on a spherical earth of radius 6371000
 * m. GeoJSON coordinates are exposed as [longitude, latitude]. The Parcel form is latitude then
 * longitude, and both Creator and the Parcel constructor read in that order.
 */
package au.com.melmeren.model.geo

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.model.geo.json.IGeoJSONGeometry
import au.com.melmeren.process.geo.json.GeoJsonAdapter
import au.com.melmeren.process.geo.json.GeoJsonType
import com.squareup.moshi.JsonClass
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@JsonClass(generateAdapter = true)
data class Point @JvmOverloads constructor(var latitude:Double = 0.0,var longitude:Double = 0.0): Geometry, Cloneable, IGeoJSONGeometry,
    Parcelable {

    public override fun clone(): Any {
        return Point(latitude, longitude)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Point) return false

        // Using compareTo instead of == makes NaN equal NaN and 0.0 differ from -0.0, which
        // matches hashCode's use of toBits.
        if(other.latitude.compareTo(latitude) != 0)
            return false

        if(other.longitude.compareTo(longitude) != 0)
            return false

        return true
    }

    /**
     * Haversine great-circle distance in meters; two points one degree of latitude apart give
     * about 111195.
     */
    fun getDistanceTo(to: Point): Double {
        val lat1 = latitude
        val lon1 = longitude
        val lat2 = to.latitude
        val lon2 = to.longitude
        val R = 6371000.0

        val dLat = Math.toRadians(lat1 - lat2)
        val dLon = Math.toRadians(lon1 - lon2)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * asin(sqrt(a))

        return R * c
    }

    override fun getGeoJSONType(): GeoJsonType = GeoJsonType.Point

    override fun getGeoJSONMetadata(geoJSONAdapter: GeoJsonAdapter): Map<String, String> = mapOf()

    override fun setGeoJSONMetadata(metaData: Map<String, Any>) { }

    override fun getGeometryType(): String = GeometryType.POINT.typeName

    /**
     * Takes this point object and adds an offset by using the start point as the origin.
     *
     * @param offsetX    Offset in meters in the East axis of the globe
     * @param offsetY   Offset in meters in the north axis of the globe
     *
     * @return Point with a meter offset from the starting point
     */
    fun getPointAtMetersOffset(offsetX: Float, offsetY: Float): Point {
        // Uses a flat approximation in which meters become radians of arc. The east offset is
        // scaled by 1/cos(latitude), so it grows without bound near the poles. At the equator, an
        // offsetY of 111195 adds about one degree of latitude. The resulting longitude is not
        // wrapped.
        val R = 6371000.0 // meters
        val latitudeRadians = latitude * PI / 180

        val dEast = offsetX / (R * Math.cos(latitudeRadians))
        val dNorth = offsetY / R

        val latitude2 = this.latitude + Math.toDegrees(dNorth)
        val longitude2 = this.longitude + Math.toDegrees(dEast)

        return Point(latitude2, longitude2)
    }

    /**
     * Combines the same bit patterns that equals compares, so equal points hash equally.
     */
    override fun hashCode(): Int {
        val longitudeBits: Long = longitude.toBits()
        val latitudeBits: Long = latitude.toBits()
        return (longitudeBits xor (longitudeBits ushr 32)).toInt() * 31 +
                (latitudeBits xor (latitudeBits ushr 32)).toInt()
    }

    override fun getGeoJSONCoordinates(geoJSONAdapter: GeoJsonAdapter): List<Any> = geoJsonCoordinates.asList()

    override fun setGeoJSONCoordinates(coordinates: List<Any>) {
        // GeoJSON order puts longitude first; each element must be a Double or the cast throws.
        longitude = coordinates[0] as Double
        latitude = coordinates[1] as Double
    }

    // Stores the longitude reduced modulo 360, leaving exactly 360 as it is
    fun setNormalizedLongitude(longitude: Double) {
        this.longitude = if (longitude != 360.0) longitude % 360.0 else 360.0
    }

    override fun toString(): String = "$latitude,$longitude"

    /**
     * Builds a new [longitude, latitude] array on each access, so changes to the array do not
     * reach the point.
     */
    val geoJsonCoordinates: DoubleArray
        get() {
            val geoJSONCoordinates = DoubleArray(2)
            geoJSONCoordinates[0] = longitude
            geoJSONCoordinates[1] = latitude

            return geoJSONCoordinates
        }

    override fun describeContents(): Int = 0

    //parcelable functions
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Latitude goes first; Creator and the Parcel constructor must read in this order.
        out.writeDouble(latitude)
        out.writeDouble(longitude)
    }
    class Creator : Parcelable.Creator<Point> {
        override fun createFromParcel(parcel: Parcel) :Point {
            // Arguments are evaluated left to right, so the first double read becomes the
            // latitude.
            return Point(parcel.readDouble(), parcel.readDouble())
        }

        override fun newArray(size: Int) = arrayOfNulls<Point>(size)
    }

    constructor(parcel: Parcel) : this() {
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Point> = Creator()
    }
}
