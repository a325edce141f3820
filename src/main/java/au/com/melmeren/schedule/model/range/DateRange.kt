/*
 * A span of wall-clock time that starts at start and lasts interval seconds, with end derived in
 * milliseconds. Equality compares start through DateComparator and compares interval exactly.
 */
package au.com.melmeren.schedule.model.range

import au.com.melmeren.lang.DateComparator
import com.squareup.moshi.JsonClass
import java.io.Serializable
import java.util.Date

@JsonClass(generateAdapter = true)
data class DateRange(val start: Date, val interval: Double) : Serializable {

    /**
     * The seconds are scaled to milliseconds before truncation. An interval of 1.5 adds 1500 ms,
     * and any fraction below a millisecond is dropped by toLong.
     */
    val end: Date = Date((start.time + interval * 1000)
        .toLong())

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DateRange) return false
        if (DateComparator.compare(start, other.start) != 0) return false
        return interval == other.interval
    }

    override fun hashCode(): Int = (start.hashCode() * 31 + interval.hashCode()) * 31 + end.hashCode()
}
