/*
 * Converts RemoteDeviceDataLogEntry objects to and from JSON objects with fourteen named fields.
 * Dates, strings and the location are handled by adapters taken from the Moshi instance once, at
 * construction. fromJson reads names in any order, skips unknown ones and rejects explicit nulls.
 * It also tracks, in a bit mask, which of six defaulted properties appeared. When all six appear
 * it calls the primary constructor directly; otherwise it reflectively calls a constructor that
 * takes the mask and fills in the class's defaults for the absent ones.
 */
package au.com.melmeren.application.model.point

import au.com.melmeren.model.geo.Location
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

/**
 * Generated JsonAdapter class for [RemoteDeviceDataLogEntry]
 */
class RemoteDeviceDataLogEntryJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteDeviceDataLogEntry>() {
    /**
     * The position of each name here is the index selectName returns, so the case numbers in
     * fromJson and the mask bits depend on this order.
     */
    private val options = JsonReader.Options.of("timeStamp", "osVersion", "sdkVersion", "geoLocation",
            "apiKey", "installationRef", "batteryStatus", "backLightStatus", "platform", "speed",
            "deviceType", "lastUpdateTime", "exceptionTraceLog", "state")
    /**
     * One adapter per value type is shared by every field of that type, so both dates use
     * dateAdapter and all eleven strings use stringAdapter.
     */
    private val dateAdapter = moshi.adapter<Date>(Date::class.java, emptySet(), "timeStamp")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "osVersion")
    private val locationAdapter = moshi.adapter<Location>(Location::class.java, emptySet(), "geoLocation")
    /**
     * Holds the reflective constructor after its first lookup so later calls skip
     * getDeclaredConstructor. Volatile makes the stored reference visible across threads, and
     * concurrent first calls may each look it up and store it.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteDeviceDataLogEntry>? = null
    override fun toString(): String = "GeneratedJsonAdapter(" + "RemoteDeviceDataLogEntry" + ")"
    /**
     * Each field is kept as a nullable local until the object ends so its presence can be checked
     * afterwards. A JSON null for any known name throws through unexpectedNull rather than
     * counting as absent.
     */
    override fun fromJson(reader: JsonReader): RemoteDeviceDataLogEntry {
        var timeStamp: Date? = null
        var osVersion: String? = null
        var sdkVersion: String? = null
        var geoLocation: Location? = null
        var apiKey: String? = null
        var installationRef: String? = null
        var batteryStatus: String? = null
        var backLightStatus: String? = null
        var platform: String? = null
        var speed: String? = null
        var deviceType: String? = null
        var lastUpdateTime: Date? = null
        var exceptionTraceLog: String? = null
        var state: String? = null
        reader.beginObject()
        // All 32 bits start set. Reading timeStamp, osVersion, sdkVersion, platform,
        // lastUpdateTime or state clears bit 0, 1, 2, 8, 11 or 13 respectively. A bit still set
        // after the loop marks a property whose default is needed. A repeated name clears the same
        // bit again, and its later value wins.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Names not in options give -1. Both the name and its whole value, nested
                    // content included, are discarded.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    timeStamp = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "timeStamp", "timeStamp", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    osVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "osVersion", "osVersion", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    sdkVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "sdkVersion", "sdkVersion", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                // Properties that clear no bit, like geoLocation, have no default; their absence
                // is only caught after the loop by missingProperty.
                3 -> geoLocation = locationAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "geoLocation", "geoLocation", reader)
                4 -> apiKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiKey",
                        "apiKey", reader)
                5 -> installationRef = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "installationRef", "installationRef", reader)
                6 -> batteryStatus = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "batteryStatus", "batteryStatus", reader)
                7 -> backLightStatus = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "backLightStatus", "backLightStatus", reader)
                8 -> {
                    platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform",
                            "platform", reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> speed = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("speed",
                        "speed", reader)
                10 -> deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceType", "deviceType", reader)
                11 -> {
                    lastUpdateTime = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "lastUpdateTime", "lastUpdateTime", reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> exceptionTraceLog = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "exceptionTraceLog", "exceptionTraceLog", reader)
                13 -> {
                    state = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state", "state",
                            reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
            }
        }
        reader.endObject()
        // All properties with default values were present
        if (mask0 == 0xffffd6f8.toInt()) {
            // With all six bits cleared, the mask is exactly 0xffffd6f8, so the six cast locals
            // are non-null. The other eight still throw missingProperty if absent. For example, an
            // object containing all fourteen names produces this value and takes this path.
            return RemoteDeviceDataLogEntry(timeStamp as Date, osVersion as String, sdkVersion as String,
                    geoLocation ?: throw Util.missingProperty("geoLocation", "geoLocation", reader),
                    apiKey ?: throw Util.missingProperty("apiKey", "apiKey", reader),
                    installationRef ?: throw Util.missingProperty("installationRef", "installationRef", reader),
                    batteryStatus ?: throw Util.missingProperty("batteryStatus", "batteryStatus", reader),
                    backLightStatus ?: throw Util.missingProperty("backLightStatus", "backLightStatus", reader),
                    platform as String,
                    speed ?: throw Util.missingProperty("speed", "speed", reader),
                    deviceType ?: throw Util.missingProperty("deviceType", "deviceType", reader),
                    lastUpdateTime as Date,
                    exceptionTraceLog ?: throw Util.missingProperty("exceptionTraceLog", "exceptionTraceLog", reader),
                    state as String)
        } else {
            // Reached when a defaulted property was absent. For example, a missing platform leaves
            // bit 8 set, giving 0xffffd7f8. The looked-up constructor takes the fourteen values,
            // the mask as an int and a trailing marker parameter.
            @Suppress("UNCHECKED_CAST")
            val constructor = this.constructorRef ?:
                    RemoteDeviceDataLogEntry::class.java.getDeclaredConstructor(Date::class.java,
                            String::class.java, String::class.java, Location::class.java,
                            String::class.java, String::class.java, String::class.java, String::class.java,
                            String::class.java, String::class.java, String::class.java, Date::class.java,
                            String::class.java, String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).apply {
                        this@RemoteDeviceDataLogEntryJsonAdapter.constructorRef = this
                    }
            // Absent defaulted values are passed as null, and the constructor replaces them
            // according to the set bits. Required values are checked while the arguments are
            // evaluated, so a missing apiKey throws before any instance is created.
            return constructor.newInstance(timeStamp, osVersion, sdkVersion, geoLocation ?: throw Util.missingProperty("geoLocation", "geoLocation", reader), apiKey ?: throw Util.missingProperty("apiKey", "apiKey", reader), installationRef ?: throw Util.missingProperty("installationRef", "installationRef", reader), batteryStatus ?: throw Util.missingProperty("batteryStatus", "batteryStatus", reader), backLightStatus ?: throw Util.missingProperty("backLightStatus", "backLightStatus", reader), platform, speed ?: throw Util.missingProperty("speed", "speed", reader), deviceType ?: throw Util.missingProperty("deviceType", "deviceType", reader), lastUpdateTime, exceptionTraceLog ?: throw Util.missingProperty("exceptionTraceLog", "exceptionTraceLog", reader), state, mask0, null)
        }
    }
    /**
     * Only non-null values are accepted because the object form has no null branch.
     */
    override fun toJson(writer: JsonWriter, value_: RemoteDeviceDataLogEntry?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every name is written, in a fixed order, so defaults filled in on read appear explicitly
        // in the output. Each Date and Location is encoded by its delegate adapter.
        writer.beginObject()
        writer.name("timeStamp")
        dateAdapter.toJson(writer, value_.timeStamp)
        writer.name("osVersion")
        stringAdapter.toJson(writer, value_.osVersion)
        writer.name("sdkVersion")
        stringAdapter.toJson(writer, value_.sdkVersion)
        writer.name("geoLocation")
        locationAdapter.toJson(writer, value_.geoLocation)
        writer.name("apiKey")
        stringAdapter.toJson(writer, value_.apiKey)
        writer.name("installationRef")
        stringAdapter.toJson(writer, value_.installationRef)
        writer.name("batteryStatus")
        stringAdapter.toJson(writer, value_.batteryStatus)
        writer.name("backLightStatus")
        stringAdapter.toJson(writer, value_.backLightStatus)
        writer.name("platform")
        stringAdapter.toJson(writer, value_.platform)
        writer.name("speed")
        stringAdapter.toJson(writer, value_.speed)
        writer.name("deviceType")
        stringAdapter.toJson(writer, value_.deviceType)
        writer.name("lastUpdateTime")
        dateAdapter.toJson(writer, value_.lastUpdateTime)
        writer.name("exceptionTraceLog")
        stringAdapter.toJson(writer, value_.exceptionTraceLog)
        writer.name("state")
        stringAdapter.toJson(writer, value_.state)
        writer.endObject()
    }
}
