/*
 * Reads and writes a Polygon as a JSON object whose only key, vertices, holds a list of Points
 * read through Moshi's adapter for that list type. latLongPairs is neither read nor written. When
 * vertices appears, the constructor is called directly; otherwise a cached, reflectively found
 * defaults constructor builds a Polygon with its default empty list and array.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PolygonJsonAdapter(moshi: Moshi) : JsonAdapter<Polygon>() {

  private val options: JsonReader.Options = JsonReader.Options.of("vertices")

  private val verticesAdapter: JsonAdapter<MutableList<Point>> = moshi.adapter(
      Types.newParameterizedType(MutableList::class.java, Point::class.java), emptySet(),
      "vertices")

  @Volatile
  private var constructorRef: Constructor<Polygon>? = null

  override fun toString(): String = StringBuilder(29)
      .append("GeneratedJsonAdapter(").append("Polygon").append(')')
      .toString()

  override fun fromJson(reader: JsonReader): Polygon {
    var vertices: MutableList<Point>? = null
    // Bit 0 starts set and is cleared once vertices is read. Bit 1, for latLongPairs, stays set,
    // so a read that finds vertices gives 0xfffffffe.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for vertices throws rather than falling back to the empty default.
          vertices = verticesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vertices",
              "vertices", reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      Polygon(
          vertices = vertices!!)
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<Polygon> = this.constructorRef ?:
      Polygon::class.java.getDeclaredConstructor(MutableList::class.java, DoubleArray::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The null passed for latLongPairs is ignored because its mask bit is set, so its default
      // applies.
      localConstructor.newInstance(
          vertices,
          null,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: Polygon?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("vertices")
    verticesAdapter.toJson(writer, value_.vertices)
    writer.endObject()
  }
}
