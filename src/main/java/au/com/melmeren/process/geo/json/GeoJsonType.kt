package au.com.melmeren.process.geo.json

/** GeoJSON geometry types, spelled as the "type" member spells them. */
enum class GeoJsonType {
    /**
     * The constant names are the type strings themselves, so renaming one changes the spelling.
     */
    Point, MultiPoint, LineString, MultiLineString, Polygon, MultiPolygon, GeometryCollection
}
