/*
 * Converts a SequenceFilter to and from a JSON object with Moshi, handing each field to a per-type
 * adapter built once from the given Moshi instance. fromJson first collects the constructor values
 * (percentage, timeOutSeconds, filters, filterType) and builds the filter. It then copies the
 * runtime state (lastCrossedFilter, crossedFilters, cachedCriterionProviderKeys, lastEvaluation)
 * onto that new instance. The JSON name "timeOutSeconds" is stored in the windowSeconds property.
 * toJson writes the same eight names, turning the Filter-keyed lastTriggered map into an id-keyed
 * map that fromJson matches back against the filters it has just read.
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

/**
 * Serializes/De-serializes [SequenceFilter] class into raw types
 */
internal class SequenceFilterJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SequenceFilter>() {
    @Volatile
    private var constructorRef: Constructor<SequenceFilter>? = null

    /**
     * Each name's position here is the index selectName returns, so the order must match the when
     * branches in fromJson (0 is percentage through 7 is lastEvaluation).
     */
    private val options: JsonReader.Options = JsonReader.Options.of("percentage",
        "timeOutSeconds", "filters", "filterType", "lastCrossedFilter", "crossedFilters",
        "cachedCriterionProviderKeys", "lastEvaluation")

    /**
     * The final argument of each moshi.adapter call names the property for Moshi's error messages;
     * it does not change how the value is parsed.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
        emptySet(), "percentage")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "timeOutSeconds")

    /**
     * Element adapters for Filter come from the Moshi instance, so each nested filter is read by
     * whatever adapter that instance holds for Filter.
     */
    private val filtersAdapter: JsonAdapter<List<Filter>> = moshi.adapter(
        Types.newParameterizedType(MutableList::class.java, Filter::class.java),
        emptySet(), "filters")

    private val filterTypeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "filterType")

    /**
     * Nullable: fromJson accepts an explicit JSON null here and never throws on it.
     */
    private val lastCrossedFilterAdapter: JsonAdapter<Filter?> = moshi.adapter(Filter::class.java,
        emptySet(), "lastCrossedFilter")

    /**
     * JSON names must be strings, so the map of trigger times is written keyed by each filter's id
     * and read back against the filters with those ids.
     */
    private val crossedFiltersAdapter: JsonAdapter<MutableMap<String, Long>> = moshi.adapter(
        Types.newParameterizedType(MutableMap::class.java, String::class.java,
            Long::class.javaObjectType), emptySet(), "crossedFilters")

    private val cachedCriterionProviderKeysAdapter = moshi.adapter<Set<String>>(
        Types.newParameterizedType(MutableSet::class.java, String::class.java), emptySet(),
        "cachedCriterionProviderKeys")

    private val lastEvaluationAdapter = moshi.adapter<Boolean>(
        Boolean::class.javaPrimitiveType, emptySet(), "lastEvaluation")

    override fun toString(): String {
        return "GeneratedJsonAdapter(${"SequenceFilter"})"
    }

    /**
     * A value that is present but null throws unexpectedNull at once. A required value that is
     * missing throws missingProperty only after the whole object has been read. Only filterType is
     * tracked in the mask for default handling.
     */
    override fun fromJson(reader: JsonReader): SequenceFilter {
        var percentage: Double? = null
        var timeOutSeconds: Long? = null
        var filters: List<Filter>? = null
        var filterType: String? = null
        var localLastCrossedFilter: Filter? = null
        // Separates "key absent" from "key present with null", so an explicit null can still
        // overwrite the constructor's value.
        var localLastCrossedFilterSet = false
        var localCrossedFilters: MutableMap<String, Long>? = null
        var localCachedCriterionProviderKeys: Set<String>? = null
        var localLastEvaluation: Boolean? = null

        reader.beginObject()
        // Starts with every bit set; bit 3 (value 8) stands for filterType and is cleared once
        // that value has been read.
        var mask = 0xFFFFFFFF.toInt()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown names are skipped together with their values, so extra fields in
                    // stored JSON do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    percentage = doubleAdapter.fromJson(reader)
                    if (percentage == null) {
                        throw Util.unexpectedNull("percentage", "percentage", reader)
                    }
                }
                1 -> {
                    timeOutSeconds = longAdapter.fromJson(reader)
                    if (timeOutSeconds == null) {
                        throw Util.unexpectedNull("timeOutSeconds", "timeOutSeconds", reader)
                    }
                }
                2 -> {
                    filters = filtersAdapter.fromJson(reader)
                    if (filters == null) {
                        throw Util.unexpectedNull("filters", "filters", reader)
                    }
                }
                3 -> {
                    filterType = filterTypeAdapter.fromJson(reader)
                    if (filterType == null) {
                        throw Util.unexpectedNull("filterType", "filterType", reader)
                    } else {
                        // Example: a read filterType turns 0xFFFFFFFF into 0xFFFFFFF7, which
                        // selects the direct constructor call below.
                        mask = mask and 8.inv()
                    }
                }
                4 -> {
                    // No null check: null is a legal value for this field.
                    localLastCrossedFilter = lastCrossedFilterAdapter.fromJson(reader)
                    localLastCrossedFilterSet = true
                }
                5 -> {
                    localCrossedFilters = crossedFiltersAdapter.fromJson(reader)
                    if (localCrossedFilters == null) {
                        throw Util.unexpectedNull("crossedFilters", "crossedFilters", reader)
                    }
                }
                6 -> {
                    localCachedCriterionProviderKeys =
                            cachedCriterionProviderKeysAdapter.fromJson(reader)
                    if (localCachedCriterionProviderKeys == null) {
                        throw Util.unexpectedNull("cachedCriterionProviderKeys",
                            "cachedCriterionProviderKeys", reader)
                    }
                }
                7 -> {
                    localLastEvaluation = lastEvaluationAdapter.fromJson(reader)
                    if (localLastEvaluation == null) {
                        throw Util.unexpectedNull("lastEvaluation",
                            "lastEvaluation", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Equals 0xFFFFFFF7 only when filterType was read. Otherwise bit 3 is still set, and the
        // synthetic constructor substitutes SequenceFilter's default filterType for the null
        // passed in.
        val result = if (mask == 0xFFFFFFF7.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            SequenceFilter(
                percentage = percentage ?: throw Util.missingProperty("percentage", "percentage",
                    reader),
                windowSeconds = timeOutSeconds ?: throw Util.missingProperty("timeOutSeconds",
                    "timeOutSeconds", reader),
                filters = filters ?: throw Util.missingProperty("filters", "filters", reader),
                filterType = filterType as String
            )
        } else {
            // The parameter types must match the primary constructor in order (Double, Long, List,
            // String), followed by the Int mask and the marker that Kotlin adds to
            // default-argument constructors.
            val localConstructor = this.constructorRef ?: SequenceFilter::class.java.getDeclaredConstructor(
                Double::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                List::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // filterType may be null here; the set bit 3 in mask makes the constructor ignore it
            // and use the default, and the last argument fills the marker slot.
            localConstructor.newInstance(
                percentage ?: throw Util.missingProperty("percentage", "percentage", reader),
                timeOutSeconds ?: throw Util.missingProperty("timeOutSeconds", "timeOutSeconds",
                    reader),
                filters ?: throw Util.missingProperty("filters", "filters", reader),
                filterType,
                mask,
                null
            )
        }

        // Runtime state is assigned after construction because it is not a constructor parameter;
        // each absent key leaves the value that construction produced.
        result.apply {
            if (localLastCrossedFilterSet) {
                lastCrossedFilter = localLastCrossedFilter
            }
            // Times are re-attached by id to the filters just read. Example: filters with ids "a"
            // and "b" and crossedFilters {"a": 1000, "z": 5} give {filterA: 1000}; "z" has no
            // matching filter and is dropped.
            lastTriggered = localCrossedFilters?.let { times ->
                filters.filter { it.id in times }.associateWithTo(mutableMapOf()) { times.getValue(it.id) }
            } ?: this.lastTriggered
            cachedCriterionProviderKeys = localCachedCriterionProviderKeys ?: this.cachedCriterionProviderKeys
            lastEvaluation = localLastEvaluation ?: this.lastEvaluation
        }

        return result
    }

    /**
     * Throws on a null value; a caller that must write null has to wrap the adapter with
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: SequenceFilter?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in " +
                    ".nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("percentage")
        doubleAdapter.toJson(writer, value.percentage)
        writer.name("timeOutSeconds")
        longAdapter.toJson(writer, value.windowSeconds)
        writer.name("filters")
        filtersAdapter.toJson(writer, value.filters)
        writer.name("filterType")
        filterTypeAdapter.toJson(writer, value.filterType)
        writer.name("lastCrossedFilter")
        // Writes JSON null when no filter has been crossed; fromJson reads this back as null.
        lastCrossedFilterAdapter.toJson(writer, value.lastCrossedFilter)
        writer.name("crossedFilters")
        // Re-keys lastTriggered by Filter.id because JSON names must be strings; if two filters
        // share an id, the entry that comes later in iteration order overwrites the earlier one.
        crossedFiltersAdapter.toJson(writer, value.lastTriggered.mapKeysTo(mutableMapOf()) { it.key.id })
        writer.name("cachedCriterionProviderKeys")
        cachedCriterionProviderKeysAdapter.toJson(writer, value.cachedCriterionProviderKeys)
        writer.name("lastEvaluation")
        lastEvaluationAdapter.toJson(writer, value.lastEvaluation)
        writer.endObject()
    }
}
