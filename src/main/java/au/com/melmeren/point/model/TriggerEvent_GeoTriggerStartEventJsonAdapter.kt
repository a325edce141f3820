/*
 * Converts a GeoTriggerStartEvent to and from a JSON object with three fields. applicationState is
 * required, while eventTime and localEventTime may be absent and then take their constructor
 * defaults. fromJson collects values into locals and clears a mask bit for each optional field it
 * finds. It then calls either the normal constructor or a cached reflective defaults constructor,
 * depending on that mask. toJson always writes all three fields in the same order.
 */
package au.com.melmeren.point.model

import au.com.melmeren.point.model.TriggerEvent.GeoTriggerStartEvent
import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.threeten.bp.Instant

class TriggerEvent_GeoTriggerStartEventJsonAdapter(moshi: Moshi) :
        JsonAdapter<GeoTriggerStartEvent>() {
    /**
     * selectName returns the index in this list, and the branches in fromJson use those indices,
     * so the order must stay in step with them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("applicationState",
            "eventTime", "localEventTime")

    private val appStateAdapter: JsonAdapter<AppState> = moshi.adapter(AppState::class.java,
            emptySet(), "applicationState")

    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java,
            emptySet(), "eventTime")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "localEventTime")

    /**
     * Looked up only when an optional field is missing, then kept; volatile so every thread sees
     * the stored constructor.
     */
    @Volatile
    private var constructorRef: Constructor<GeoTriggerStartEvent>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(TriggerEvent.GeoTriggerStartEvent)"
    }

    override fun fromJson(reader: JsonReader): GeoTriggerStartEvent? {
        reader.beginObject()
        var applicationState: AppState? = null
        var eventTime: Instant? = null
        var localEventTime: String? = null
        // Bits 1 and 2 stand for eventTime and localEventTime; a bit still set at the end means
        // that parameter takes its default.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    applicationState = appStateAdapter.fromJson(reader)
                    if (applicationState == null) {
                        throw Util.unexpectedNull("applicationState", "applicationState",
                                reader)
                    }
                }
                1 -> {
                    eventTime = instantAdapter.fromJson(reader)
                    if (eventTime == null) {
                        throw Util.unexpectedNull("eventTime", "eventTime", reader)
                    }
                    // -3 is the inverse of 2, which clears bit 1.
                    mask0 = mask0 and -3
                }
                2 -> {
                    localEventTime = stringAdapter.fromJson(reader)
                    if (localEventTime == null) {
                        throw Util.unexpectedNull("localEventTime", "localEventTime",
                                reader)
                    }
                    // -5 is the inverse of 4, which clears bit 2.
                    mask0 = mask0 and -5
                }
            }
        }
        reader.endObject()
        // -7 is the inverse of 6, so both optional fields were read. With only localEventTime
        // present, mask0 is -5; bit 1 is still set, so eventTime comes from its default through
        // the else branch.
        if (mask0 == -7) {
            return GeoTriggerStartEvent(
                    applicationState ?: throw Util.missingProperty("applicationState",
                            "applicationState", reader),
                    eventTime as Instant,
                    localEventTime as String
            )
        } else {
            // The reflective lookup adds an Int mask and a DefaultConstructorMarker to the three
            // normal parameters, matching Kotlin's defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                    GeoTriggerStartEvent::class.java.getDeclaredConstructor(AppState::class.java,
                            Instant::class.java, String::class.java, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                                this.constructorRef = it
                            }
            // A missing applicationState throws missingProperty before this call. A null eventTime
            // or localEventTime is replaced by its default because its mask bit is still set.
            return localConstructor.newInstance(
                    applicationState ?: throw Util.missingProperty("applicationState",
                            "applicationState", reader),
                    eventTime,
                    localEventTime,
                    mask0,
                    /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: GeoTriggerStartEvent?) {
        // A null value is rejected outright; wrap this adapter with nullSafe() to write null
        // instead.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }
        // Fields filled from defaults are written too, so the output always carries all three
        // names.
        writer.beginObject()
        writer.name("applicationState")
        appStateAdapter.toJson(writer, value_.applicationState)

        writer.name("eventTime")
        instantAdapter.toJson(writer, value_.eventTime)

        writer.name("localEventTime")
        stringAdapter.toJson(writer, value_.localEventTime)

        writer.endObject()
    }
}
