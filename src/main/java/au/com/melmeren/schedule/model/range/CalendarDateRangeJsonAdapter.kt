/*
 * A Moshi adapter that reads and writes CalendarDateRange as a JSON object with "start" and
 * "interval" keys. fromJson walks the object's names into locals while a bitmask records whether
 * interval was present. If interval was present, it calls the primary constructor. Otherwise it
 * calls Kotlin's synthetic defaults constructor, found by reflection once and cached, so that
 * interval falls back to 1. toJson writes the two fields in a fixed order, and end is never
 * serialised.
 */
package au.com.melmeren.schedule.model.range

import au.com.melmeren.schedule.model.value.CalendarDate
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
class CalendarDateRangeJsonAdapter(moshi: Moshi) : JsonAdapter<CalendarDateRange>() {

    /**
     * The order here fixes what selectName returns: 0 for "start", 1 for "interval", and -1 for
     * any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("start", "interval")

    private val startAdapter: JsonAdapter<CalendarDate> = moshi.adapter(CalendarDate::class.java, emptySet(), "start")

    private val intervalAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "interval")

    /**
     * Volatile makes a constructor cached by one thread visible to the others. If two threads
     * race, the lookup just happens twice and gives the same result.
     */
    @Volatile
    private var constructorRef: Constructor<CalendarDateRange>? = null

    override fun fromJson(reader: JsonReader): CalendarDateRange {
        reader.beginObject()
        var start: CalendarDate? = null
        var interval: Int
        // The mask starts with every bit set, and bit 1 (value 2) stands for interval. While that
        // bit is set, the defaults constructor substitutes the declared default.
        var mask0: Int = -1

        // This placeholder is passed along but ignored whenever bit 1 is still set in the mask.
        interval = 0
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {    // NonNull not annotated.
                    // An explicit JSON null throws unexpectedNull, while a missing key only fails
                    // later through missingProperty.
                    start = this.startAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("start", "start", reader)
                }
                1 -> {    // NonNull not annotated.
                    interval = this.intervalAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("interval", "interval", reader)
                    // Clearing bit 1 turns -1 into 0xFFFFFFFD, which is -3 as an Int.
                    mask0 = mask0 and 2.inv()
                }
            }
        }
        reader.endObject()
        // The mask reaches -3 only after interval was read. In that case every argument is known
        // and no default is needed.
        return if (mask0 == 0xFFFFFFFD.toInt()) {
            CalendarDateRange(
                start = start ?: throw Util.missingProperty("start", "start", reader),
                interval = interval
            )
        } else {
            // The synthetic signature is the declared parameters, then an int mask, then the
            // marker type.
            val localConstructor: Constructor<CalendarDateRange> = this.constructorRef
                    ?: CalendarDateRange::class.java.getDeclaredConstructor(
                            CalendarDate::class.java, 
                            Int::class.javaPrimitiveType, 
                            Int::class.javaPrimitiveType, 
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // null fills the marker slot, and the marker's value is not used.
            localConstructor.newInstance(
                start ?: throw Util.missingProperty("start", "start", reader),
                interval,
                mask0,
                null
            )
        }
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: CalendarDateRange?) {
        // Null values are rejected here. Callers that need them wrap this adapter with nullSafe().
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
     * The capacity of 39 matches the final text exactly: 21 + 17 + 1 characters.
     */
    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("CalendarDateRange").append(')') }
}
