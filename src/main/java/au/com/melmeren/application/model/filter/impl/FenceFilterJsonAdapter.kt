/*
 * Converts FenceFilter objects to and from JSON objects with Moshi. Reading walks the object's
 * keys and sends each one to a delegate adapter chosen by its index in a fixed name table. It also
 * records, in a bit mask, which constructor parameters with defaults were seen. When all of them
 * are present the constructor is called directly; otherwise a reflective constructor, looked up
 * once and cached, receives the mask so the missing parameters take their defaults. Two properties
 * outside the constructor are assigned after the object is built, and writing emits all nine keys
 * in one fixed order.
 */
package au.com.melmeren.application.model.filter.impl

import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.model.geo.ISpatialObject
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FenceFilterJsonAdapter(
        moshi: Moshi
) : JsonAdapter<FenceFilter>() {

    /**
     * The key order here fixes the index that selectName returns, so each branch of the when in
     * fromJson must keep the same position; reordering would route values into the wrong
     * variables.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fence", "name", "id",
            "filterType", "criterionProviderKey", "fences", "spatialObject",
            "cachedCriterionProviderKeys", "lastEvaluation")

    private val fenceAdapter: JsonAdapter<Fence> = moshi.adapter(Fence::class.java, emptySet(),
            "fence")

    /**
     * One string delegate serves name, id, filterType and criterionProviderKey; the last argument
     * only labels the field in adapter lookup errors.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")

    private val setOfFenceAdapter: JsonAdapter<Set<Fence>> = moshi.adapter(Types.newParameterizedType(Set::class.java,
            Fence::class.java), emptySet(), "fences")

    private val iSpatialObjectAdapter: JsonAdapter<ISpatialObject> = moshi.adapter(ISpatialObject::class.java,
            emptySet(), "spatialObject")

    private val setOfStringAdapter: JsonAdapter<Set<String>> = moshi.adapter(Types.newParameterizedType(Set::class.java,
            String::class.java), emptySet(), "cachedCriterionProviderKeys")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "lastEvaluation")

    @Volatile
    private var constructorRef: Constructor<FenceFilter>? = null

    override fun toString(): String {
        // The capacity of 33 matches the length of the text built here.
        return buildString(33) {
            append("GeneratedJsonAdapter(").append("FenceFilter").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): FenceFilter? {
        // Starts with every bit set. Reading a defaulted parameter clears the bit at its
        // constructor position (id 2, filterType 3, criterionProviderKey 4, fences 5,
        // spatialObject 6), so a bit still set later means the default is used.
        var mask0 = -1
        reader.beginObject()
        var fence: Fence? = null
        var name: String? = null
        var id: String? = null
        var filterType: String? = null
        var criterionProviderKey: String? = null
        var fences: Set<Fence>? = null
        var spatialObject: ISpatialObject? = null
        var cachedCriterionProviderKeys: Set<String>? = null
        var lastEvaluation: Boolean? = null
        // A key seen twice overwrites the earlier value, while a JSON null for any known key
        // throws instead of keeping the old value.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields in the
                    // input do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // fence and name have no mask bits because they have no defaults; their
                    // presence is checked after the loop.
                    fence = fenceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fence",
                            "fence", reader)
                }
                1 -> {
                    name = (stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name", reader))
                }
                2 -> {
                    id = (stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader))
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    filterType = (stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("filterType",
                            "filterType", reader))
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    criterionProviderKey = (stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("criterionProviderKey",
                                    "criterionProviderKey", reader))
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    fences = (setOfFenceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fences",
                            "fences", reader))
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    spatialObject = (iSpatialObjectAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("spatialObject", "spatialObject", reader))
                    mask0 = mask0 and 0x00000040.inv()
                }
                // This key and lastEvaluation clear no bit because they are not constructor
                // parameters; both are assigned after the object is built.
                7 -> {
                    cachedCriterionProviderKeys = (setOfStringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("cachedCriterionProviderKeys",
                                    "cachedCriterionProviderKeys", reader))
                }
                8 -> {
                    lastEvaluation = (booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("lastEvaluation", "lastEvaluation", reader))
                }
            }
        }
        reader.endObject()
        // 0xffffff83 is -1 with bits 2 through 6 cleared, meaning all five defaulted parameters
        // were read. Bits 0 and 1 always stay set. The !! below cannot fail here, since each value
        // was read and a null read would already have thrown.
        if (mask0 == 0xffffff83.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return FenceFilter(
                    fence = fence ?: throw Util.missingProperty("fence", "fence", reader),
                    name = name ?: throw Util.missingProperty("name", "name", reader),
                    id = id!!,
                    filterType = filterType!!,
                    criterionProviderKey = criterionProviderKey!!,
                    fences = fences!!,
                    spatialObject = spatialObject!!
            ).apply {
                // When a key was absent, the instance keeps the value its own initializer set
                // rather than being reset.
                this.cachedCriterionProviderKeys = cachedCriterionProviderKeys
                        ?: this.cachedCriterionProviderKeys
                this.lastEvaluation = lastEvaluation ?: this.lastEvaluation
            }
        } else {
            // Reflectively invoke the synthetic defaults constructor, which invokes the real constructor
            @Suppress("UNCHECKED_CAST")
            val constructor = this.constructorRef ?: FenceFilter::class.java.getDeclaredConstructor(Fence::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java, Set::class.java,
                    ISpatialObject::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }

            // The required properties are checked before the reflective call, so a missing fence
            // or name throws a missing-property error naming the JSON path instead of failing
            // inside the constructor.
            val fenceArg = fence ?: throw Util.missingProperty("fence", "fence", reader)
            val nameArg = name ?: throw Util.missingProperty("name", "name", reader)
            // For example, input lacking only "fences" leaves the mask at 0xffffffa3 with bit 5
            // set, so the constructor substitutes the default for fences and ignores the null
            // passed in that slot. The trailing null fills the marker parameter.
            val result = constructor.newInstance(
                    fenceArg,
                    nameArg,
                    id,
                    filterType,
                    criterionProviderKey,
                    fences,
                    spatialObject,
                    mask0,
                    null
            )
            result.cachedCriterionProviderKeys = cachedCriterionProviderKeys
                    ?: result.cachedCriterionProviderKeys
            result.lastEvaluation = lastEvaluation ?: result.lastEvaluation
            return result
        }
    }

    override fun toJson(writer: JsonWriter, value_: FenceFilter?) {
        // Only non-null values are written; a null value throws.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written, including the two non-constructor properties, using the same names
        // as the read table, so output read back by fromJson restores all nine values.
        writer.beginObject()
        writer.name("fence")
        fenceAdapter.toJson(writer, value_.fence)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("filterType")
        stringAdapter.toJson(writer, value_.filterType)
        writer.name("criterionProviderKey")
        stringAdapter.toJson(writer, value_.criterionProviderKey)
        writer.name("fences")
        setOfFenceAdapter.toJson(writer, value_.fences)
        writer.name("spatialObject")
        iSpatialObjectAdapter.toJson(writer, value_.spatialObject)
        writer.name("cachedCriterionProviderKeys")
        setOfStringAdapter.toJson(writer, value_.cachedCriterionProviderKeys)
        writer.name("lastEvaluation")
        booleanAdapter.toJson(writer, value_.lastEvaluation)
        writer.endObject()
    }
}
