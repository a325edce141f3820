/*
 * Reads and writes a CalendarDateRangeFilter as a JSON object with Moshi. fromJson reads the five
 * known properties in any order and records in an int mask which of the three constructor
 * properties appeared. When all three appeared it calls the constructor directly; otherwise it
 * uses the constructor that takes the mask. cachedCriterionProviderKeys and lastEvaluation are set
 * on the built object afterwards, and only if present, while toJson writes all five back.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import au.com.melmeren.schedule.model.range.CalendarDateRange

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class CalendarDateRangeFilterJsonAdapter(moshi: Moshi) : JsonAdapter<CalendarDateRangeFilter>() {
    /**
     * Position in this list is the index selectName returns, so the order must match the when
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options
            .of("calendarDateRange",
                    "filterType",
                    "criterionProviderKey",
                    "cachedCriterionProviderKeys",
                    "lastEvaluation")

    private val calendarDateRangeAdapter: JsonAdapter<CalendarDateRange> =
            moshi.adapter(CalendarDateRange::class.java, emptySet(), "calendarDateRange")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "filterType")

    private val setAdapter: JsonAdapter<Set<String>> =
            moshi.adapter(Types.newParameterizedType(Set::class.java, String::class.java),
                    emptySet(), "cachedCriterionProviderKeys")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.java, emptySet(), "lastEvaluation")

    /**
     * Caches the reflective constructor lookup; volatile makes a stored reference visible to other
     * threads, and a race only repeats the same lookup.
     */
    @Volatile
    private var constructorCache: Constructor<CalendarDateRangeFilter>? = null

    override fun fromJson(reader: JsonReader): CalendarDateRangeFilter {
        var calendarDateRange: CalendarDateRange? = null
        var filterType: String? = null
        var criterionProviderKey: String? = null
        var cachedCriterionProviderKeys: Set<String>? = null
        var lastEvaluation: Boolean? = null
        // Bits 0, 1 and 2 start set and are cleared as calendarDateRange, filterType and
        // criterionProviderKey are read, so a bit left set marks a constructor argument that was
        // absent.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it
                    reader.skipName()
                    // Skips the whole unknown property, name and value, so the reader stays
                    // aligned on the next one.
                    reader.skipValue()
                }

                // An explicit JSON null throws via Util.unexpectedNull, naming the property and
                // the reader's path; only an absent property can fall back to a default.
                0 -> {
                    // Won't be null
                    calendarDateRange = calendarDateRangeAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("calendarDateRange",
                                    "calendarDateRange", reader)
                    mask = mask and 0x01.inv()
                }

                1 -> {
                    // Won't be null
                    filterType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("filterType",
                            "filterType", reader)
                    mask = mask and 0x02.inv()
                }

                2 -> {
                    // Won't be null
                    criterionProviderKey = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("criterionProviderKey",
                                    "criterionProviderKey", reader)
                    mask = mask and 0x04.inv()
                }

                // No mask bit is cleared here or for lastEvaluation, since neither is a
                // constructor argument.
                3 -> {
                    // Won't be null
                    cachedCriterionProviderKeys = setAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("cachedCriterionProviderKeys",
                                    "cachedCriterionProviderKeys", reader)
                }

                4 -> {
                    // Won't be null
                    lastEvaluation = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("lastEvaluation",
                                    "lastEvaluation", reader)
                }
            }
        }
        reader.endObject()

        // -8 has only the low three bits clear, meaning all three arguments appeared. Example:
        // with only calendarDateRange and filterType the mask is -1 & ~1 & ~2 = -4, bit 2 is still
        // set, so the else branch runs.
        val result: CalendarDateRangeFilter = when (mask) {
            -8 -> {
                CalendarDateRangeFilter(calendarDateRange
                        ?: throw NullPointerException("null cannot be cast to non-null type au.com.melmeren.schedule.model.range.CalendarDateRange"),
                        filterType
                                ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String"),
                        criterionProviderKey
                                ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String"))
            }

            else -> {
                // Kotlin's default-argument constructor takes the arguments, then the mask, where
                // each set bit selects that parameter's default, then a marker passed as null.
                val localConstructor = constructorCache ?: CalendarDateRangeFilter::class.java.getDeclaredConstructor(
                        CalendarDateRange::class.java, String::class.java, String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { constructorCache = it }
                localConstructor.newInstance(
                        calendarDateRange,
                        filterType,
                        criterionProviderKey,
                        mask,
                        null)
            }
        }
        // Keeps the constructor's values for the properties the JSON did not contain.
        result.apply {
            this.cachedCriterionProviderKeys = cachedCriterionProviderKeys ?: this.cachedCriterionProviderKeys
            this.lastEvaluation = lastEvaluation ?: this.lastEvaluation
        }
        return result
    }

    override fun toJson(writer: JsonWriter, value_: CalendarDateRangeFilter?) {
        // Refuses null; wrap the adapter with nullSafe() to write JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("calendarDateRange")
        calendarDateRangeAdapter.toJson(writer, value_.calendarDateRange)
        writer.name("filterType")
        stringAdapter.toJson(writer, value_.filterType)
        writer.name("criterionProviderKey")
        stringAdapter.toJson(writer, value_.criterionProviderKey)
        // Both post-construction properties are written too, so they survive a round trip through
        // fromJson.
        writer.name("cachedCriterionProviderKeys")
        setAdapter.toJson(writer, value_.cachedCriterionProviderKeys)
        writer.name("lastEvaluation")
        booleanAdapter.toJson(writer, value_.lastEvaluation)
        writer.endObject()
    }

    /**
     * Capacity 45 is the length of the built string.
     */
    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("CalendarDateRangeFilter")
                .append(')')
    }
}
