package au.com.melmeren.process.geo.collection

import au.com.melmeren.model.geo.Geometry

/**
 * Told about each geometry a [GeometryCollection] query hits.
 */
interface GeometryHitListener {
    /**
     * @return false to leave this geometry out of the query result
     */
    fun onGeometryHit(geometry: Geometry): Boolean
}
