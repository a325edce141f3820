/*
 * Reads and writes BeaconFilter objects as JSON objects with ten named keys, passing each value to
 * an adapter taken from the Moshi instance at construction. fromJson collects values into locals
 * by their position in the options list and records in a bitmask which constructor-defaulted
 * values arrived. It then calls either the direct constructor or a reflectively found one that
 * applies defaults for the missing values. cachedCriterionProviderKeys and lastEvaluation are not
 * constructor arguments, so they are assigned onto the built object afterwards. toJson writes all
 * ten keys in one fixed order and rejects a null filter.
 */
package au.com.melmeren.application.model.filter.impl

import au.com.melmeren.application.model.Proximity
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.model.geo.ISpatialObject
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BeaconFilterJsonAdapter(moshi: Moshi) : JsonAdapter<BeaconFilter>() {
    /**
     * Positions in this list are the indices selectName returns, so the when branches in fromJson
     * depend on this order; inserting a key here shifts every branch after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("state", "beacon", "proximity",
            "filterName", "id", "filterType", "criterionProviderKey", "spatialObject",
            "cachedCriterionProviderKeys", "lastEvaluation")

    /**
     * This one String adapter serves all five string keys: state, filterName, id, filterType and
     * criterionProviderKey.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "state")

    private val beaconAdapter: JsonAdapter<Beacon> = moshi.adapter(Beacon::class.java, emptySet(),
            "beacon")

    private val proximityAdapter: JsonAdapter<Proximity> = moshi.adapter(Proximity::class.java,
            emptySet(), "proximity")

    private val iSpatialObjectAdapter: JsonAdapter<ISpatialObject> =
            moshi.adapter(ISpatialObject::class.java, emptySet(), "spatialObject")

    /**
     * Built for a parameterized MutableSet of String, so the adapter handles a JSON array of
     * strings.
     */
    private val setOfStringAdapter: JsonAdapter<Set<String>> =
            moshi.adapter(Types.newParameterizedType(MutableSet::class.java, String::class.java),
            emptySet(), "cachedCriterionProviderKeys")

    /**
     * Looked up by the primitive boolean class rather than the boxed one.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "lastEvaluation")

    /**
     * Holds a lazily cached reflective lookup of the mask-taking constructor. Volatile makes a
     * write from one thread visible to others, and two threads that race only repeat the same
     * lookup.
     */
    @Volatile
    private var constructorRef: Constructor<BeaconFilter>? = null

    override fun toString(): String = "GeneratedJsonAdapter(BeaconFilter)"

    override fun fromJson(reader: JsonReader): BeaconFilter {
        reader.beginObject()
        // Starts with every bit set, and each defaulted constructor value that is read clears its
        // own bit, so the bits still set afterwards mark arguments to default. Beacon owns bit 2
        // but never clears it, because it has no default.
        var mask = -1
        var state: String? = null
        var beacon: Beacon? = null
        var proximity: Proximity? = null
        var filterName: String? = null
        var id: String? = null
        var filterType: String? = null
        var criterionProviderKey: String? = null
        var spatialObject: ISpatialObject? = null
        var cachedCriterionProviderKeys: Set<String>? = null
        var lastEvaluation: Boolean? = null
        while (reader.hasNext()) {
            // selectName returns the matching index, or -1 without consuming an unknown name,
            // which is why that branch skips both the name and its value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for any known key throws here instead of leaving the local null,
                    // so leaving the key out is the only way to get a default.
                    state = stringAdapter.fromJson(reader)
                    if (state == null) {
                        throw Util.unexpectedNull("state", "state", reader)
                    }
                    mask = mask and (1.inv())
                }
                1 -> {
                    // Beacon clears no mask bit, so a missing beacon is only caught after the
                    // loop, by missingProperty in either branch.
                    beacon = beaconAdapter.fromJson(reader)
                    if (beacon == null) {
                        throw Util.unexpectedNull("beacon", "beacon", reader)
                    }
                }
                2 -> {
                    proximity = proximityAdapter.fromJson(reader)
                    if (proximity == null) {
                        throw Util.unexpectedNull("proximity", "proximity", reader)
                    }
                    mask = mask and (4.inv())
                }
                3 -> {
                    filterName = stringAdapter.fromJson(reader)
                    if (filterName == null) {
                        throw Util.unexpectedNull("filterName", "filterName", reader)
                    }
                    mask = mask and (8.inv())
                }
                4 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                    mask = mask and (16.inv())
                }
                5 -> {
                    filterType = stringAdapter.fromJson(reader)
                    if (filterType == null) {
                        throw Util.unexpectedNull("filterType", "filterType", reader)
                    }
                    mask = mask and (32.inv())
                }
                6 -> {
                    criterionProviderKey = stringAdapter.fromJson(reader)
                    if (criterionProviderKey == null) {
                        throw Util.unexpectedNull("criterionProviderKey", "criterionProviderKey",
                                reader)
                    }
                    mask = mask and (64.inv())
                }
                7 -> {
                    spatialObject = iSpatialObjectAdapter.fromJson(reader)
                    if (spatialObject == null) {
                        throw Util.unexpectedNull("spatialObject", "spatialObject", reader)
                    }
                    mask = mask and (128.inv())
                }
                8 -> {
                    // These last two keys clear no mask bits because they are applied to the
                    // object after it is constructed.
                    cachedCriterionProviderKeys = setOfStringAdapter.fromJson(reader)
                    if (cachedCriterionProviderKeys == null) {
                        throw Util.unexpectedNull("cachedCriterionProviderKeys",
                                "cachedCriterionProviderKeys", reader)
                    }
                }
                9 -> {
                    lastEvaluation = booleanAdapter.fromJson(reader)
                    if (lastEvaluation == null) {
                        throw Util.unexpectedNull("lastEvaluation", "lastEvaluation", reader)
                    }
                }
            }
        }
        reader.endObject()
        // -254 means every defaulted property was present, so the full constructor can be used
        val result: BeaconFilter = if (mask == -254) {
            // The seven cleared bits are 1+4+8+16+32+64+128 = 253, and -1 with them cleared is
            // -254. If "id" were absent, bit 16 would stay set, giving -238, and the else branch
            // would run. Here -254 proves each cast value was read non-null.
            BeaconFilter(
                    state as String,
                    beacon ?: throw Util.missingProperty("beacon", "beacon", reader),
                    proximity as Proximity,
                    filterName as String,
                    id as String,
                    filterType as String,
                    criterionProviderKey as String,
                    spatialObject as ISpatialObject)
        } else {
            // Looks up the constructor taking the eight values plus an Int mask and a marker
            // parameter. Under Kotlin's default-argument scheme, each set mask bit makes the
            // parameter at that position use its default. The trailing null fills the marker.
            val localConstructor: Constructor<BeaconFilter> = this.constructorRef ?:
                    BeaconFilter::class.java.getDeclaredConstructor(String::class.java, Beacon::class.java,
                    Proximity::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, ISpatialObject::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            localConstructor.newInstance(
                    state,
                    beacon ?: throw Util.missingProperty("beacon", "beacon", reader),
                    proximity,
                    filterName,
                    id,
                    filterType,
                    criterionProviderKey,
                    spatialObject,
                    mask,
                    null)
        }
        // Assigns the read set only when the key appeared; otherwise the value the constructor
        // gave the property is kept. lastEvaluation on the next line follows the same rule.
        result.cachedCriterionProviderKeys = (cachedCriterionProviderKeys ?:
                result.cachedCriterionProviderKeys)
        result.lastEvaluation = (lastEvaluation ?: result.lastEvaluation)
        return result
    }

    override fun toJson(writer: JsonWriter, value_: BeaconFilter?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written every time, in the same order as the options list, so the output
        // includes the two properties set after construction and can be read back by fromJson.
        writer.beginObject()
        writer.name("state")
        stringAdapter.toJson(writer, value_.state)
        writer.name("beacon")
        beaconAdapter.toJson(writer, value_.beacon)
        writer.name("proximity")
        proximityAdapter.toJson(writer, value_.proximity)
        writer.name("filterName")
        stringAdapter.toJson(writer, value_.filterName)
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("filterType")
        stringAdapter.toJson(writer, value_.filterType)
        writer.name("criterionProviderKey")
        stringAdapter.toJson(writer, value_.criterionProviderKey)
        writer.name("spatialObject")
        iSpatialObjectAdapter.toJson(writer, value_.spatialObject)
        writer.name("cachedCriterionProviderKeys")
        setOfStringAdapter.toJson(writer, value_.cachedCriterionProviderKeys)
        writer.name("lastEvaluation")
        booleanAdapter.toJson(writer, value_.lastEvaluation)
        writer.endObject()
    }
}
