/*
 * Converts LineString to and from a JSON object whose only recognised field is vertices, handing
 * the list of Points to Moshi's adapter for List<Point>. Other fields are skipped. A null or
 * missing vertices field raises a JsonDataException, and an empty list reaches the LineString
 * constructor, which throws.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class LineStringJsonAdapter(moshi: Moshi) : JsonAdapter<LineString>() {
  private val options: JsonReader.Options = JsonReader.Options.of("vertices")

  private val listOfPointAdapter: JsonAdapter<List<Point>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Point::class.java), emptySet(),
      "vertices")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("LineString").append(')')
  }

  override fun fromJson(reader: JsonReader): LineString {
    var vertices: List<Point>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
          // vertices
          vertices = listOfPointAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vertices",
              "vertices", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The list is copied to a mutable one because the LineString constructor takes a MutableList.
    return LineString((vertices ?: throw Util.missingProperty("vertices", "vertices", reader)).toMutableList())
  }

  override fun toJson(writer: JsonWriter, value: LineString?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Only vertices is written; start, end and the other properties are not serialized.
    writer.name("vertices")
    listOfPointAdapter.toJson(writer, value.vertices)
    writer.endObject()
  }
}
