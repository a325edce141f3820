/*
 * Serialises the geometry with the shared Moshi adapter and wraps it, with the zone's id and name,
 * in one JSON object; a null name is written empty.
 */
package au.com.melmeren.point.net.engine.util

import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.point.data.MoshiProvider

/** Writes a zone's geometry as JSON for the log. */
internal object GeometryJsonUtil {
    fun getGeoJson(geometry: Geometry, zoneId: String, zoneName: String?): String {
        val json = MoshiProvider.moshi.adapter(Geometry::class.java).toJson(geometry)
        return "{\"zoneId\":\"$zoneId\",\"zoneName\":\"${zoneName.orEmpty()}\",\"geometry\":$json}"
    }
}
