/*
 * Reads and writes a Point as a JSON object with latitude and longitude keys, using one double
 * adapter for both. Keys found while reading are recorded in a bit mask: if both appear, the
 * constructor is called directly; otherwise a cached, reflectively found defaults constructor gets
 * the mask, so missing fields take Point's defaults.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PointJsonAdapter(moshi: Moshi) : JsonAdapter<Point>() {

  /**
   * selectName gives 0 for latitude, 1 for longitude and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("latitude", "longitude")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType!!,
      emptySet(), "latitude")

  /**
   * Volatile so that a constructor cached by one thread is seen by others.
   */
  @Volatile
  private var constructorRef: Constructor<Point>? = null

  override fun toString(): String = StringBuilder(27)
      .append("GeneratedJsonAdapter(").append("Point").append(')')
      .toString()

  override fun fromJson(reader: JsonReader): Point {
    var latitude: Double? = 0.0
    var longitude: Double? = 0.0
    // Every bit starts set and each key read clears its own, so latitude alone leaves 0xfffffffe,
    // whose set bit 1 makes longitude take its default.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null throws; a repeated key simply overwrites the earlier value.
          latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latitude",
              "latitude", reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longitude",
              "longitude", reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      Point(
          latitude = latitude!!,
          longitude = longitude!!)
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<Point> = this.constructorRef ?:
      Point::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType,
          Double::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      localConstructor.newInstance(
          latitude,
          longitude,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: Point?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Both keys are always written, latitude first.
    writer.beginObject()
    writer.name("latitude")
    doubleAdapter.toJson(writer, value_.latitude)
    writer.name("longitude")
    doubleAdapter.toJson(writer, value_.longitude)
    writer.endObject()
  }
}
