/*
 * Converts RemoteConfig to and from JSON objects with Moshi. Primitives, HeartBeatConfig,
 * TempoConfig and VenueType are handled by adapters taken from the Moshi instance when this
 * adapter is built. Reading walks the object once: each key is matched against the options table,
 * its value is stored in a local, and that key's bit in an integer mask is cleared. If every key
 * was seen, the primary constructor is called directly. Otherwise a reflective constructor that
 * fills defaults for the still-set bits is looked up, cached in constructorRef and reused. Writing
 * emits all seventeen keys in the order of the options table.
 */
package au.com.melmeren.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * All nested adapters are resolved once here, at construction, rather than on each fromJson or
 * toJson call.
 */
class RemoteConfigJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteConfig>() {

    /**
     * The position of each name is the index selectName returns, and it also fixes the mask bit
     * for that field: index i clears bit 1 shl i, so checkoutTimeAccuracy at index 7 clears 128.
     * Reordering this list means changing the when branches and their bit values to match.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "applicationLoggingEnabled",
            "beaconActivationCoefficient",
            "beaconActivationDistance",
            "beaconCooloffCycleSecs",
            "beaconDiscoveyCycleSecs",
            "beaconReevaluationDistance",
            "checkoutDistanceAccuracy",
            "checkoutTimeAccuracy",
            "enableAlarmClock",
            "filteringEnabled",
            "heartbeat",
            "tempo",
            "trackingOnGpsAccuracyThreshold",
            "triggeringOnGpsAccuracyThreshold",
            "triggeringOnWifiAccuracyThreshold",
            "useCaseType",
            "remoteConfigUpdateInterval"
        )

    /**
     * One adapter serves all three Boolean fields; the name passed is that of the first field
     * using it.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter<Boolean>(
            Boolean::class.javaPrimitiveType,
            emptySet(),
            "applicationLoggingEnabled"
        )

    /**
     * Shared by all eight Double fields, for both reading and writing.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter<Double>(
            Double::class.javaPrimitiveType,
            emptySet(),
            "beaconActivationCoefficient"
        )

    /**
     * Shared by the three Int fields: beaconCooloffCycleSecs, beaconDiscoveyCycleSecs and
     * remoteConfigUpdateInterval.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter<Int>(
            Int::class.javaPrimitiveType,
            emptySet(),
            "beaconCooloffCycleSecs"
        )

    /**
     * Nested objects are read and written by their own adapters, so missing keys inside them are
     * handled there and not by this class's mask.
     */
    private val heartBeatConfigAdapter: JsonAdapter<HeartBeatConfig> =
        moshi.adapter<HeartBeatConfig>(
            HeartBeatConfig::class.java,
            emptySet(),
            "heartbeat"
        )

    private val tempoConfigAdapter: JsonAdapter<TempoConfig> =
        moshi.adapter<TempoConfig>(
            TempoConfig::class.java,
            emptySet(),
            "tempo"
        )

    private val venueTypeAdapter: JsonAdapter<VenueType> =
        moshi.adapter<VenueType>(
            VenueType::class.java,
            emptySet(),
            "useCaseType"
        )

    /**
     * Holds the defaults-filling constructor after its first lookup. Two threads can both find it
     * null and both look it up; each stores an equivalent constructor, so whichever write lands
     * last is kept.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteConfig>? = null

    /**
     * Keys may arrive in any order. Unknown keys are ignored, and a repeated key keeps its last
     * value, because its bit is simply cleared again.
     */
    override fun fromJson(reader: JsonReader): RemoteConfig? = reader.run {
        // These starting values matter only for keys that never appear. Such a key's bit stays
        // set, and for a parameter with a declared default, the constructor uses that default
        // instead of the value passed.
        var applicationLoggingEnabled: Boolean? = false
        var beaconActivationCoefficient: Double? = 0.0
        var beaconActivationDistance: Double? = 0.0
        var beaconCooloffCycleSecs: Int? = 0
        var beaconDiscoveryCycleSecs: Int? = 0
        var beaconReevaluationDistance: Double? = 0.0
        var checkoutDistanceAccuracy: Double? = 0.0
        var checkoutTimeAccuracy: Double? = 0.0
        var enableAlarmClock: Boolean? = false
        var filteringEnabled: Boolean? = false
        var heartBeatConfig: HeartBeatConfig? = null
        var tempo: TempoConfig? = null
        var trackingOnGpsAccuracyThreshold: Double? = 0.0
        var triggeringOnGpsAccuracyThreshold: Double? = 0.0
        var triggeringOnWifiAccuracyThreshold: Double? = 0.0
        var useCaseType: VenueType? = null
        var remoteConfigUpdateInterval: Int? = 0
        // Starts with all 32 bits set. Each field read clears its own bit, so afterwards a set bit
        // among the low 17 marks an absent key.
        var mask = -1

        // Fails unless the next token opens an object, so an array or a bare primitive here is
        // rejected.
        beginObject()
        while (hasNext()) {
            // Returns the key's index in options, or -1 for any name not listed.
            when (selectName(options)) {
                0 -> {
                    // A key that is present but null throws here instead of falling back to a
                    // default; only an absent key gets the default.
                    applicationLoggingEnabled = booleanAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "applicationLoggingEnabled", "applicationLoggingEnabled", this
                        )
                    // Index 0 clears bit value 1; each later index doubles the value, up to 65536
                    // for index 16.
                    mask = mask and 1.inv()
                }
                1 -> {
                    beaconActivationCoefficient = doubleAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "beaconActivationCoefficient",
                            "beaconActivationCoefficient",
                            this
                        )
                    mask = mask and 2.inv()
                }
                2 -> {
                    beaconActivationDistance = doubleAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "beaconActivationDistance", "beaconActivationDistance", this
                        )
                    mask = mask and 4.inv()
                }
                3 -> {
                    beaconCooloffCycleSecs = intAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "beaconCooloffCycleSecs", "beaconCooloffCycleSecs", this
                        )
                    mask = mask and 8.inv()
                }
                4 -> {
                    // The JSON key matched at index 4 is beaconDiscoveyCycleSecs, the same
                    // spelling toJson writes. It is held in the local beaconDiscoveryCycleSecs.
                    beaconDiscoveryCycleSecs = intAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "beaconDiscoveyCycleSecs", "beaconDiscoveyCycleSecs", this
                        )
                    mask = mask and 16.inv()
                }
                5 -> {
                    beaconReevaluationDistance = doubleAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "beaconReevaluationDistance", "beaconReevaluationDistance", this
                        )
                    mask = mask and 32.inv()
                }
                6 -> {
                    checkoutDistanceAccuracy = doubleAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "checkoutDistanceAccuracy", "checkoutDistanceAccuracy", this
                        )
                    mask = mask and 64.inv()
                }
                7 -> {
                    checkoutTimeAccuracy = doubleAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "checkoutTimeAccuracy", "checkoutTimeAccuracy", this
                        )
                    mask = mask and 128.inv()
                }
                8 -> {
                    enableAlarmClock = booleanAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "enableAlarmClock", "enableAlarmClock", this
                        )
                    mask = mask and 256.inv()
                }
                9 -> {
                    filteringEnabled = booleanAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "filteringEnabled", "filteringEnabled", this
                        )
                    mask = mask and 512.inv()
                }
                10 -> {
                    // A JSON null for heartbeat is rejected, so on the all-present path the later
                    // cast to HeartBeatConfig always has a value.
                    heartBeatConfig = heartBeatConfigAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull("heartbeat", "heartbeat", this)
                    mask = mask and 1024.inv()
                }
                11 -> {
                    // Parsing recurses into the adapter Moshi returned for TempoConfig, and the
                    // reader advances past the whole nested object.
                    tempo = tempoConfigAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull("tempo", "tempo", this)
                    mask = mask and 2048.inv()
                }
                12 -> {
                    trackingOnGpsAccuracyThreshold = doubleAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "trackingOnGpsAccuracyThreshold",
                            "trackingOnGpsAccuracyThreshold",
                            this
                        )
                    mask = mask and 4096.inv()
                }
                13 -> {
                    triggeringOnGpsAccuracyThreshold = doubleAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "triggeringOnGpsAccuracyThreshold",
                            "triggeringOnGpsAccuracyThreshold",
                            this
                        )
                    mask = mask and 8192.inv()
                }
                14 -> {
                    triggeringOnWifiAccuracyThreshold = doubleAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "triggeringOnWifiAccuracyThreshold",
                            "triggeringOnWifiAccuracyThreshold",
                            this
                        )
                    mask = mask and 16384.inv()
                }
                15 -> {
                    // useCaseType is decoded by the VenueType adapter; as with the other fields, a
                    // null token throws.
                    useCaseType = venueTypeAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull("useCaseType", "useCaseType", this)
                    mask = mask and 32768.inv()
                }
                16 -> {
                    remoteConfigUpdateInterval = intAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull(
                            "remoteConfigUpdateInterval", "remoteConfigUpdateInterval", this
                        )
                    // Index 16 is the last field; clearing 65536 completes the low 17 bits.
                    mask = mask and 65536.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    // skipName, then skipValue, discards both the unknown key and its whole value,
                    // including any nested object or array, so the loop resumes at the next key.
                    skipValue()
                }
            }
        }
        // Consumes the closing brace, leaving the reader positioned after this object for the
        // caller or an enclosing adapter.
        endObject()
        // -131072 is -1 with bits 0 through 16 cleared, meaning all 17 keys were read. For
        // example, an object missing only tempo leaves bit 11 set, giving -131072 + 2048 =
        // -129024, which takes the else branch.
        if (mask == -131072) {
            // A bit is cleared only after a non-null assignment, so on this branch every !! and as
            // cast below has a value.
            RemoteConfig(
                applicationLoggingEnabled = applicationLoggingEnabled!!,
                beaconActivationCoefficient = beaconActivationCoefficient!!,
                beaconActivationDistance = beaconActivationDistance!!,
                beaconCooloffCycleSecs = beaconCooloffCycleSecs!!,
                beaconDiscoveyCycleSecs = beaconDiscoveryCycleSecs!!,
                beaconReevaluationDistance = beaconReevaluationDistance!!,
                checkoutDistanceAccuracy = checkoutDistanceAccuracy!!,
                checkoutTimeAccuracy = checkoutTimeAccuracy!!,
                enableAlarmClock = enableAlarmClock!!,
                filteringEnabled = filteringEnabled!!,
                heartbeat = heartBeatConfig as HeartBeatConfig,
                tempo = tempo as TempoConfig,
                trackingOnGpsAccuracyThreshold = trackingOnGpsAccuracyThreshold!!,
                triggeringOnGpsAccuracyThreshold = triggeringOnGpsAccuracyThreshold!!,
                triggeringOnWifiAccuracyThreshold = triggeringOnWifiAccuracyThreshold!!,
                useCaseType = useCaseType as VenueType,
                remoteConfigUpdateInterval = remoteConfigUpdateInterval!!,
            )
        } else {
            // The parameter types are the 17 fields in constructor order, then an Int for the
            // mask, then the marker type Kotlin uses for constructors with default arguments. Any
            // change to RemoteConfig's constructor must be mirrored in this list.
            val localConstructor: Constructor<RemoteConfig> = this@RemoteConfigJsonAdapter.constructorRef ?:
            RemoteConfig::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType,
                Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                HeartBeatConfig::class.java,
                TempoConfig::class.java,
                Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType,
                VenueType::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).apply {
                // Storing the constructor lets later objects with missing keys skip the reflective
                // lookup.
                this@RemoteConfigJsonAdapter.constructorRef = this
            }
            // The mask tells the constructor which arguments to replace with declared defaults,
            // and the final null fills the marker slot. An absent heartbeat, tempo or useCaseType
            // arrives here as null.
            localConstructor.newInstance(
                applicationLoggingEnabled,
                beaconActivationCoefficient,
                beaconActivationDistance,
                beaconCooloffCycleSecs,
                beaconDiscoveryCycleSecs,
                beaconReevaluationDistance,
                checkoutDistanceAccuracy,
                checkoutTimeAccuracy,
                enableAlarmClock,
                filteringEnabled,
                heartBeatConfig,
                tempo,
                trackingOnGpsAccuracyThreshold,
                triggeringOnGpsAccuracyThreshold,
                triggeringOnWifiAccuracyThreshold,
                useCaseType,
                remoteConfigUpdateInterval,
                mask, 
                null
            )
        }
    }

    /**
     * Writes all fields of value_ as one JSON object. A null value_ throws, so a nullable position
     * needs this adapter wrapped with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: RemoteConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.run {
            // Each name is written right before its value, in the same order as options, so output
            // read back by fromJson clears every bit and takes the direct-constructor path.
            beginObject()
            name("applicationLoggingEnabled")
            booleanAdapter.toJson(writer, value_.applicationLoggingEnabled)
            name("beaconActivationCoefficient")
            doubleAdapter.toJson(writer, value_.beaconActivationCoefficient)
            name("beaconActivationDistance")
            doubleAdapter.toJson(writer, value_.beaconActivationDistance)
            name("beaconCooloffCycleSecs")
            intAdapter.toJson(writer, value_.beaconCooloffCycleSecs)
            name("beaconDiscoveyCycleSecs")
            intAdapter.toJson(writer, value_.beaconDiscoveyCycleSecs)
            name("beaconReevaluationDistance")
            doubleAdapter.toJson(writer, value_.beaconReevaluationDistance)
            name("checkoutDistanceAccuracy")
            doubleAdapter.toJson(writer, value_.checkoutDistanceAccuracy)
            name("checkoutTimeAccuracy")
            doubleAdapter.toJson(writer, value_.checkoutTimeAccuracy)
            name("enableAlarmClock")
            booleanAdapter.toJson(writer, value_.enableAlarmClock)
            name("filteringEnabled")
            booleanAdapter.toJson(writer, value_.filteringEnabled)
            name("heartbeat")
            heartBeatConfigAdapter.toJson(writer, value_.heartbeat)
            name("tempo")
            tempoConfigAdapter.toJson(writer, value_.tempo)
            name("trackingOnGpsAccuracyThreshold")
            doubleAdapter.toJson(writer, value_.trackingOnGpsAccuracyThreshold)
            name("triggeringOnGpsAccuracyThreshold")
            doubleAdapter.toJson(writer, value_.triggeringOnGpsAccuracyThreshold)
            name("triggeringOnWifiAccuracyThreshold")
            doubleAdapter.toJson(writer, value_.triggeringOnWifiAccuracyThreshold)
            name("useCaseType")
            venueTypeAdapter.toJson(writer, value_.useCaseType)
            name("remoteConfigUpdateInterval")
            intAdapter.toJson(writer, value_.remoteConfigUpdateInterval)
            endObject()
        }
    }

    /**
     * 34 is the exact length of the result: 21 characters for GeneratedJsonAdapter(, 12 for
     * RemoteConfig and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("RemoteConfig").append(')')
    }
}
