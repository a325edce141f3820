/*
 * Reads and writes DevicePoint as a JSON object with latitude, longitude and geometryType fields
 * through Moshi. fromJson records in a bit mask which fields were present. When all three were
 * present it calls the constructor directly. Otherwise it calls a constructor that takes the mask,
 * so absent fields get their declared defaults. toJson writes all three fields from the object's
 * properties, so the longitude written is the already normalized value.
 */
package au.com.melmeren.model.geo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DevicePointJsonAdapter(moshi: Moshi) : JsonAdapter<DevicePoint>() {
  /**
   * The position of each name here is the case number that selectName returns below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "latitude", "longitude", "geometryType")

  private val doubleAdapter: JsonAdapter<Double> =
      moshi.adapter(Double::class.java, emptySet(), "latitude")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "geometryType")

  /**
   * The mask-taking constructor is looked up by reflection on first need and then reused;
   * concurrent first calls may each look it up.
   */
  @Volatile
  private var constructorRef:
      Constructor<DevicePoint>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("DevicePoint").append(')')
  }

  override fun fromJson(reader: JsonReader): DevicePoint {
    var latitude: Double? = 0.0
    var longitude: Double? = 0.0
    var geometryType: String? = null
    // Bits 0, 1 and 2 stand for latitude, longitude and geometryType, and a set bit means the
    // field was absent; for example, only latitude present leaves the mask at 0xfffffffe.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
          // latitude
          latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latitude",
              "latitude", reader)
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          // longitude
          longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longitude",
              "longitude", reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          // geometryType
          geometryType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("geometryType",
              "geometryType", reader)
          mask = mask and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return if (mask == 0xfffffff8.toInt()) {
      // All parameters present, use constructor for minimal reflection.
      DevicePoint(latitude!!, longitude!!, geometryType as String)
    } else {
      val localConstructor = this.constructorRef ?: DevicePoint::class.java.getDeclaredConstructor(
          Double::class.javaPrimitiveType, Double::class.javaPrimitiveType,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it }
      // The trailing null fills the marker parameter. Values passed for fields whose mask bit is
      // set are replaced by the declared defaults, including the null geometryType.
      localConstructor.newInstance(latitude, longitude, geometryType, mask, null)
    }
  }

  override fun toJson(writer: JsonWriter, value: DevicePoint?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("latitude")
    doubleAdapter.toJson(writer, value.latitude)
    writer.name("longitude")
    doubleAdapter.toJson(writer, value.longitude)
    writer.name("geometryType")
    stringAdapter.toJson(writer, value.geometryType)
    writer.endObject()
  }
}
