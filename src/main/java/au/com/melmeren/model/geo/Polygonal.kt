package au.com.melmeren.model.geo

import au.com.melmeren.lang.DeepEquals
import au.com.melmeren.lang.Ref
import au.com.melmeren.model.geo.json.IGeoJSONGeometry
import au.com.melmeren.process.geo.json.GeoJsonAdapter
import au.com.melmeren.process.geo.json.GeoJsonType
import com.squareup.moshi.Json

/**
 * Base Class for Geometries that are defined by a series of Points.
 * @property vertices List of [Point]s that make up the Polygonal shape.
 * @property verticesSize Size of the vertices list, or the cached vertex count while the list is empty.
 */
abstract class Polygonal(vertices: MutableList<Point>?, latLongPairs: DoubleArray)
  : Geometry, IPolygonal, IGeoJSONGeometry {

  override var vertices = mutableListOf<Point>()

  @Json(ignore = true)
  final override var verticesSize = 0
    get() = if (vertices.size > 0) {
      vertices.size
    } else field

  @Json(ignore = true)
  var boundingBox: BoundingBox? = null

  init {
    // A null argument keeps the fresh empty list. A given list is adopted even when empty, so
    // vertices from pairs land in the list a subclass keeps as its own property.
    vertices?.let { this.vertices = it }

    if (latLongPairs.isNotEmpty()) {

      // Values come as latitude then longitude, so an odd count cannot be split into pairs. For
      // example, five values throw.
      if ((latLongPairs.size and 0x1) != 0) {
        throw RuntimeException("Must be an even number of double values")
      }
      var index = 0
      while (index < latLongPairs.size) {
        val lat = latLongPairs[index]
        val lon = latLongPairs[index + 1]
        addVertex(Point(lat, lon))
        index += 2
      }

      // For example, six values give a count of three.
      verticesSize = latLongPairs.size / 2
    }
  }

  private fun addVertex(vertex: Point) {
    // May still be unset while a subclass is being constructed
    if (vertices == null) {
      vertices = ArrayList()
    }
    vertices.add(vertex)
  }

  override fun enumerateVertices(handler: IPolygonal.IVertexHandler) {
    // The handler sets this Ref to true to stop enumeration before the remaining vertices.
    val stop = Ref(false)
    for (vertex in vertices) {
      handler.handleVertex(vertex, stop)
      if (stop.get()) {
        break
      }
    }
  }

  /**
   * Sets the cached [BoundingBox]
   */
  fun setCachedBoundingBox(boundingBox: BoundingBox?) {
    this.boundingBox = boundingBox
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Any Polygonal with deep-equal vertices matches here. Polygon adds its own class and array
    // checks.
    if (other !is Polygonal) return false

    return DeepEquals.listsEqual(vertices, other.vertices)
  }

  override fun hashCode(): Int {
    return vertices.hashCode()
  }

  abstract override fun getGeometryType(): String

  open fun isValid(reason: Ref<String>): Boolean {
    return true
  }

  abstract override fun getGeoJSONType(): GeoJsonType

  override fun setGeoJSONCoordinates(coordinates: List<Any>) {
    // Only the first ring of the GeoJSON coordinates is read.
    vertices = GeoJsonAdapter.pointListConverter.convert(
        coordinates[0] as List<List<Double>>) as MutableList<Point>
  }

  override fun setGeoJSONMetadata(metaData: Map<String, Any>) {}

  override fun getGeoJSONCoordinates(geoJSONAdapter: GeoJsonAdapter): List<Any> {
    // GeoJSON rings are written closed, repeating the first vertex at the end. For example,
    // vertices A, B, C are written as A, B, C, A; a polygon without vertices writes an empty ring.
    val polygonOutline = ArrayList(vertices)
    if (vertices.isNotEmpty()) polygonOutline.add(vertices[0])
    return listOf(geoJSONAdapter.pointListConverter.convert(polygonOutline))
  }

  override fun getGeoJSONMetadata(geoJSONAdapter: GeoJsonAdapter): Map<String, String> {
    return emptyMap()
  }
}
