/*
 * Converts AppState to and from a JSON object with five named fields, handing each field's value
 * to a Moshi adapter fetched once in the constructor. Reading walks the object's names, matches
 * each against a prebuilt options table by index, keeps the latest value per field, and builds
 * AppState only after the object is closed. Writing emits all five fields in a fixed order. Every
 * field except lastRuleUpdate must be present and non-null when reading.
 */
package au.com.melmeren.point.net.engine

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant

@SuppressWarnings("unused")
internal class AppStateJsonAdapter(moshi: Moshi) : JsonAdapter<AppState>() {

    /**
     * selectName returns a position in this list, so the when branches 0 to 4 in fromJson must
     * stay aligned with it; reordering names without reordering branches would assign values to
     * the wrong fields.
     */
    private val options = JsonReader.Options.of(
        "locationPermission",
        "batteryLevel",
        "lastRuleUpdate",
        "viewState",
        "foregroundServiceEnabled"
    )

    private val locationPermissionAdapter: JsonAdapter<LocationPermission> =
        moshi.adapter(
            LocationPermission::class.java,
            emptySet<Annotation>(),
            "locationPermission"
        )

    private val batteryLevelAdapter: JsonAdapter<Int> =
        moshi.adapter(
            Int::class.java,
            emptySet<Annotation>(),
            "batteryLevel"
        )

    /**
     * Declared nullable, and fromJson stores its result with no null check, so lastRuleUpdate is
     * the only field that can end up null in the built AppState.
     */
    private val lastRuleUpdateAdapter: JsonAdapter<Instant?> =
        moshi.adapter(
            Instant::class.java,
            emptySet<Annotation>(),
            "lastRuleUpdate"
        )

    private val viewStateAdapter: JsonAdapter<ForegroundState> =
        moshi.adapter(
            ForegroundState::class.java,
            emptySet<Annotation>(),
            "viewState"
        )

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(
            Boolean::class.java,
            emptySet<Annotation>(),
            "foregroundServiceEnabled"
        )

    /**
     * Each local starts as null so an absent field can be told apart from a present one; a
     * repeated key overwrites the earlier value, so {"batteryLevel":5,"batteryLevel":7} yields 7.
     */
    override fun fromJson(reader: JsonReader): AppState {
        var locationPermission: LocationPermission? = null
        var batteryLevel: Int? = null
        var lastRuleUpdate: Instant? = null
        var viewState: ForegroundState? = null
        var foregroundServiceEnabled: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a required field fails at once through unexpectedNull,
                // naming the property and JSON key, whereas an absent field is only caught after
                // endObject through missingProperty.
                0 -> locationPermission = locationPermissionAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "locationPermission",
                        "locationPermission",
                        reader
                    )
                1 -> batteryLevel = batteryLevelAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "batteryLevel",
                        "batteryLevel",
                        reader
                    )
                // A missing key and an explicit null both leave lastRuleUpdate as null.
                2 -> lastRuleUpdate = lastRuleUpdateAdapter.fromJson(reader)
                3 -> viewState = viewStateAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("viewState", "viewState", reader)
                4 -> foregroundServiceEnabled = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "foregroundServiceEnabled",
                        "foregroundServiceEnabled",
                        reader
                    )
                -1 -> {
                    // An unknown name needs both skips, because skipName alone would leave the
                    // reader on that name's value when hasNext and selectName run next.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required fields are checked only here, after the whole object is consumed, so the first
        // missing one in argument order is the one reported.
        return AppState(
            locationPermission = locationPermission
                ?: throw Util.missingProperty(
                    "locationPermission",
                    "locationPermission",
                    reader
                ),
            batteryLevel = batteryLevel
                ?: throw Util.missingProperty(
                    "batteryLevel",
                    "batteryLevel",
                    reader
                ),
            lastRuleUpdate = lastRuleUpdate,
            viewState = viewState
                ?: throw Util.missingProperty("viewState", "viewState", reader),
            foregroundServiceEnabled = foregroundServiceEnabled
                ?: throw Util.missingProperty(
                    "foregroundServiceEnabled",
                    "foregroundServiceEnabled",
                    reader
                )
        )
    }

    override fun toJson(writer: JsonWriter, value: AppState?) {
        // A null AppState is rejected; a caller that needs null must wrap this adapter with
        // nullSafe(), as the message says.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("locationPermission")
        locationPermissionAdapter.toJson(writer, value.locationPermission)
        writer.name("batteryLevel")
        batteryLevelAdapter.toJson(writer, value.batteryLevel)
        writer.name("lastRuleUpdate")
        // The key is always written, and a null lastRuleUpdate is passed to its adapter as is.
        lastRuleUpdateAdapter.toJson(writer, value.lastRuleUpdate)
        writer.name("viewState")
        viewStateAdapter.toJson(writer, value.viewState)
        writer.name("foregroundServiceEnabled")
        booleanAdapter.toJson(writer, value.foregroundServiceEnabled)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(30).append("GeneratedJsonAdapter(").append("AppState")
            .append(')').toString()
    }
}
