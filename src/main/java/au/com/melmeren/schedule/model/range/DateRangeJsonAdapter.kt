/*
 * A Moshi adapter that maps DateRange to a JSON object with "start" and "interval". Both keys are
 * required because neither constructor parameter has a default, so no mask or reflective
 * constructor is needed. Unknown names are skipped. A missing key throws missingProperty and an
 * explicit null throws unexpectedNull.
 */
package au.com.melmeren.schedule.model.range

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.util.Date

/**
 * GENERATED.
 */
class DateRangeJsonAdapter(moshi: Moshi) : JsonAdapter<DateRange>() {

    /**
     * Index 0 is "start" and index 1 is "interval". selectName yields -1 for anything else.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("start", "interval")

    private val startAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "start")

    /**
     * This adapter comes from the primitive double type, so interval is never boxed as nullable in
     * the JSON.
     */
    private val intervalAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "interval")

    override fun fromJson(reader: JsonReader): DateRange {
        reader.beginObject()
        var start: Date? = null
        // A nullable local is enough to detect absence here, since there is no default to fall
        // back on.
        var interval: Double? = null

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
                }
            }
        }
        reader.endObject()
        // Passing the object through the constructor recomputes end from start and interval.
        return DateRange(
                start = start ?: throw Util.missingProperty("start", "start", reader),
                interval = interval ?: throw Util.missingProperty("interval", "interval", reader)
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: DateRange?) {
        // Writing null is refused; nullSafe() is needed for that.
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
     * 31 is the exact length: 21 + 9 + 1.
     */
    override fun toString(): String = buildString(31) {
            append("GeneratedJsonAdapter(").append("DateRange")
        .append(')') }
}
