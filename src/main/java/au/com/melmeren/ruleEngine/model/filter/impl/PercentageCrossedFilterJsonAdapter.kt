/*
 * Converts PercentageCrossedFilter objects to and from JSON with Moshi, using one adapter per
 * field type, all built once when the adapter is constructed. fromJson scans the object's keys and
 * keeps each recognised value in a local. It then builds the filter through a constructor and
 * copies the optional trigger times, cached provider keys and last evaluation onto the new
 * instance. The mask local records whether filterType was present, which decides between the plain
 * four-argument constructor and a defaults constructor that is found by reflection once and
 * cached. toJson writes all seven keys and turns the trigger map's Filter keys into ids, so
 * fromJson can match them back to the rebuilt filters.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import au.com.melmeren.ruleEngine.model.filter.Filter

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class PercentageCrossedFilterJsonAdapter(moshi: Moshi) : JsonAdapter<PercentageCrossedFilter>() {
    /**
     * The order of these names fixes the indices that selectName returns in fromJson, so the when
     * branches 0 to 6 must be kept in step with any change here.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("percentage", "timeOutSeconds", "filters", "filterType", "crossedFilters", "cachedCriterionProviderKeys", "lastEvaluation")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(
        Double::class.java, emptySet(), "percentage"
    )

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.java, emptySet(), "timeOutSeconds"
    )

    private val filtersAdapter: JsonAdapter<List<Filter>> =
        moshi.adapter<List<Filter>>(Types.newParameterizedType(List::class.java, Filter::class.java), emptySet(), "filters")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "filterType"
    )

    // JSON names must be strings, so the trigger times are keyed by each filter's id.
    private val crossedFiltersAdapter: JsonAdapter<MutableMap<String, Long>> =
        moshi.adapter<MutableMap<String, Long>>(
            Types.newParameterizedType(
                MutableMap::class.java,
                String::class.java, Long::class.javaObjectType
            ), emptySet(), "crossedFilters"
        )

    /**
     * The property is typed Set, but the type is built from MutableSet's Java class, which is the
     * same java.util.Set, so Moshi resolves an ordinary set adapter.
     */
    private val cachedKeysAdapter: JsonAdapter<Set<String>> =
        moshi.adapter<Set<String>>(
            Types.newParameterizedType(
                MutableSet::class.java,
                String::class.java
            ), emptySet(), "cachedCriterionProviderKeys"
        )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.java, emptySet(), "lastEvaluation"
    )

    @Volatile
    private var constructorRef: Constructor<PercentageCrossedFilter>? = null

    override fun fromJson(reader: JsonReader): PercentageCrossedFilter? {
        var percentage: Double? = null
        var timeOutSeconds: Long? = null
        var filters: List<Filter>? = null
        var filterType: String? = null
        var crossedFilters: MutableMap<String, Long>? = null
        var cachedCriterionProviderKeys: Set<String>? = null
        var lastEvaluation: Boolean? = null
        // -1 has every bit set, and reading filterType clears bit 3 (value 8), so the mask ends as
        // -1 and not 8, which is -9, exactly when filterType was present, and stays -1 otherwise.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields in
                    // stored JSON do not make parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    percentage = doubleAdapter.fromJson(reader)
                    // A key that is present with an explicit JSON null fails here, while an absent
                    // key is only caught after the loop, and only for the required fields.
                    if (percentage == null) {
                        throw Util.unexpectedNull(
                            "percentage",
                            "percentage",
                            reader
                        )
                    }

                }

                1 -> {
                    timeOutSeconds = longAdapter.fromJson(reader)
                    if (timeOutSeconds == null) {
                        throw Util.unexpectedNull(
                            "timeOutSeconds",
                            "timeOutSeconds",
                            reader
                        )
                    }

                }

                2 -> {
                    filters = filtersAdapter.fromJson(reader)
                    if (filters == null) {
                        throw Util.unexpectedNull("filters", "filters", reader)
                    }

                }

                3 -> {
                    filterType = stringAdapter.fromJson(reader)
                    if (filterType == null) {
                        throw Util.unexpectedNull(
                            "filterType",
                            "filterType",
                            reader
                        )
                    }

                    // Only filterType's presence is tracked, because the other three constructor
                    // arguments are required and the remaining keys are assigned after
                    // construction.
                    mask = mask and 8.inv()
                }

                4 -> {
                    // This key is optional: when it is absent nothing fails, and the instance
                    // keeps the trigger times the constructor gave it.
                    crossedFilters = crossedFiltersAdapter.fromJson(reader)
                    if (crossedFilters == null) {
                        throw Util.unexpectedNull(
                            "crossedFilters",
                            "crossedFilters",
                            reader
                        )
                    }
                }

                5 -> {
                    cachedCriterionProviderKeys = cachedKeysAdapter.fromJson(reader)
                    if (cachedCriterionProviderKeys == null) {
                        throw Util.unexpectedNull(
                            "cachedCriterionProviderKeys",
                            "cachedCriterionProviderKeys",
                            reader
                        )
                    }
                }

                6 -> {
                    lastEvaluation = booleanAdapter.fromJson(reader)
                    if (lastEvaluation == null) {
                        throw Util.unexpectedNull(
                            "lastEvaluation",
                            "lastEvaluation",
                            reader
                        )
                    }
                }
            }
        }
        reader.endObject()
        var result: PercentageCrossedFilter?
        if (mask == -9) {
            result = PercentageCrossedFilter(
                percentage ?: throw Util.missingProperty(
                    "percentage",
                    "percentage",
                    reader
                ), timeOutSeconds ?: throw Util.missingProperty(
                    "timeOutSeconds",
                    "timeOutSeconds",
                    reader
                ), filters ?: throw Util.missingProperty(
                    "filters",
                    "filters",
                    reader
                ),
                filterType ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
            )
        } else {
            // filterType was absent, so the synthetic constructor is used; it takes the four
            // values plus the mask and a marker, and the set bit 3 makes it use filterType's
            // declared default in place of the null in args[3].
            val constructor: Constructor<PercentageCrossedFilter> =
                this.constructorRef ?: PercentageCrossedFilter::class.java.getDeclaredConstructor(
                    Double::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    List::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            val args = arrayOfNulls<Any>(6)
            args[0] = percentage ?: throw Util.missingProperty(
                "percentage",
                "percentage",
                reader
            )
            args[1] = timeOutSeconds ?: throw Util.missingProperty(
                "timeOutSeconds",
                "timeOutSeconds",
                reader
            )
            args[2] = filters ?: throw Util.missingProperty(
                "filters",
                "filters",
                reader
            )
            args[3] = filterType
            args[4] = mask
            // The last slot fills the marker parameter, which is always passed as null.
            args[5] = null
            result = constructor.newInstance(*args) as PercentageCrossedFilter
        }

        // Stored times are keyed by filter id, so each filter of the rebuilt instance whose id
        // appears gets its time back, and ids with no matching filter are dropped. For example,
        // times a=100 with filters a and b give one entry, filter a mapped to 100. An absent
        // crossedFilters keeps the constructor's lastTriggered.
        result.lastTriggered = crossedFilters?.let { times ->
            result.filters.filter { it.id in times }.associateWithTo(mutableMapOf()) { times.getValue(it.id) }
        } ?: result.lastTriggered
        // A missing key leaves the constructor's value untouched; these values are set after
        // construction because they are not constructor parameters.
        result.cachedCriterionProviderKeys = cachedCriterionProviderKeys
            ?: result.cachedCriterionProviderKeys
        result.lastEvaluation = lastEvaluation ?: result.lastEvaluation
        return result
    }

    override fun toString(): String {
        // The capacity is only an initial size hint; the result is always
        // GeneratedJsonAdapter(PercentageCrossedFilter).
        return StringBuilder(45)
            .append("GeneratedJsonAdapter(")
            .append("PercentageCrossedFilter")
            .append(')')
            .toString()
    }

    override fun toJson(writer: JsonWriter, value: PercentageCrossedFilter?) {
        // Rejects null so that this adapter never writes JSON null itself.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All seven keys are always written, so output that fromJson reads back contains
        // filterType and takes the plain-constructor path.
        writer.beginObject()
        writer.name("percentage")
        // timeOutSeconds is written from windowSeconds, so reading and writing round-trip
        // through the same key.
        doubleAdapter.toJson(writer, value.percentage)
        writer.name("timeOutSeconds")
        longAdapter.toJson(
            writer,
            value.windowSeconds
        )
        writer.name("filters")
        filtersAdapter.toJson(writer, value.filters)
        writer.name("filterType")
        stringAdapter.toJson(writer, value.filterType)
        writer.name("crossedFilters")
        // Filter keys are replaced by their ids in a fresh map. If two filters shared an id, the
        // later one's time would overwrite the earlier, and fromJson would then give that single
        // time to both filters.
        crossedFiltersAdapter.toJson(writer, value.lastTriggered.mapKeysTo(mutableMapOf()) { it.key.id })
        writer.name("cachedCriterionProviderKeys")
        cachedKeysAdapter.toJson(writer, value.cachedCriterionProviderKeys)
        writer.name("lastEvaluation")
        booleanAdapter.toJson(writer, value.lastEvaluation)
        writer.endObject()
    }
}
