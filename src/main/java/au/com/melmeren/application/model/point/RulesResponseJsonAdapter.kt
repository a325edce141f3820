/*
 * Reads and writes RulesResponse as a JSON object with two known fields, rulesSet and version,
 * each handled by an adapter for its type taken from Moshi at construction. Both fields are
 * required. An explicit null fails as soon as it is read, and an absent field fails after the
 * object ends.
 */
package au.com.melmeren.application.model.point

import au.com.melmeren.ruleEngine.model.rule.RuleSet
import au.com.melmeren.util.Version
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Generated JsonAdapter class for [RulesResponse]
 */
class RulesResponseJsonAdapter(moshi: Moshi) : JsonAdapter<RulesResponse>() {
    private val options = JsonReader.Options.of("rulesSet", "version")
    private val ruleSetAdapter = moshi.adapter<RuleSet>(RuleSet::class.java, emptySet(), "rulesSet")
    private val versionAdapter = moshi.adapter<Version>(Version::class.java, emptySet(), "version")
    override fun toString(): String = "GeneratedJsonAdapter(" + "RulesResponse" + ")"
    override fun fromJson(reader: JsonReader): RulesResponse {
        var rulesSet: RuleSet? = null
        var version: Version? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown names give -1 and are skipped together with their values. A repeated name
            // keeps its last value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> rulesSet = ruleSetAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rulesSet",
                        "rulesSet", reader)
                1 -> version = versionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)
            }
        }
        reader.endObject()
        // Missing fields are checked in argument order, so a body lacking both reports rulesSet.
        return RulesResponse(rulesSet ?: throw Util.missingProperty("rulesSet", "rulesSet", reader),
                version ?: throw Util.missingProperty("version", "version", reader))
    }
    /**
     * Only non-null values are accepted; the message names nullSafe as the wrapper for writing
     * JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: RulesResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes rulesSet before version, whatever order the input had.
        writer.beginObject()
        writer.name("rulesSet")
        ruleSetAdapter.toJson(writer, value_.rulesSet)
        writer.name("version")
        versionAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}
