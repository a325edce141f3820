/*
 * Converts PointRequest.RulesRequest to and from a JSON object of seven keys, passing each value
 * to an adapter for its type that is taken from Moshi at construction. fromJson reads values into
 * locals and clears bits in mask0 for the two defaulted properties, radius and requestType, when
 * they appear. When both were read, the plain constructor builds the result. Otherwise a
 * reflective default-argument constructor, cached in constructorRef, fills in defaults for the
 * missing ones. toJson writes all seven keys back in the same order as options.
 */
package au.com.melmeren.application.model.point

import au.com.melmeren.application.model.credentials.DeviceCredentials
import au.com.melmeren.model.geo.Point
import au.com.melmeren.util.Version

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class PointRequest_RulesRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PointRequest.RulesRequest>() {
    /**
     * selectName returns the position of a key in this list, and the when branches in fromJson
     * rely on these exact positions, 0 through 6.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("clientData",
        "currentDevicePosition", "maxNumberOfFencesToReturn", "radius", "version", "credentials",
        "requestType")

    private val clientDataAdapter: JsonAdapter<ClientData> =
        moshi.adapter(ClientData::class.java, emptySet(), "clientData")

    private val pointAdapter: JsonAdapter<Point> = moshi.adapter(Point::class.java,
        emptySet(), "currentDevicePosition")

    /**
     * This single Int adapter reads and writes both maxNumberOfFencesToReturn and radius.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "maxNumberOfFencesToReturn")

    private val versionAdapter: JsonAdapter<Version> = moshi.adapter(Version::class.java,
        emptySet(), "version")

    private val deviceCredentialsAdapter: JsonAdapter<DeviceCredentials> =
        moshi.adapter(DeviceCredentials::class.java, emptySet(), "credentials")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "requestType")

    @Volatile
    private var constructorRef: Constructor<PointRequest.RulesRequest>? = null

    /**
     * 47 is the exact length: 21 characters for the prefix, 25 for the class name and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("PointRequest.RulesRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): PointRequest.RulesRequest {
        var clientData: ClientData? = null
        var currentDevicePosition: Point? = null
        var maxNumberOfFencesToReturn: Int? = null
        // radius starts at 0 instead of null because, when the key is absent, it goes to a
        // primitive int parameter of the reflective constructor. Because bit 3 stays set in that
        // case, the constructor uses the property's default rather than this 0.
        var radius: Int? = 0
        var version: Version? = null
        var credentials: DeviceCredentials? = null
        var requestType: String? = null
        // Bit 3 tracks radius and bit 6 tracks requestType; a bit that is still set means that
        // property takes its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A duplicate key overwrites the earlier value, and a JSON null for any listed key
            // throws unexpectedNull.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    clientData = clientDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "clientData", "clientData", reader)
                }
                1 -> {
                    currentDevicePosition = pointAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("currentDevicePosition",
                        "currentDevicePosition", reader)
                }
                2 -> {
                    maxNumberOfFencesToReturn = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("maxNumberOfFencesToReturn",
                        "maxNumberOfFencesToReturn", reader)
                }
                3 -> {
                    radius = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("radius",
                        "radius", reader)
                    // 0xfffffff7 clears bit 3, which has the value 8.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    version = versionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)
                }
                5 -> {
                    credentials = deviceCredentialsAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("credentials", "credentials", reader)
                }
                6 -> {
                    requestType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "requestType", "requestType", reader)
                    // 0xffffffbf clears bit 6, which has the value 64.
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()
        // -1 minus 8 minus 64 gives -73, so the plain constructor runs only when both radius and
        // requestType were read. If only radius was read, mask0 is -65 and the reflective path is
        // taken.
        if (mask0 == -73) {
            @Suppress("UNCHECKED_CAST")
            return PointRequest.RulesRequest(
                clientData = clientData ?:
                        throw Util.missingProperty("clientData", "clientData", reader),

                currentDevicePosition = currentDevicePosition ?:
                        throw Util.missingProperty("currentDevicePosition", "currentDevicePosition",
                    reader),

                maxNumberOfFencesToReturn = maxNumberOfFencesToReturn ?:
                        throw Util.missingProperty("maxNumberOfFencesToReturn",
                    "maxNumberOfFencesToReturn", reader),

                radius = radius!!,
                version = version ?: throw Util.missingProperty("version", "version", reader),

                credentials = credentials ?: throw Util.missingProperty("credentials",
                    "credentials", reader),

                requestType = requestType as String
            )
        } else {
            // This constructor takes the seven properties in declaration order, then the int mask
            // and the marker. Concurrent first calls may each look it up before one of them stores
            // it.
            val localConstructor = constructorRef ?:
            PointRequest.RulesRequest::class.java.getDeclaredConstructor(ClientData::class.java, Point::class.java,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Version::class.java,
                DeviceCredentials::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { constructorRef = it }
            // For example, with radius absent and requestType present, mask0 is -9. Bit 3 makes
            // the constructor ignore the 0 passed for radius, while the required keys still throw
            // missingProperty if absent.
            return localConstructor.newInstance(
                clientData ?: throw Util.missingProperty("clientData", "clientData", reader),

                currentDevicePosition ?: throw Util.missingProperty("currentDevicePosition",
                    "currentDevicePosition", reader),

                maxNumberOfFencesToReturn ?: throw Util.missingProperty("maxNumberOfFencesToReturn",
                    "maxNumberOfFencesToReturn", reader),

                radius,
                version ?: throw Util.missingProperty("version", "version", reader),

                credentials ?: throw Util.missingProperty("credentials", "credentials", reader),

                requestType,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: PointRequest.RulesRequest?) {
        // Null values are rejected here, so callers that need nullable output must wrap this
        // adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable" +
                " values.")
        }
        // radius and requestType are always written, so a value that came from a default is
        // written out explicitly.
        writer.beginObject()
        writer.name("clientData")
        clientDataAdapter.toJson(writer, value_.clientData)
        writer.name("currentDevicePosition")
        pointAdapter.toJson(writer, value_.currentDevicePosition)
        writer.name("maxNumberOfFencesToReturn")
        intAdapter.toJson(writer, value_.maxNumberOfFencesToReturn)
        writer.name("radius")
        intAdapter.toJson(writer, value_.radius)
        writer.name("version")
        versionAdapter.toJson(writer, value_.version)
        writer.name("credentials")
        deviceCredentialsAdapter.toJson(writer, value_.credentials)
        writer.name("requestType")
        stringAdapter.toJson(writer, value_.requestType)
        writer.endObject()
    }
}
