/*
 * Geometry kinds with the type name string that geometries report.
 */
package au.com.melmeren.model.geo

enum class GeometryType(val typeName: String) {

    CIRCLE("circle"),
    LINE_STRING("lineString"),
    POINT("Point"),
    POLYGON("polygon"),
    BOUNDING_BOX("boundingBox")

}
