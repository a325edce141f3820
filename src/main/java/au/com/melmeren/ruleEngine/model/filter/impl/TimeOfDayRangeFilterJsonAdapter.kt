/*
 * Reads and writes TimeOfDayRangeFilter as a JSON object with five named fields and skips unknown
 * names. A bitmask tracks which of the three constructor parameters were read. When one or more is
 * missing, the constructor that takes a default mask is found by reflection once and cached, so
 * absent values get their Kotlin defaults. The other two fields are set on the built object
 * afterwards and keep the object's own values when absent. toJson writes all five fields in a
 * fixed order and rejects a null value.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import au.com.melmeren.schedule.model.range.TimeOfDayRange
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi [JsonAdapter] for [TimeOfDayRangeFilter].
 */
class TimeOfDayRangeFilterJsonAdapter(moshi: Moshi) : JsonAdapter<TimeOfDayRangeFilter>() {
    /**
     * The position of each name is the index selectName returns, so it must match branches 0–4 in
     * fromJson; reordering would put values in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "timeOfDayRange",
        "filterType",
        "criterionProviderKey",
        "cachedCriterionProviderKeys",
        "lastEvaluation")

    private val timeOfDayRangeAdapter: JsonAdapter<TimeOfDayRange> =
        moshi.adapter(TimeOfDayRange::class.java, emptySet(), "timeOfDayRange")

    /**
     * Serves both filterType and criterionProviderKey; the name given to moshi is only a label.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "filterType")

    private val setOfStringAdapter: JsonAdapter<Set<String>> =
        moshi.adapter(Types.newParameterizedType(MutableSet::class.java, String::class.java),
            emptySet(), "cachedCriterionProviderKeys")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "lastEvaluation")

    /**
     * Volatile so a constructor looked up on one thread is seen by others; if two threads race,
     * both look it up and the later write replaces the earlier.
     */
    @Volatile
    private var constructorRef: Constructor<TimeOfDayRangeFilter>? = null

    override fun fromJson(reader: JsonReader): TimeOfDayRangeFilter {
        var mask = -1

        var timeOfDayRange: TimeOfDayRange? = null
        var filterType: String? = null
        var criterionProviderKey: String? = null
        var cachedCriterionProviderKeys: Set<String>? = null
        var lastEvaluation: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null throws here instead of falling back to the default.
                    timeOfDayRange =
                        timeOfDayRangeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeOfDayRange",
                            "timeOfDayRange", reader)
                    // The value was read, so its default bit is cleared
                    mask = mask and 1.inv()
                }
                1 -> {
                    filterType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("filterType",
                        "filterType",
                        reader)
                    // The value was read, so its default bit is cleared
                    mask = mask and 2.inv()
                }
                2 -> {
                    criterionProviderKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("criterionProviderKey",
                        "criterionProviderKey",
                        reader)
                    // The value was read, so its default bit is cleared
                    mask = mask and 4.inv()
                }
                // This field and lastEvaluation leave mask alone because they are not constructor
                // parameters; they are applied after construction.
                3 -> {
                    cachedCriterionProviderKeys =
                        setOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cachedCriterionProviderKeys",
                            "cachedCriterionProviderKeys",
                            reader)
                }
                4 -> {
                    lastEvaluation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastEvaluation",
                        "lastEvaluation",
                        reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Each of the first three constructor parameters has its own bit in mask, which starts at -1
        // with every bit set. Reading all three clears bits 1, 2 and 4, leaving -8, so the plain
        // constructor is called.
        val result: TimeOfDayRangeFilter = if (mask == -8) {
            TimeOfDayRangeFilter(timeOfDayRange = timeOfDayRange as TimeOfDayRange,
                filterType = filterType as String,
                criterionProviderKey = criterionProviderKey as String)
        } else {
            // Example: JSON with only filterType gives mask = -1 and 2.inv() = -3, so bits 1 and 4
            // stay set. The constructor then uses defaults for timeOfDayRange and
            // criterionProviderKey and ignores the nulls passed for them.
            val localConstructor: Constructor<TimeOfDayRangeFilter> = constructorRef
                ?: TimeOfDayRangeFilter::class.java.getDeclaredConstructor(TimeOfDayRange::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // The final argument fills the marker parameter and is passed as null.
            localConstructor.newInstance(timeOfDayRange,
                filterType,
                criterionProviderKey,
                mask,
                null)
        }
        // Absent fields keep whatever the constructor set on the new object.
        return result.apply {
            this.cachedCriterionProviderKeys = cachedCriterionProviderKeys
                ?: this.cachedCriterionProviderKeys
            this.lastEvaluation = lastEvaluation ?: this.lastEvaluation
        }
    }

    /**
     * A null value throws; writing nullable values needs nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: TimeOfDayRangeFilter?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("timeOfDayRange")
        timeOfDayRangeAdapter.toJson(writer, value_.timeOfDayRange)
        writer.name("filterType")
        stringAdapter.toJson(writer, value_.filterType)
        writer.name("criterionProviderKey")
        stringAdapter.toJson(writer, value_.criterionProviderKey)
        writer.name("cachedCriterionProviderKeys")
        setOfStringAdapter.toJson(writer, value_.cachedCriterionProviderKeys)
        writer.name("lastEvaluation")
        booleanAdapter.toJson(writer, value_.lastEvaluation)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(42).append("GeneratedJsonAdapter(").append("TimeOfDayRangeFilter").append(')').toString()
    }
}
