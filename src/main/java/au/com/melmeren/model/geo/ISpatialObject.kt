/*
 * Contract for objects carrying an optional geometry and an object type string.
 */
package au.com.melmeren.model.geo

interface ISpatialObject {
    val geometry: Geometry?
    val objectType: String
}
