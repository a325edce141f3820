/*
 * Converts a FenceExitedEvent to and from a JSON object using Moshi, handing each field to an
 * adapter that the Moshi instance supplies when this adapter is built. fromJson reads names in any
 * order into nullable locals and records in a bit mask which of eventTime and localEventTime
 * appeared. If both appeared it calls the normal constructor; otherwise it calls a constructor
 * found by reflection, which fills the missing ones from their Kotlin defaults. toJson writes all
 * nine fields in a fixed order. The only state kept between calls is the cached reflective
 * constructor.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.model.TriggerEvent.FenceExitedEvent
import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.UUID
import org.threeten.bp.Instant

class TriggerEvent_FenceExitedEventJsonAdapter(moshi: Moshi) :
        JsonAdapter<FenceExitedEvent>() {
    /**
     * The order here matters: selectName returns the index of the matched name in this list, and
     * the branches in fromJson are keyed by those indices. Reordering or inserting a name means
     * renumbering both the branches and the mask bits.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fenceId",
            "fenceName", "distance", "distanceRequired", "dwellTime", "locations",
            "applicationState", "eventTime", "localEventTime")

    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java,
            emptySet(), "fenceId")

    /**
     * One adapter serves both fenceName and localEventTime, just as doubleAdapter serves both
     * distance and distanceRequired.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "fenceName")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
            emptySet(), "distance")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
            emptySet(), "dwellTime")

    private val listOfRealLocationDetailsAdapter: JsonAdapter<List<RealLocationDetails>> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
                    RealLocationDetails::class.java), emptySet(), "locations")

    private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter(AppState::class.java,
            emptySet(), "applicationState")

    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java,
            emptySet(), "eventTime")

    /**
     * Filled on the first pass through the defaults branch of fromJson and reused after that. It
     * is volatile so that a constructor stored by one thread is seen by others; two threads racing
     * only repeat the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<FenceExitedEvent>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(TriggerEvent.FenceExitedEvent)"
    }

    override fun fromJson(reader: JsonReader): FenceExitedEvent? {
        reader.beginObject()
        var fenceId: UUID? = null
        var fenceName: String? = null
        var distance: Double? = null
        var distanceRequired: Double? = null
        var dwellTime: Long? = null
        var locations: List<RealLocationDetails>? = null
        var applicationState: AppState? = null
        var eventTime: Instant? = null
        var localEventTime: String? = null
        // Bit i stands for constructor parameter i, and a set bit means "use the default". The
        // mask starts as -1 with every bit set, and only the bits of the two optional fields ever
        // get cleared.
        var mask0 = -1
        while (reader.hasNext()) {
            // If a name appears twice in the input it is read twice, and the later value
            // overwrites the earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    fenceId = uUIDAdapter.fromJson(reader)
                    // A JSON null for a non-null property fails here with unexpectedNull. A
                    // property that is absent altogether fails later, with missingProperty.
                    if (fenceId == null) {
                        throw Util.unexpectedNull("fenceId", "fenceId", reader)
                    }
                }
                1 -> {
                    fenceName = stringAdapter.fromJson(reader)
                    if (fenceName == null) {
                        throw Util.unexpectedNull("fenceName", "fenceName", reader)
                    }
                }
                2 -> {
                    distance = doubleAdapter.fromJson(reader)
                    if (distance == null) {
                        throw Util.unexpectedNull("distance", "distance", reader)
                    }
                }
                3 -> {
                    distanceRequired = doubleAdapter.fromJson(reader)
                    if (distanceRequired == null) {
                        throw Util.unexpectedNull("distanceRequired", "distanceRequired",
                                reader)
                    }
                }
                4 -> {
                    dwellTime = longAdapter.fromJson(reader)
                    if (dwellTime == null) {
                        throw Util.unexpectedNull("dwellTime", "dwellTime", reader)
                    }
                }
                5 -> {
                    locations = listOfRealLocationDetailsAdapter.fromJson(reader)
                    if (locations == null) {
                        throw Util.unexpectedNull("locations", "locations", reader)
                    }
                }
                6 -> {
                    applicationState = appStateAdapter.fromJson(reader)
                    if (applicationState == null) {
                        throw Util.unexpectedNull("applicationState", "applicationState",
                                reader)
                    }
                }
                7 -> {
                    eventTime = instantAdapter.fromJson(reader)
                    if (eventTime == null) {
                        throw Util.unexpectedNull("eventTime", "eventTime", reader)
                    }
                    // -129 is the inverse of 128, so this clears bit 7; eventTime is parameter 7.
                    mask0 = mask0 and -129
                }
                8 -> {
                    localEventTime = stringAdapter.fromJson(reader)
                    if (localEventTime == null) {
                        throw Util.unexpectedNull("localEventTime", "localEventTime",
                                reader)
                    }
                    // -257 is the inverse of 256, so this clears bit 8 for localEventTime.
                    mask0 = mask0 and -257
                }
            }
        }
        reader.endObject()
        // -385 is the inverse of 384 (128 + 256), meaning both optional fields arrived and every
        // parameter has a value. If only eventTime arrived, mask0 is -129, bit 8 is still set, and
        // the else branch runs.
        if (mask0 == -385) {
            // The two casts at the end cannot fail, because mask0 shows both values were assigned.
            return FenceExitedEvent(
                    fenceId ?: throw Util.missingProperty("fenceId", "fenceId", reader),
                    fenceName ?: throw Util.missingProperty("fenceName", "fenceName", reader),
                    distance ?: throw Util.missingProperty("distance", "distance", reader),
                    distanceRequired ?: throw Util.missingProperty("distanceRequired",
                            "distanceRequired", reader),
                    dwellTime ?: throw Util.missingProperty("dwellTime", "dwellTime", reader),
                    locations ?: throw Util.missingProperty("locations", "locations", reader),
                    applicationState ?: throw Util.missingProperty("applicationState",
                            "applicationState", reader),
                    eventTime as Instant,
                    localEventTime as String
            )
        } else {
            // Kotlin's defaults constructor takes the normal parameters plus an Int mask and a
            // DefaultConstructorMarker. For each parameter whose mask bit is set, it computes the
            // default and ignores the value passed in.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                    FenceExitedEvent::class.java.getDeclaredConstructor(UUID::class.java,
                            String::class.java, Double::class.java, Double::class.java,
                            Long::class.javaPrimitiveType, List::class.java, AppState::class.java,
                            Instant::class.java, String::class.java, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                                this.constructorRef = it
                            }
            // Required properties still throw missingProperty before the reflective call.
            // eventTime and localEventTime may be null at this point; each null one has its bit
            // still set in mask0, so the constructor replaces it with its default.
            return localConstructor.newInstance(
                    fenceId ?: throw Util.missingProperty("fenceId", "fenceId", reader),
                    fenceName ?: throw Util.missingProperty("fenceName", "fenceName", reader),
                    distance ?: throw Util.missingProperty("distance", "distance", reader),
                    distanceRequired ?: throw Util.missingProperty("distanceRequired",
                            "distanceRequired", reader),
                    dwellTime ?: throw Util.missingProperty("dwellTime", "dwellTime", reader),
                    locations ?: throw Util.missingProperty("locations", "locations", reader),
                    applicationState ?: throw Util.missingProperty("applicationState",
                            "applicationState", reader),
                    eventTime,
                    localEventTime,
                    mask0,
                    /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FenceExitedEvent?) {
        if (value_ == null) {
            // A null value is rejected outright; callers that need null written as JSON null wrap
            // this adapter with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }
        // Every field is written, including those that were filled from defaults, so the output
        // always holds all nine names whatever the input held.
        writer.beginObject()
        writer.name("fenceId")
        uUIDAdapter.toJson(writer, value_.fenceId)

        writer.name("fenceName")
        stringAdapter.toJson(writer, value_.fenceName)

        writer.name("distance")
        doubleAdapter.toJson(writer, value_.distance)

        writer.name("distanceRequired")
        doubleAdapter.toJson(writer, value_.distanceRequired)

        writer.name("dwellTime")
        longAdapter.toJson(writer, value_.dwellTime)

        writer.name("locations")
        listOfRealLocationDetailsAdapter.toJson(writer, value_.locations)

        writer.name("applicationState")
        appStateAdapter.toJson(writer, value_.applicationState)

        writer.name("eventTime")
        instantAdapter.toJson(writer, value_.eventTime)

        writer.name("localEventTime")
        stringAdapter.toJson(writer, value_.localEventTime)

        writer.endObject()
    }
}
