package au.com.melmeren.model.geo

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.process.geo.json.GeoJsonType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Data class representing a Polygon Geometry, defined by an ordered series of vertex [Point]s.
 *
 * @param vertices Ordered list of the Polygon vertices. Defaults to an empty list.
 * @param latLongPairs [DoubleArray] of sequential latitude and longitude values. For internal
 * use only.
 *
 * @see Point
 */
@JsonClass(generateAdapter = true)
data class Polygon @JvmOverloads constructor(override var vertices: MutableList<Point> = mutableListOf(),
                   @Json(ignore = true) var latLongPairs: DoubleArray = doubleArrayOf())
    : Polygonal(vertices, latLongPairs), Serializable, Parcelable {

  override fun getGeometryType(): String = GeometryType.POLYGON.typeName
  override fun getGeoJSONType(): GeoJsonType = GeoJsonType.Polygon

  override fun describeContents() = 0

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false
    // super compares vertices via DeepEquals. Here the pair array is also compared by content,
    // because arrays otherwise compare by identity.
    if (!super.equals(other)) return false

    other as Polygon

    if (vertices != other.vertices) return false
    if (!latLongPairs.contentEquals(other.latLongPairs)) return false

    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + vertices.hashCode()
    result = 31 * result + latLongPairs.contentHashCode()
    return result
  }

  override fun toString(): String = "Polygon{vertices=$vertices}"

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<Polygon> = Creator()
  }

  class Creator : Parcelable.Creator<Polygon> {

    /**
     * Slots start as null and are filled by the caller.
     */
    override fun newArray(size: Int) = Array<Polygon?>(size) { _ -> null }

    /**
     * Reads in exactly the order writeToParcel writes: vertex count, each Point, then the pair
     * array.
     */
    override fun createFromParcel(parcel: Parcel): Polygon {
      val size = parcel.readInt()
      val vertices = ArrayList<Point>(size).also {
        (0 until size).forEach { _ ->
          it.add(Point.CREATOR.createFromParcel(parcel))
        }
      }

      // The vertices written already hold those built from the pairs, so the pairs are set back
      // after construction rather than passed in, which would add their vertices a second time.
      val latLongPairs = parcel.createDoubleArray() ?: doubleArrayOf()
      return Polygon(vertices).apply { this.latLongPairs = latLongPairs }
    }
  }

  /**
   * Any change to this order must be mirrored in Creator.createFromParcel.
   */
  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeInt(vertices.size)
    vertices.forEach { it.writeToParcel(out, flags) }
    out.writeDoubleArray(latLongPairs)
  }
}
