/*
 * Converts Beacon objects to and from JSON with Moshi, handing each property to a per-type adapter
 * fetched once from the given Moshi instance. Reading matches each name against a fixed options
 * table and records in a bit mask which parameters that have defaults were present. It then calls
 * the primary constructor if all of them were present, or otherwise Kotlin's synthetic defaults
 * constructor, which it looks up by reflection once and caches. Writing emits all fourteen
 * properties in a fixed order, and a null Beacon must be handled by wrapping the adapter with
 * nullSafe.
 */
package au.com.melmeren.application.model.indoor

import au.com.melmeren.model.geo.Location

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor
import java.util.Date

class BeaconJsonAdapter(moshi: Moshi) : JsonAdapter<Beacon>() {
    /**
     * The capacity of 28 is exactly the length of "GeneratedJsonAdapter(Beacon)": 21 characters
     * for the prefix, 6 for the name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Beacon").append(')')
    }

    /**
     * The position of each name here is the index that selectName returns, so the branches of the
     * when in fromJson must keep this same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("range", "major", "minor", "txPower",
        "name", "description", "type", "macAddress", "status", "isPrivate", "location", "id", "lastUpdateTime",
        "creationTime")

    /**
     * This one Int adapter serves range, major, minor and txPower, and the String adapter below
     * serves name, description, macAddress, status and id.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "range")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    private val beaconTypeAdapter: JsonAdapter<BeaconType> = moshi.adapter(BeaconType::class.java, emptySet(),
        "type")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "isPrivate")

    private val locationAdapter: JsonAdapter<Location> = moshi.adapter(Location::class.java, emptySet(),
        "location")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "lastUpdateTime")

    /**
     * Volatile means that once one thread stores the looked-up constructor, any later read on
     * another thread sees it and does not repeat the reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Beacon>? = null

    override fun fromJson(reader: JsonReader): Beacon {
        // These locals are only placeholders. For a parameter whose mask bit stays set, the
        // defaults constructor uses Beacon's own default instead, so a missing txPower becomes 1,
        // not the 0 seen here.
        var range: Int? = 0
        var major: Int? = 0
        var minor: Int? = 0
        var txPower: Int? = 0
        var name: String? = null
        var description: String? = null
        var type: BeaconType? = null
        var macAddress: String? = null
        var status: String? = null
        var isPrivate: Boolean? = false
        var location: Location? = null
        var id: String? = null
        var lastUpdateTime: Date? = null
        var creationTime: Date? = null
        // Every bit starts set, meaning "use the default". Each parameter with a default clears
        // its own bit (1 shl its position) once a value is read for it.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Names not in the options table are dropped along with their values, so extra
                    // JSON fields never cause a failure.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null throws here rather than falling back to the default;
                    // only a property that is absent from the JSON gets its default.
                    range = intAdapter.fromJson(reader)
                    if (range == null)
                        throw Util.unexpectedNull("range", "range", reader)

                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    major = intAdapter.fromJson(reader)
                    if (major == null)
                        throw Util.unexpectedNull("major", "major", reader)

                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    minor = intAdapter.fromJson(reader)
                    if (minor == null)
                        throw Util.unexpectedNull("minor", "minor", reader)

                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    txPower = intAdapter.fromJson(reader)
                    if (txPower == null)
                        throw Util.unexpectedNull("txPower", "txPower", reader)

                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    // name has no default, so it owns no mask bit. If it is absent, the
                    // missingProperty check at construction time reports that.
                    name = stringAdapter.fromJson(reader)
                    if (name == null)
                        throw Util.unexpectedNull("name", "name", reader)

                }
                5 -> {
                    description = stringAdapter.fromJson(reader)
                    if (description == null)
                        throw Util.unexpectedNull("description", "description", reader)

                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    type = beaconTypeAdapter.fromJson(reader)
                    if (type == null)
                        throw Util.unexpectedNull("type", "type", reader)

                }
                7 -> {
                    macAddress = stringAdapter.fromJson(reader)
                    if (macAddress == null)
                        throw Util.unexpectedNull("macAddress", "macAddress", reader)

                }
                8 -> {
                    status = stringAdapter.fromJson(reader)
                    if (status == null)
                        throw Util.unexpectedNull("status", "status", reader)

                }
                9 -> {
                    isPrivate = booleanAdapter.fromJson(reader)
                    if (isPrivate == null)
                        throw Util.unexpectedNull("isPrivate", "isPrivate", reader)

                    mask0 = mask0 and 512.inv()
                }
                10 -> {
                    location = locationAdapter.fromJson(reader)
                    if (location == null)
                        throw Util.unexpectedNull("location", "location", reader)

                }
                11 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null)
                        throw Util.unexpectedNull("id", "id", reader)

                    mask0 = mask0 and 2048.inv()
                }
                12 -> {
                    lastUpdateTime = dateAdapter.fromJson(reader)
                    if (lastUpdateTime == null)
                        throw Util.unexpectedNull("lastUpdateTime", "lastUpdateTime", reader)

                    mask0 = mask0 and 4096.inv()
                }
                13 -> {
                    creationTime = dateAdapter.fromJson(reader)
                    if (creationTime == null)
                        throw Util.unexpectedNull("creationTime", "creationTime", reader)

                    mask0 = mask0 and 8192.inv()
                }
            }
        }
        reader.endObject()
        // The constant has bits 0–3, 5, 9, 11, 12 and 13 set, which sum to 14895, and its inverse
        // is what remains once all nine defaulted parameters have been read. For example, a
        // missing txPower leaves bit 3 (value 8) set, so the mask differs and the reflective
        // branch runs instead.
        if (mask0 == 0b0011_1010_0010_1111.inv()) {
            // All parameters with defaults are set, invoke the constructor directly
            // These non-null assertions cannot fail on this path, because each matching bit was
            // cleared only after a non-null value was read.
            return Beacon(
                range!!,
                major!!,
                minor!!,
                txPower!!,
                name ?: throw Util.missingProperty("name", "name", reader),
                description as String,
                type ?: throw Util.missingProperty("type", "type", reader),
                macAddress ?: throw Util.missingProperty("macAddress", "macAddress", reader),
                status ?: throw Util.missingProperty("status", "status", reader),
                isPrivate!!,
                location ?: throw Util.missingProperty("location", "location", reader),
                id as String,
                lastUpdateTime as Date,
                creationTime as Date
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            var localConstructor = this.constructorRef
            // The parameter list is Beacon's fourteen types followed by an Int mask and the marker
            // type, which is the shape Kotlin gives its synthetic defaults constructor.
            if (localConstructor == null) {
                localConstructor = Beacon::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    String::class.java, String::class.java, BeaconType::class.java, String::class.java,
                    String::class.java, Boolean::class.javaPrimitiveType, Location::class.java, String::class.java,
                    Date::class.java, Date::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // mask0 tells the constructor which arguments to replace with defaults, and the
            // trailing null fills the marker parameter. Required properties are still checked, so
            // a missing name, type, macAddress, status or location throws before any instance is
            // built.
            return localConstructor!!.newInstance(
                range,
                major,
                minor,
                txPower,
                name ?: throw Util.missingProperty("name", "name", reader),
                description,
                type ?: throw Util.missingProperty("type", "type", reader),
                macAddress ?: throw Util.missingProperty("macAddress", "macAddress", reader),
                status ?: throw Util.missingProperty("status", "status", reader),
                isPrivate,
                location ?: throw Util.missingProperty("location", "location", reader),
                id,
                lastUpdateTime,
                creationTime,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Beacon?) {
        if (value_ == null) {
            // The check is explicit because this adapter is declared for non-null writes; nullSafe
            // is the way to allow null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All fourteen properties are written in constructor order, including id and both
        // timestamps, so reading the output back gives a beacon with the same id and times.
        writer.beginObject()
        writer.name("range")
        intAdapter.toJson(writer, value_.range)
        writer.name("major")
        intAdapter.toJson(writer, value_.major)
        writer.name("minor")
        intAdapter.toJson(writer, value_.minor)
        writer.name("txPower")
        intAdapter.toJson(writer, value_.txPower)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("description")
        stringAdapter.toJson(writer, value_.description)
        writer.name("type")
        beaconTypeAdapter.toJson(writer, value_.type)
        writer.name("macAddress")
        stringAdapter.toJson(writer, value_.macAddress)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("isPrivate")
        booleanAdapter.toJson(writer, value_.isPrivate)
        writer.name("location")
        locationAdapter.toJson(writer, value_.location)
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("lastUpdateTime")
        dateAdapter.toJson(writer, value_.lastUpdateTime)
        writer.name("creationTime")
        dateAdapter.toJson(writer, value_.creationTime)
        writer.endObject()
    }
}
