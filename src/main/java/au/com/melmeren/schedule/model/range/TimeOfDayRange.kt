/*
 * A span within a day that starts at start and lasts interval seconds, defaulting to 0.
 * Containment is inclusive at both ends, so start 100 s with interval 2.7 accepts 100 through 102.
 */
package au.com.melmeren.schedule.model.range

import au.com.melmeren.schedule.model.value.TimeOfDay
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
class TimeOfDayRange(
    val start: TimeOfDay,
    val interval: Double = 0.0
) : Serializable {

    /**
     * The fractional seconds are handed to TimeOfDay untruncated, unlike the bound used by
     * contains.
     */
    val end: TimeOfDay = TimeOfDay(start.toTotalSeconds() + interval)

    // The upper bound is truncated to whole seconds.
    operator fun contains(value: TimeOfDay): Boolean =
        value.toTotalSeconds() in start.toTotalSeconds()..(start.toTotalSeconds() + interval).toInt()
}
