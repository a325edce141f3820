/*
 * Reads and writes a CompositeFilter as a JSON object with Moshi. fromJson reads the five known
 * properties in any order and records in an int mask which of the four constructor properties
 * appeared. When all four appeared it calls the constructor directly; otherwise the mask-taking
 * constructor lets the missing ones take CompositeFilter's defaults. lastEvaluation is set on the
 * built object afterwards, and toJson writes all five properties back.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter.Operator

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class CompositeFilterJsonAdapter(moshi: Moshi) : JsonAdapter<CompositeFilter>() {
    /**
     * Position in this list is the index selectName returns, matching the when branches in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options
            .of("operator",
                    "name",
                    "description",
                    "filters",
                    "lastEvaluation")

    private val operatorAdapter: JsonAdapter<Operator> =
            moshi.adapter(Operator::class.java, emptySet(), "operator")

    /**
     * One string adapter serves both name and description.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "name")

    private val listAdapter: JsonAdapter<List<Filter>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Filter::class.java),
                    emptySet(), "filters")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.java, emptySet(), "lastEvaluation")

    /**
     * Caches the reflective constructor lookup; volatile makes a stored reference visible to other
     * threads, and a race only repeats the same lookup.
     */
    @Volatile
    private var constructorCache: Constructor<CompositeFilter>? = null

    override fun fromJson(reader: JsonReader): CompositeFilter {
        var operator: Operator? = null
        var name: String? = null
        var description: String? = null
        var filters: List<Filter>? = null
        var lastEvaluation: Boolean? = null
        // Bits 0 to 3 start set and are cleared as operator, name, description and filters are
        // read, so a bit left set marks an argument that should take its default.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it
                    reader.skipName()
                    // Skips the whole unknown property so the reader stays on the next one.
                    reader.skipValue()
                }

                // A JSON null here throws via Util.unexpectedNull rather than falling back to AND;
                // only an absent operator gets the default.
                0 -> {
                    // Won't be null
                    operator = operatorAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("operator_",
                                    "operator", reader)
                    mask = mask and 0x01.inv()
                }

                1 -> {
                    // Won't be null
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name", reader)
                    mask = mask and 0x02.inv()
                }

                2 -> {
                    // Won't be null
                    description = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("description", "description",
                                    reader)
                    mask = mask and 0x04.inv()
                }

                3 -> {
                    // Won't be null
                    filters = listAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("filters", "filters", reader)
                    mask = mask and 0x08.inv()
                }

                // lastEvaluation clears no bit because it is not a constructor argument.
                4 -> {
                    // Won't be null
                    lastEvaluation = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("lastEvaluation", "lastEvaluation",
                                    reader)
                }
            }
        }
        reader.endObject()

        // -16 has only the low four bits clear, meaning all four arguments were present. Example:
        // {"filters": []} leaves the mask at -1 & ~8 = -9, so operator, name and description
        // default to AND, "" and "".
        val result: CompositeFilter = when (mask) {
            -16 -> {
                CompositeFilter(operator
                        ?: throw NullPointerException("null cannot be cast to non-null type au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter.Operator"),
                        name
                                ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String"),
                        description
                                ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String"),
                        filters
                                ?: throw NullPointerException("null cannot be cast to non-null type kotlin.collections.List<au.com.melmeren.ruleEngine.model.filter.Filter>"))
            }

            else -> {
                // Kotlin's default-argument constructor takes the arguments, the mask and a marker
                // passed as null; absent arguments arrive as null and are replaced by their
                // defaults for each set bit.
                val localConstructor: Constructor<CompositeFilter> = constructorCache
                        ?: CompositeFilter::class.java.getDeclaredConstructor(
                                Operator::class.java, String::class.java, String::class.java,
                                List::class.java, Int::class.javaPrimitiveType,
                                Util.DEFAULT_CONSTRUCTOR_MARKER)
                                .also { constructorCache = it }
                localConstructor.newInstance(
                        operator,
                        name,
                        description,
                        filters,
                        mask,
                        null)
            }
        }
        // Keeps the constructor's lastEvaluation when the JSON had none.
        result.lastEvaluation = lastEvaluation ?: result.lastEvaluation
        return result
    }

    override fun toJson(writer: JsonWriter, value_: CompositeFilter?) {
        // Refuses null; wrap the adapter with nullSafe() to write JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("operator")
        operatorAdapter.toJson(writer, value_.operator)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("description")
        stringAdapter.toJson(writer, value_.description)
        writer.name("filters")
        listAdapter.toJson(writer, value_.filters)
        writer.name("lastEvaluation")
        booleanAdapter.toJson(writer, value_.lastEvaluation)
        writer.endObject()
    }

    /**
     * Capacity 37 is the length of the built string.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("CompositeFilter")
                .append(')')
    }
}
