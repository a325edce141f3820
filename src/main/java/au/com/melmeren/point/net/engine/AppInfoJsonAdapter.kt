/*
 * Converts AppInfo to and from JSON with Moshi. fromJson matches names by index against options,
 * hands each value to one of three cached sub-adapters, and records in mask which defaulted
 * parameters were seen. It then calls either the primary constructor or the synthetic defaults
 * constructor, which is found by reflection and cached in constructorRef. toJson writes all seven
 * properties in declaration order. Required properties that are null or absent raise Moshi data
 * errors naming the property and the reader path.
 */
package au.com.melmeren.point.net.engine

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The Moshi instance is used only to obtain the sub-adapters at construction.
 */
internal class AppInfoJsonAdapter(moshi: Moshi) : JsonAdapter<AppInfo>() {
    /**
     * Order matters: selectName returns an index into this list, and the branches in fromJson
     * expect 0 for customerApplicationId through 6 for sdkVersion.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("customerApplicationId",
        "appBuildVersion", "customEventMetaData", "minSdkVersion", "compileSdkVersion",
        "targetSdkVersion", "sdkVersion")

    /**
     * Only minSdkVersion and compileSdkVersion use this adapter, so they alone accept a JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "minSdkVersion")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "customerApplicationId")

    /**
     * The map type is nullable here, but fromJson still rejects a JSON null for
     * customEventMetaData.
     */
    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            String::class.java), emptySet(), "customEventMetaData")

    /**
     * Set after the first reflective lookup so later decodes skip getDeclaredConstructor. It is
     * volatile so a reference stored by one thread is visible to others.
     */
    @Volatile
    private var constructorRef: Constructor<AppInfo>? = null

    /**
     * Every local starts null so that, once the object ends, a missing property can be told apart
     * from a present one.
     */
    override fun fromJson(reader: JsonReader): AppInfo {
        var customerApplicationId: String? = null
        var appBuildVersion: String? = null
        var customEventMetaData: Map<String, String>? = null
        var minSdkVersion: String? = null
        var compileSdkVersion: String? = null
        var targetSdkVersion: String? = null
        var sdkVersion: String? = null

        reader.beginObject()
        // A set bit marks a parameter that should take its default. Only bit 0x40, the seventh
        // parameter sdkVersion, has a default, and that bit is cleared when the name is read.
        var mask: Int = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for a non-null property fails right away instead of reaching the
                    // missing-property check.
                    customerApplicationId = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("customerApplicationId", "customerApplicationId",
                                reader)
                }
                1 -> {
                    appBuildVersion = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("appBuildVersion", "appBuildVersion",
                                reader)
                }
                2 -> {
                    customEventMetaData = nullableMapOfStringStringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("customEventMetaData", "customEventMetaData",
                                reader)
                }
                3 -> {
                    minSdkVersion = nullableStringAdapter.fromJson(reader)
                }
                4 -> {
                    compileSdkVersion = nullableStringAdapter.fromJson(reader)
                }
                5 -> {
                    targetSdkVersion = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("targetSdkVersion", "targetSdkVersion",
                                reader)
                }
                6 -> {
                    sdkVersion = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("sdkVersion", "sdkVersion", reader)
                    mask = mask and 0x40.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: once sdkVersion has been read, mask is -1 with 0x40 cleared, which is
        // 0xffffffbf, so the primary constructor is called. If sdkVersion never appeared, mask
        // stays -1 and the reflective branch runs.
        if (mask == 0xffffffbf.toInt()) {
            // All parameters with reflection defaults are present.

            return AppInfo(
                customerApplicationId = customerApplicationId ?: throw
                        Util.missingProperty("customerApplicationId", "customerApplicationId",
                            reader),
                appBuildVersion = appBuildVersion ?: throw
                        Util.missingProperty("appBuildVersion", "appBuildVersion", reader),
                customEventMetaData = customEventMetaData ?: throw
                        Util.missingProperty("customEventMetaData", "customEventMetaData", reader),
                minSdkVersion = minSdkVersion,
                compileSdkVersion = compileSdkVersion,
                targetSdkVersion = targetSdkVersion ?: throw
                        Util.missingProperty("targetSdkVersion", "targetSdkVersion", reader),
                sdkVersion = sdkVersion as String
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<AppInfo> = this.constructorRef ?:
            AppInfo::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                Map::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            // In this branch sdkVersion is always null. The mask bit makes the constructor
            // substitute the declared default, and the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                customerApplicationId ?: throw Util.missingProperty("customerApplicationId",
                    "customerApplicationId", reader),
                appBuildVersion ?: throw Util.missingProperty("appBuildVersion",
                    "appBuildVersion", reader),
                customEventMetaData ?: throw Util.missingProperty("customEventMetaData",
                    "customEventMetaData", reader),
                minSdkVersion,
                compileSdkVersion,
                targetSdkVersion ?: throw Util.missingProperty("targetSdkVersion",
                    "targetSdkVersion", reader),
                sdkVersion,
                mask,
                /* DefaultConstructorMarker */ null)
        }
    }

    override fun toJson(writer: JsonWriter, value: AppInfo?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Every property is written, including the two nullable SDK levels, in the same order as
        // options.
        writer.beginObject()
        writer.name("customerApplicationId")
        stringAdapter.toJson(writer, value.customerApplicationId)

        writer.name("appBuildVersion")
        stringAdapter.toJson(writer, value.appBuildVersion)

        writer.name("customEventMetaData")
        nullableMapOfStringStringAdapter.toJson(writer, value.customEventMetaData)

        writer.name("minSdkVersion")
        nullableStringAdapter.toJson(writer, value.minSdkVersion)

        writer.name("compileSdkVersion")
        nullableStringAdapter.toJson(writer, value.compileSdkVersion)

        writer.name("targetSdkVersion")
        stringAdapter.toJson(writer, value.targetSdkVersion)

        writer.name("sdkVersion")
        stringAdapter.toJson(writer, value.sdkVersion)

        writer.endObject()
    }

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("AppInfo").append(')')
    }
}
