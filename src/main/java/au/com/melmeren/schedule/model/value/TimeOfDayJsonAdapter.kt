/*
 * Reads and writes TimeOfDay as a JSON object with integer keys hour, minute and seconds. fromJson
 * tracks the keys it sees in a bit mask. It then calls the constructor directly, or, when any key
 * is missing, the synthetic default-arguments constructor found by reflection and cached in
 * constructorRef. Values pass through TimeOfDay's constructor and are reduced there, so
 * {"hour":25} reads back as hour 1. toJson rejects null and writes the fields in fixed order.
 */
package au.com.melmeren.schedule.model.value

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class TimeOfDayJsonAdapter(moshi: Moshi) : JsonAdapter<TimeOfDay>() {
    private val options: JsonReader.Options = JsonReader.Options.of("hour", "minute",
            "seconds")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "hour")
    /**
     * Volatile, so a constructor cached by one thread is seen by others. Two threads racing here
     * at worst both do the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<TimeOfDay>? = null

    override fun fromJson(reader: JsonReader): TimeOfDay {
        var hour: Int? = 0
        var minute: Int? = 0
        var seconds: Int? = 0
        // Bit 0 is hour, bit 1 minute and bit 2 seconds, and each key read clears its bit. Unknown
        // keys are skipped in the -1 branch and leave the mask alone.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    hour = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hour", "hour", reader)
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    minute = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("minute", "minute", reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    seconds = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("seconds", "seconds", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        if (mask == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return TimeOfDay(
                    hour!!,
                    minute!!,
                    seconds!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor = constructorRef
                    ?: TimeOfDay::class.java.getDeclaredConstructor(
                            Integer.TYPE,
                            Integer.TYPE,
                            Integer.TYPE,
                            Integer.TYPE,
                            Util.DEFAULT_CONSTRUCTOR_MARKER)
                            .apply { constructorRef = this }
            // Arguments are the three values, then the mask whose set bits select defaults, then a
            // null marker. The 0 placeholders for absent keys are ignored by that constructor.
            return localConstructor.newInstance(
                    hour,
                    minute,
                    seconds,
                    mask,
                    null)
        }
    }

    override fun toJson(writer: JsonWriter, value: TimeOfDay?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("hour")
        intAdapter.toJson(writer, value.hour)
        writer.name("minute")
        intAdapter.toJson(writer, value.minute)
        writer.name("seconds")
        intAdapter.toJson(writer, value.seconds)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "TimeOfDay" + ")"
    }
}
