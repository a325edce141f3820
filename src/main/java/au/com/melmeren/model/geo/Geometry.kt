package au.com.melmeren.model.geo

import android.os.Parcelable

/**
 * A shape on the map: Point, Circle, BoundingBox, Polygon or LineString.
 */
interface Geometry : Parcelable {
    /**
     * Being Parcelable, any geometry can be put in an Intent or Bundle.
     */
    fun getGeometryType(): String
}
