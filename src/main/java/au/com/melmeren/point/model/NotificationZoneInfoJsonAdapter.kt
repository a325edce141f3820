/*
 * Converts NotificationZoneInfo to and from a three-key JSON object with Moshi, using adapters for
 * UUID, String and a String-to-String map that are obtained once at construction. fromJson
 * collects each known key into a nullable local, skips unknown keys, and builds the object only
 * after the whole object is read, so every key is required. toJson writes all three keys in
 * options order.
 */
package au.com.melmeren.point.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.UUID

/**
 * [JsonAdapter] for [NotificationZoneInfo].
 */
class NotificationZoneInfoJsonAdapter(moshi: Moshi) : JsonAdapter<NotificationZoneInfo>() {
    /**
     * Indices 0 to 2 here are what selectName returns to the when in fromJson, so the two must
     * stay aligned.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "customData")

    private val uuidAdapter: JsonAdapter<UUID> =
            moshi.adapter(UUID::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "name")

    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
                    emptySet(), "customData")

    override fun toString(): String {
        // 42 is the exact length: 21 prefix characters, 20 for the class name and one parenthesis.
        return StringBuilder(42)
                .append("GeneratedJsonAdapter(")
                .append("NotificationZoneInfo").append(')')
                .toString()
    }

    override fun fromJson(reader: JsonReader): NotificationZoneInfo {
        var id: UUID? = null
        var name: String? = null
        var customData: Map<String, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // A present key with a null value fails here, naming the field; a duplicate key
                // overwrites the earlier value.
                0 -> id = uuidAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("id", "id", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("name", "name", reader)
                2 -> customData = mapOfStringStringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("customData", "customData",
                                reader)
            }
        }
        reader.endObject()
        // Keys missing from the input are reported only here, after endObject, through
        // missingProperty.
        return NotificationZoneInfo(
                id ?: throw Util.missingProperty("id", "id", reader),
                name ?: throw Util.missingProperty("name", "name", reader),
                customData ?: throw Util.missingProperty("customData", "customData", reader))
    }

    /**
     * Null input throws instead of emitting JSON null.
     */
    override fun toJson(writer: JsonWriter, info: NotificationZoneInfo?) {
        if (info == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        uuidAdapter.toJson(writer, info.id)
        writer.name("name")
        stringAdapter.toJson(writer, info.name)
        writer.name("customData")
        mapOfStringStringAdapter.toJson(writer, info.customData)
        writer.endObject()
    }
}
