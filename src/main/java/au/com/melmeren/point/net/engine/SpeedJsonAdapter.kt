/*
 * Reads and writes Speed as a JSON object with float fields "magnitude" and "accuracy". fromJson
 * matches names through a prebuilt options table, skips unknown keys, rejects explicit nulls and
 * records in a bit mask which fields appeared. When both appear it calls the two-argument
 * constructor; otherwise it finds, caches and calls by reflection a constructor that also takes
 * the mask. toJson rejects null and writes both fields in fixed order.
 */
package au.com.melmeren.point.net.engine

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SpeedJsonAdapter(moshi: Moshi) : JsonAdapter<Speed>() {

    private val options: JsonReader.Options = JsonReader.Options.of("magnitude", "accuracy")

    private val floatAdapter: JsonAdapter<Float> =
        moshi.adapter(Float::class.java, emptySet(), "magnitude")

    /**
     * Cached reflective constructor, volatile so a lookup done on one thread is seen by others; a
     * race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Speed>? = null

    override fun fromJson(reader: JsonReader): Speed {
        // Each bit that is cleared marks a property that was present in the JSON
        var mask = -1

        // Placeholders passed to the reflective constructor when a field is absent, alongside the
        // mask that marks it missing.
        var magnitude: Float? = 0.0f
        var accuracy: Float? = 0.0f

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    magnitude = floatAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("magnitude", "magnitude", reader)
                    mask = mask and (1.inv())
                }
                1 -> {
                    accuracy = floatAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("accuracy", "accuracy", reader)
                    mask = mask and (2.inv())
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Example: both fields present clears bits 0 and 1, leaving 0xFFFFFFFC; only magnitude
        // present leaves -2 and takes the reflective branch.
        return if (mask == 0xFFFFFFFC.toInt()) {
            Speed(magnitude!!, accuracy!!)
        } else {
            val localConstructor = (constructorRef ?: Speed::class.java.getDeclaredConstructor(
                Float::class.java, Float::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it })

            localConstructor.newInstance(magnitude, accuracy, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: Speed?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("magnitude")
        floatAdapter.toJson(writer, value.magnitude)
        writer.name("accuracy")
        floatAdapter.toJson(writer, value.accuracy)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(${Speed::class.java.simpleName})"
    }

}
