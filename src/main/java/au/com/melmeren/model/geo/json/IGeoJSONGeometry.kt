/*
 * Contract for a geometry exchanged as GeoJSON: getters report its type and, through an adapter,
 * its coordinates and metadata, while setters restore both.
 */
package au.com.melmeren.model.geo.json

import au.com.melmeren.process.geo.json.GeoJsonAdapter
import au.com.melmeren.process.geo.json.GeoJsonType

interface IGeoJSONGeometry {
    fun getGeoJSONType(): GeoJsonType
    fun getGeoJSONMetadata(adapter: GeoJsonAdapter): Map<String, String>?
    fun getGeoJSONCoordinates(adapter: GeoJsonAdapter): List<Any>
    fun setGeoJSONCoordinates(coordinates:List<Any>)
    fun setGeoJSONMetadata(metadata:Map<String, Any>)
}
