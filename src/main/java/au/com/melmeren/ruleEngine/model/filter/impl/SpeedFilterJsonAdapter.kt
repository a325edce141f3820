/*
 * Converts a SpeedFilter to and from a JSON object with Moshi. fromJson clears one mask bit for
 * each constructor value it finds. When all four values are present, it calls the primary
 * constructor. Otherwise it calls the reflective default-arguments constructor, which fills in the
 * missing values. It then copies cachedCriterionProviderKeys and lastEvaluation onto the new
 * instance. toJson writes all six names in a fixed order.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

internal class SpeedFilterJsonAdapter(
        moshi: Moshi
) : JsonAdapter<SpeedFilter>() {
    @Volatile
    private var constructorRef: Constructor<SpeedFilter>? = null

    /**
     * The index of each name is the branch number used in fromJson, so reordering this list
     * requires reordering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("maximumSpeed",
            "minimumSpeed", "criterionProviderKey", "filterType",
            "cachedCriterionProviderKeys", "lastEvaluation")

    /**
     * One adapter serves both maximumSpeed and minimumSpeed; the name argument only labels Moshi
     * error messages.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "maximumSpeed")

    /**
     * Shared by criterionProviderKey and filterType, since both are non-null strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "criterionProviderKey")

    private val cachedCriterionProviderKeysAdapter = moshi.adapter<Set<String>>(
            Types.newParameterizedType(MutableSet::class.java, String::class.java), emptySet(), "cachedCriterionProviderKeys")

    private val lastEvaluationAdapter = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(), "lastEvaluation")

    override fun toString(): String {
        return "GeneratedJsonAdapter(${"SpeedFilter"})"
    }

    @Suppress("DEPRECATION")
    override fun fromJson(reader: JsonReader): SpeedFilter {
        // The speeds start at 0.0 rather than null, so they can be passed straight into the
        // constructor even when absent; the mask, not this placeholder, decides whether the
        // default is used.
        var maximumSpeed: Double? = 0.0
        var minimumSpeed: Double? = 0.0
        var criterionProviderKey: String? = null
        var filterType: String? = null
        var cachedCriterionProviderKeys: Set<String>? = null
        var lastEvaluation: Boolean? = null

        reader.beginObject()
        // Bits 0 to 3 stand for maximumSpeed, minimumSpeed, criterionProviderKey and filterType,
        // and each bit is cleared when its value is read.
        var mask = 0xFFFFFFFF.toInt()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown names and their values are skipped, so extra fields are tolerated.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a present key throws at once, unlike an absent key, which
                    // leaves the bit set.
                    maximumSpeed = doubleAdapter.fromJson(reader)
                    if (maximumSpeed == null) {
                        throw Util.unexpectedNull("maximumSpeed", "maximumSpeed", reader)
                    } else {
                        mask = mask and 0x00000001.inv()
                    }
                }
                1 -> {
                    minimumSpeed = doubleAdapter.fromJson(reader)
                    if (minimumSpeed == null) {
                        throw Util.unexpectedNull("minimumSpeed",
                                "minimumSpeed", reader)
                    } else {
                        mask = mask and 0x00000002.inv()
                    }
                }
                2 -> {
                    criterionProviderKey = stringAdapter.fromJson(reader)
                    if (criterionProviderKey == null) {
                        throw Util.unexpectedNull("criterionProviderKey",
                                "criterionProviderKey", reader)
                    } else {
                        mask = mask and 0x00000004.inv()
                    }
                }
                3 -> {
                    filterType = stringAdapter.fromJson(reader)
                    if (filterType == null) {
                        throw Util.unexpectedNull("filterType", "filterType", reader)
                    } else {
                        mask = mask and 0x00000008.inv()
                    }
                }
                4 -> {
                    // Not part of the mask: this value is applied after construction, not passed
                    // to the constructor.
                    cachedCriterionProviderKeys =
                            cachedCriterionProviderKeysAdapter.fromJson(reader)
                    if (cachedCriterionProviderKeys == null) {
                        throw Util.unexpectedNull("cachedCriterionProviderKeys",
                                "cachedCriterionProviderKeys", reader)
                    }
                }
                5 -> {
                    lastEvaluation = lastEvaluationAdapter.fromJson(reader)
                    if (lastEvaluation == null) {
                        throw Util.unexpectedNull("lastEvaluation",
                                "lastEvaluation", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Only 0xFFFFFFF0 (all four bits cleared) means every value was read. Example: JSON with
        // only maximumSpeed and filterType leaves 0xFFFFFFF6, so bits 1 and 2 tell the synthetic
        // constructor to use defaults for minimumSpeed and criterionProviderKey.
        val result = if (mask == 0xFFFFFFF0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            SpeedFilter(
                    maximumSpeed!!,
                    minimumSpeed!!,
                    criterionProviderKey as String,
                    filterType as String
            )
        } else {
            // The signature is the primary constructor's parameter types followed by the Int mask
            // and Kotlin's default-constructor marker, and it must stay in step with SpeedFilter's
            // constructor.
            val localConstructor: Constructor<SpeedFilter> = this.constructorRef ?:
                    SpeedFilter::class.java.getDeclaredConstructor(
                            Double::class.javaPrimitiveType, Double::class.javaPrimitiveType,
                            String::class.java, String::class.java, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // Null strings and 0.0 placeholders are passed for absent values; their set mask bits
            // make the constructor replace them with SpeedFilter's defaults.
            localConstructor.newInstance(
                    maximumSpeed,
                    minimumSpeed,
                    criterionProviderKey,
                    filterType,
                    mask, null)
        }
        // Inside apply, the parsed locals shadow the receiver's same-named properties, so the
        // right-hand side reads the local and this. is needed to name the property; an absent key
        // keeps the constructed value.
        result.apply {
            this.cachedCriterionProviderKeys = cachedCriterionProviderKeys ?: this.cachedCriterionProviderKeys
            this.lastEvaluation = lastEvaluation ?: this.lastEvaluation
        }
        return result
    }

    /**
     * A null value throws; nullable writes need nullSafe(). Both speeds are always written, even
     * when they equal their defaults.
     */
    override fun toJson(writer: JsonWriter, value: SpeedFilter?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in " +
                    ".nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("maximumSpeed")
        doubleAdapter.toJson(writer, value.maximumSpeed)
        writer.name("minimumSpeed")
        doubleAdapter.toJson(writer, value.minimumSpeed)
        writer.name("criterionProviderKey")
        stringAdapter.toJson(writer, value.criterionProviderKey)
        writer.name("filterType")
        stringAdapter.toJson(writer, value.filterType)
        writer.name("cachedCriterionProviderKeys")
        cachedCriterionProviderKeysAdapter.toJson(writer, value.cachedCriterionProviderKeys)
        writer.name("lastEvaluation")
        lastEvaluationAdapter.toJson(writer, value.lastEvaluation)
        writer.endObject()
    }
}
