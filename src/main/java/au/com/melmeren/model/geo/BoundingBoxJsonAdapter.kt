/*
 * Converts a BoundingBox to and from a JSON object with northEast and southWest members,
 * delegating each corner to one shared Point adapter. fromJson matches member names by index,
 * skips unknown ones and leaves an absent corner null. toJson always writes both names in the same
 * order and refuses a null box.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class BoundingBoxJsonAdapter(moshi: Moshi) : JsonAdapter<BoundingBox>() {
    private val options: JsonReader.Options = JsonReader.Options.of("northEast", "southWest")

    private val pointAdapter: JsonAdapter<Point?> =
            moshi.adapter(Point::class.java, emptySet(), "northEast")

    override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("BoundingBox").append(')') }

    override fun fromJson(reader: JsonReader): BoundingBox {
        var northEast: Point? = null
        var southWest: Point? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives the index into options, so 0 is northEast and 1 is southWest, while
            // -1 marks any other name.
            when (reader.selectName(options)) {
                0 -> northEast = pointAdapter.fromJson(reader)
                1 -> southWest = pointAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return BoundingBox(
                northEast = northEast,
                southWest = southWest
        )
    }

    override fun toJson(writer: JsonWriter, value: BoundingBox?) {
        if (value == null) {
            // Nullable input must be handled by wrapping this adapter with nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("northEast")
        pointAdapter.toJson(writer, value.northEast)
        writer.name("southWest")
        pointAdapter.toJson(writer, value.southWest)
        writer.endObject()
    }
}
