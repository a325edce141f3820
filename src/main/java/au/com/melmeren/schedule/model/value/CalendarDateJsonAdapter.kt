/*
 * Reads and writes CalendarDate as a JSON object with integer keys day, month and year. fromJson
 * records in a bit mask which keys appeared. If all three did, it calls the constructor directly.
 * Otherwise it calls Kotlin's synthetic default-arguments constructor by reflection, so missing
 * keys take the constructor defaults. That constructor is looked up once and cached in
 * constructorRef. toJson writes the three fields in fixed order and rejects null.
 */
package au.com.melmeren.schedule.model.value

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class CalendarDateJsonAdapter(moshi: Moshi) : JsonAdapter<CalendarDate>() {
    /**
     * selectName returns the index in this list, 0 for day, 1 for month and 2 for year, or -1 for
     * any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("day", "month", "year")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "day")
    @Volatile
    private var constructorRef: Constructor<CalendarDate>? = null

    override fun fromJson(reader: JsonReader): CalendarDate {
        var day: Int? = 0
        var month: Int? = 0
        var year: Int? = 0
        // Starts with all bits set, and each key read clears its own bit: bit 0 for day, bit 1 for
        // month, bit 2 for year. A bit still set tells the synthetic constructor to use that
        // parameter's default. A repeated key overwrites the earlier value.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    day = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("day", "day", reader)
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    month = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("month", "month", reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    year = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("year", "year", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 is -1 with the low three bits cleared, so every key was present. Input
        // {"day":3} instead leaves 0xfffffffe, and the reflective call then builds 3/2/1 from the
        // defaults.
        if (mask == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return CalendarDate(
                    day!!,
                    month!!,
                    year!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor = constructorRef
                    ?: CalendarDate::class.java.getDeclaredConstructor(
                            Integer.TYPE,
                            Integer.TYPE,
                            Integer.TYPE,
                            Integer.TYPE,
                            Util.DEFAULT_CONSTRUCTOR_MARKER)
                            .apply { constructorRef = this }
            // Arguments follow the synthetic constructor's layout: the three values, the mask,
            // then a null marker. The 0 placeholders for absent keys are ignored there.
            return localConstructor.newInstance(
                    day,
                    month,
                    year,
                    mask,
                    null)
        }
    }

    override fun toJson(writer: JsonWriter, value: CalendarDate?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("day")
        intAdapter.toJson(writer, value.day)
        writer.name("month")
        intAdapter.toJson(writer, value.month)
        writer.name("year")
        intAdapter.toJson(writer, value.year)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "CalendarDate" + ")"
    }
}
