/*
 * Converts Version values to and from a JSON object with integer fields major, minor and revision,
 * using Moshi. Reading matches each key by its index in a fixed name list and skips unknown keys.
 * It fails unless all three fields are present and non-null. Writing emits the three fields in
 * that order.
 */
package au.com.melmeren.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

class VersionJsonAdapter(moshi: Moshi) : JsonAdapter<Version>() {

    /**
     * Positions here map to the when branches in fromJson: 0 is major, 1 minor, 2 revision, so
     * reordering breaks parsing.
     */
    private val nameOptions: JsonReader.Options = JsonReader.Options.of("major", "minor", "revision")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType as Type, emptySet(), "major")

    override fun fromJson(reader: JsonReader): Version {
        var major: Int? = null
        var minor: Int? = null
        var revision: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(nameOptions)) {
                // An explicit JSON null throws rather than leaving the field unset.
                0 -> major = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("major", "major", reader)
                1 -> minor = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("minor", "minor", reader)
                2 -> revision = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("revision", "revision", reader)
                else -> {
                    // Unknown keys are dropped with their values, so "build": 7 inside the object
                    // is ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A key that never appeared throws here, and a repeated key keeps its last value.
        return Version(
            major ?: throw Util.missingProperty("major", "major", reader),
            minor ?: throw Util.missingProperty("minor", "minor", reader),
            revision ?: throw Util.missingProperty("revision", "revision", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Version?) {
        value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("major")
        intAdapter.toJson(writer, value.major)

        writer.name("minor")
        intAdapter.toJson(writer, value.minor)

        writer.name("revision")
        intAdapter.toJson(writer, value.revision)
        writer.endObject()
    }

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Version").append(')')
    }
}
