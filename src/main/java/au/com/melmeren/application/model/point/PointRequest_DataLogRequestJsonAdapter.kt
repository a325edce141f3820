/*
 * Converts PointRequest.DataLogRequest to and from a JSON object, passing each value to an adapter
 * for its type that is taken from the Moshi instance when this adapter is built. fromJson gathers
 * the values into locals and records in mask0 whether requestType was present. It then builds the
 * object with the plain constructor, or with a reflective default-argument constructor cached in
 * constructorRef. toJson writes every property in a fixed order.
 */
package au.com.melmeren.application.model.point

import au.com.melmeren.application.model.credentials.DeviceCredentials
import au.com.melmeren.util.Version

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class PointRequest_DataLogRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PointRequest.DataLogRequest>() {
    /**
     * selectName returns a key's position in this list, so this order must match the when branches
     * in fromJson; unlisted keys give -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("remoteDeviceDataLogEntry",
        "version", "credentials", "requestType")

    private val remoteDeviceDataLogEntryAdapter: JsonAdapter<RemoteDeviceDataLogEntry> =
        moshi.adapter(RemoteDeviceDataLogEntry::class.java, emptySet(),
        "remoteDeviceDataLogEntry")

    private val versionAdapter: JsonAdapter<Version> = moshi.adapter(Version::class.java,
        emptySet(), "version")

    private val deviceCredentialsAdapter: JsonAdapter<DeviceCredentials> =
        moshi.adapter(DeviceCredentials::class.java, emptySet(), "credentials")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "requestType")

    @Volatile
    private var constructorRef: Constructor<PointRequest.DataLogRequest>? = null

    /**
     * The capacity of 49 is the exact result length: 21 characters for the prefix, 27 for the
     * class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("PointRequest.DataLogRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): PointRequest.DataLogRequest {
        var remoteDeviceDataLogEntry: RemoteDeviceDataLogEntry? = null
        var version: Version? = null
        var credentials: DeviceCredentials? = null
        var requestType: String? = null
        // All bits start set, and a set bit tells the default-argument constructor to use that
        // parameter's default. Only bit 3, requestType's position, is ever cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, and an explicit JSON null for a known
            // key throws.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    remoteDeviceDataLogEntry = remoteDeviceDataLogEntryAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("remoteDeviceDataLogEntry",
                        "remoteDeviceDataLogEntry", reader)
                }
                1 -> {
                    version = versionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)
                }
                2 -> {
                    credentials = deviceCredentialsAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("credentials", "credentials", reader)
                }
                3 -> {
                    requestType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "requestType", "requestType", reader)
                    // 0xfffffff7 clears only bit 3, so reading requestType turns -1 into -9.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // -9 means requestType was read, so the plain constructor is used. A missing required key
        // still throws, but only after the whole object has been consumed.
        if (mask0 == -9) {
            @Suppress("UNCHECKED_CAST")
            return PointRequest.DataLogRequest(
                remoteDeviceDataLogEntry = remoteDeviceDataLogEntry ?:
                        throw Util.missingProperty("remoteDeviceDataLogEntry",
                        "remoteDeviceDataLogEntry", reader),

                version = version ?: throw Util.missingProperty("version", "version", reader),

                credentials = credentials ?: throw Util.missingProperty("credentials",
                    "credentials", reader),

                requestType = requestType as String
            )
        } else {
            // The lookup matches Kotlin's default-argument constructor: the four properties, then
            // an int mask and a marker. It is cached after the first lookup, although concurrent
            // first calls may each perform it.
            val localConstructor = constructorRef ?:
            PointRequest.DataLogRequest::class.java.getDeclaredConstructor(RemoteDeviceDataLogEntry::class.java,
                Version::class.java, DeviceCredentials::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { constructorRef = it }
            // With requestType absent, bit 3 of mask0 is still set, so the constructor uses
            // requestType's default instead of the null passed here.
            return localConstructor.newInstance(
                remoteDeviceDataLogEntry ?: throw Util.missingProperty(
                "remoteDeviceDataLogEntry", "remoteDeviceDataLogEntry", reader),

                version ?: throw Util.missingProperty("version", "version", reader),

                credentials ?: throw Util.missingProperty("credentials", "credentials", reader),

                requestType,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: PointRequest.DataLogRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable" +
                " values.")
        }
        // requestType is always written, so the output carries all four keys even when requestType
        // came from its default.
        writer.beginObject()
        writer.name("remoteDeviceDataLogEntry")
        remoteDeviceDataLogEntryAdapter.toJson(writer, value_.remoteDeviceDataLogEntry)
        writer.name("version")
        versionAdapter.toJson(writer, value_.version)
        writer.name("credentials")
        deviceCredentialsAdapter.toJson(writer, value_.credentials)
        writer.name("requestType")
        stringAdapter.toJson(writer, value_.requestType)
        writer.endObject()
    }
}
