/*
 * Reads and writes HeartBeatConfig as a JSON object with one field, heartbeatInterval. While
 * reading, a bit mask records whether that field appeared. The mask then picks either the plain
 * constructor or the Kotlin default-arguments constructor, so a missing field takes its declared
 * default.
 */
package au.com.melmeren.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HeartBeatConfigJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HeartBeatConfig>() {
  private val options: JsonReader.Options = JsonReader.Options.of("heartbeatInterval")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "heartbeatInterval")

  @Volatile
  private var constructorRef: Constructor<HeartBeatConfig>? = null

  /**
   * Capacity 37 is the exact length: 21 characters of prefix, 15 of class name and one closing
   * parenthesis.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("HeartBeatConfig").append(')') }

  override fun fromJson(reader: JsonReader): HeartBeatConfig? {
    var heartbeatInterval: Int? = 0
    // All bits set means every defaulted parameter still takes its default; bit 0 belongs to
    // heartbeatInterval.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws rather than falling back to the default.
          heartbeatInterval = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("heartbeatInterval",
              "heartbeatInterval", reader)
          // Clear the default bit of heartbeatInterval.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every defaulted parameter was present in the JSON.
    if (mask0 == 0xfffffffe.toInt()) {
      return HeartBeatConfig(
          heartbeatInterval = heartbeatInterval!!
      )
    } else {
      // Cached after the first lookup. For {}, the mask stays -1 with bit 0 set, so the
      // constructor ignores the placeholder 0 and uses 21600.
      val localConstructor: Constructor<HeartBeatConfig> = this.constructorRef ?:
          HeartBeatConfig::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it }
      return localConstructor.newInstance(
          heartbeatInterval,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: HeartBeatConfig?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("heartbeatInterval")
    intAdapter.toJson(writer, value.heartbeatInterval)
    writer.endObject()
  }
}
