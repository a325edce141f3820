/*
 * A Moshi adapter that serialises TimeOfDayRange as a JSON object with "start" and "interval".
 * When interval is absent, parsing goes through the reflective defaults constructor so that 0.0
 * applies. When interval is present, the primary constructor is called directly. A missing start
 * always throws missingProperty.
 */
package au.com.melmeren.schedule.model.range

import au.com.melmeren.schedule.model.value.TimeOfDay
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor

/**
 * GENERATED.
 */
class TimeOfDayRangeJsonAdapter(moshi: Moshi) : JsonAdapter<TimeOfDayRange>() {

    /**
     * selectName maps "start" to 0, "interval" to 1, and any other name to -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("start", "interval")

    private val startAdapter: JsonAdapter<TimeOfDay> = moshi.adapter(TimeOfDay::class.java, emptySet(), "start")

    private val intervalAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "interval")

    /**
     * Cached across threads after the first reflective lookup. Volatile makes the write visible,
     * and a duplicate lookup is harmless.
     */
    @Volatile
    private var constructorRef: Constructor<TimeOfDayRange>? = null

    override fun fromJson(reader: JsonReader): TimeOfDayRange {
        reader.beginObject()
        var start: TimeOfDay? = null
        var interval: Double
        // Bit 1 marks interval as not supplied. All bits start set.
        var mask0: Int = -1

        // This is only a placeholder; the defaults constructor replaces it while bit 1 is set.
        interval = 0.0
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {    // NonNull not annotated.
                    start = this.startAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("start", "start", reader)
                }
                1 -> {    // NonNull not annotated.
                    interval = this.intervalAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("interval", "interval", reader)
                    // Clearing bit 1 leaves 0xFFFFFFFD, which the check below tests for.
                    mask0 = mask0 and 2.inv()
                }
            }
        }
        reader.endObject()
        // Equal to -3 only if interval appeared, which means no defaults are required.
        return if (mask0 == 0xFFFFFFFD.toInt()) {
            TimeOfDayRange(
                start = start ?: throw Util.missingProperty("start", "start", reader),
                interval = interval
            )
        } else {
            // The lookup is keyed on TimeOfDay, a primitive double, the int mask, and the marker
            // class.
            val localConstructor: Constructor<TimeOfDayRange> = this.constructorRef
                    ?: TimeOfDayRange::class.java.getDeclaredConstructor(
                            TimeOfDay::class.java, 
                            Double::class.javaPrimitiveType, 
                            Int::class.javaPrimitiveType, 
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The trailing null occupies the marker parameter.
            localConstructor.newInstance(
                start ?: throw Util.missingProperty("start", "start", reader),
                interval,
                mask0,
                null
            )
        }
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: TimeOfDayRange?) {
        // A null value throws rather than writing JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("start")
        this.startAdapter.toJson(writer, value_.start)
        writer.name("interval")
        this.intervalAdapter.toJson(writer, value_.interval)
        writer.endObject()
    }

    /**
     * The capacity of 36 is 21 + 14 + 1 characters.
     */
    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("TimeOfDayRange").append(')') }
}
