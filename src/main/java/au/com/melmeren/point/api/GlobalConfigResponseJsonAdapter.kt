/*
 * Converts GlobalConfigResponse to and from JSON with Moshi and treats all three URL fields as
 * required non-null strings. fromJson walks the object once, matches each key against options and
 * reads each value through the shared string adapter, and builds the response only after
 * endObject. toJson writes the same three keys in a fixed order.
 */
package au.com.melmeren.point.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GlobalConfigResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GlobalConfigResponse>() {
  /**
   * Indices here must match the when branches in fromJson: 0 is pointApiUrl, 1 is notificationUrl
   * and 2 is sdkConfigUrl.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of(
          "pointApiUrl",
          "notificationUrl",
          "sdkConfigUrl",
      )

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "pointApiUrl")

  override fun fromJson(reader: JsonReader): GlobalConfigResponse {
    reader.beginObject()
    var pointApiUrl: String? = null
    var notificationUrl: String? = null
    var sdkConfigUrl: String? = null
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for any other key; if a key repeats,
      // the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        // An explicit JSON null is rejected at once rather than being treated as an absent key.
        0 -> pointApiUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pointApiUrl",
            "pointApiUrl", reader)
        1 -> notificationUrl = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("notificationUrl", "notificationUrl", reader)
        2 -> sdkConfigUrl = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("sdkConfigUrl", "sdkConfigUrl", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key missing from the object makes construction throw, and the fields are checked in
    // declaration order, so pointApiUrl is reported first.
    return GlobalConfigResponse(
        pointApiUrl = pointApiUrl ?: throw Util.missingProperty("pointApiUrl", "pointApiUrl",
            reader),
        notificationUrl = notificationUrl ?: throw Util.missingProperty("notificationUrl",
            "notificationUrl", reader),
        sdkConfigUrl = sdkConfigUrl ?: throw Util.missingProperty("sdkConfigUrl", "sdkConfigUrl",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: GlobalConfigResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pointApiUrl")
    stringAdapter.toJson(writer, value.pointApiUrl)
    writer.name("notificationUrl")
    stringAdapter.toJson(writer, value.notificationUrl)
    writer.name("sdkConfigUrl")
    stringAdapter.toJson(writer, value.sdkConfigUrl)
    writer.endObject()
  }

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("GlobalConfigResponse").append(')')
  }
}
