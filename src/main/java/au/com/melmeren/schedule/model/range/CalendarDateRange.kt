/*
 * An inclusive run of calendar days that begins at start and spans interval days, with end fixed
 * once at construction. Both contains overloads test against that same start and end, and so does
 * equals.
 */
package au.com.melmeren.schedule.model.range

import au.com.melmeren.schedule.model.value.CalendarDate
import com.squareup.moshi.JsonClass
import java.io.Serializable
import java.util.Date

@JsonClass(generateAdapter = true)
data class CalendarDateRange(val start: CalendarDate, val interval: Int = 1) : Serializable {

    /**
     * With interval 3, end is start plus two days, so the range covers three days counting both
     * ends; the default of 1 makes end the same day as start.
     */
    val end: CalendarDate = start.plusDays(interval - 1)

    operator fun contains(date: CalendarDate): Boolean =
        date.isOnOrAfter(start) && date.isOnOrBefore(end)

    /**
     * Converts the Date to a CalendarDate first, so it follows the same inclusive test as the
     * overload above.
     */
    operator fun contains(date: Date): Boolean = contains(CalendarDate(date))

    // Ranges are equal when their first and last days compare equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CalendarDateRange) return false
        if (start.compareTo(other.start) != 0) return false
        return end.compareTo(other.end) == 0
    }

    override fun hashCode(): Int = (start.hashCode() * 31 + interval) * 31 + end.hashCode()

    override fun toString(): String =
        "(${start.year}\\${start.month}\\${start.day})--[$interval]->(${end.year}\\${end.month}\\${end.day})"
}
