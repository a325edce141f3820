package au.com.melmeren.model.geo

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.lang.Ref
import au.com.melmeren.model.geo.json.IGeoJSONGeometry
import au.com.melmeren.process.geo.json.GeoJsonAdapter
import au.com.melmeren.process.geo.json.GeoJsonType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A rectangular area on a map, oriented with the cardinal directions.
 *
 *A bounding box is specified by the coordinates of its northeast (upper right) and southwest (lower left) corners.
 *
 *Represents a rectangular area, sometimes named as a “bounding box”.
 *
 */
@JsonClass(generateAdapter = true)
data class BoundingBox(
    /**
     * Gets or sets the upper right point.
     */
    var northEast: Point?,

    /**
     * Gets or sets the lower left point.
     */
    var southWest: Point?
) : Geometry, Cloneable, IGeoJSONGeometry, Parcelable {

    /**
     * All four sides default to 0.0, so the no-argument form is a zero-size box at latitude 0,
     * longitude 0.
     */
    @JvmOverloads
    constructor(
      north: Double = 0.0,
      east: Double = 0.0,
      south: Double = 0.0,
      west: Double = 0.0
    ) : this(
        Point(north, east),
        Point(south, west)
    )

    /**
     * Gets a new point representing the north-west point (top left point from the outside edge of the bounding box).
     */
    val northWest: Point
        get() = Point(northEast!!.latitude, southWest!!.longitude)

    /**
     * Gets a new point representing the south-east point (bottom right point from the outside edge of the bounding box).
     */
    val southEast: Point
        get() = Point(southWest!!.latitude, northEast!!.longitude)

    /**
     * Enumerates the 4 points (vertices) that are the corners of the BoundingBox.
     */
    fun enumerateVertices(handler: IPolygonal.IVertexHandler) {
        // The handler sets this flag to stop early; the loop checks it after each vertex, so the
        // current vertex is always handled.
        val stopRef = Ref(false)

        for (vertex in vertices) {
            handler.handleVertex(vertex, stopRef)
            if (stopRef.get()) {
                break
            }
        }
    }

    /**
     * Gets the vertices in clockwise order. The first point will be north-west,
     * second will north-east etc.
     */
    val vertices: List<Point>
        get() = listOf(northWest, northEast!!, southEast, southWest!!)

    /**
     * Makes a copy of the BoundingBox.
     * The data is deep-copied, so that the result does not reference any of the original objects.
     */
    public override fun clone(): Any {
        // Both corners are cloned so edits to the copy's points never reach this box; throws if
        // either corner is null.
        return BoundingBox(northEast!!.clone() as Point, southWest!!.clone() as Point)
    }

    /**
     * Derived from the corners and ignored by Moshi, so only northEast and southWest appear in
     * JSON.
     */
    @Json(ignore = true)
    var east: Double
        get() = northEast!!.longitude
        set(value) {
            // Writes through to the shared northEast point, so any other holder of that Point sees
            // the change.
            northEast!!.longitude = value
        }

    @Json(ignore = true)
    var north: Double
        get() = northEast!!.latitude
        set(value) {
            northEast!!.latitude = value
        }

    @Json(ignore = true)
    var south: Double
        get() = southWest!!.latitude
        set(value) {
            southWest!!.latitude = value
        }

    @Json(ignore = true)
    var west: Double
        get() = southWest!!.longitude
        set(value) {
            southWest!!.longitude = value
        }

    override fun toString(): String {
        return "BoundingBox{" +
                "northEast=" + northEast +
                ", southWest=" + southWest +
                "}"
    }

    override fun getGeometryType(): String {
        return GeometryType.BOUNDING_BOX.typeName
    }

    override fun getGeoJSONType(): GeoJsonType {
        return GeoJsonType.Polygon
    }

    /**
     * Emits one ring of four corners in the order north-west, north-east, south-east, south-west,
     * with no closing point repeated.
     */
    override fun getGeoJSONCoordinates(geoJSONAdapter: GeoJsonAdapter): List<Any> {
        val points = mutableListOf<Point>()
        points.add(northWest)
        points.add(northEast!!)
        points.add(southEast)
        points.add(southWest!!)
        return listOf(points.map { p -> p.getGeoJSONCoordinates(geoJSONAdapter) })
    }

    override fun getGeoJSONMetadata(geoJSONAdapter: GeoJsonAdapter): Map<String, String> {
        return mapOf()
    }

    override fun setGeoJSONCoordinates(coordinates: List<Any>) {
        // Reads only ring positions 1 and 3, matching the north-east and south-west slots written
        // above; the other two corners are derived.
        val ring = coordinates[0] as List<Any?>
        northEast = GeoJsonAdapter.pointCodec.decode(ring[1] as List<Any?>)
        southWest = GeoJsonAdapter.pointCodec.decode(ring[3] as List<Any?>)
    }

    override fun setGeoJSONMetadata(metaData: Map<String, Any>) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Each corner is preceded by a 1 or 0 flag so a null corner survives the round trip;
        // createFromParcel must read in the same order.
        if(northEast == null){
            out.writeInt(0)
        }else{
            out.writeInt(1)
            northEast!!.writeToParcel(out, flags)
        }
        if(southWest == null){
            out.writeInt(0)
        }else{
            out.writeInt(1)
            southWest!!.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BoundingBox> = object : Parcelable.Creator<BoundingBox> {

            // Arguments are evaluated left to right, so the first flag and point read back as
            // northEast, the second as southWest.
            override fun createFromParcel(source: Parcel): BoundingBox {
                return BoundingBox(
                        if(source.readInt() == 0) null else Point.CREATOR.createFromParcel(source),
                        if(source.readInt() == 0) null else Point.CREATOR.createFromParcel(source)
                )
            }

            override fun newArray(size: Int): Array<BoundingBox?> {
                return arrayOfNulls(size)
            }
        }
    }
}
