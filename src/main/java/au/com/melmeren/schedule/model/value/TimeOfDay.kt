/*
 * Holds a time of day as hour, minute and seconds. Each is reduced with %, so for non-negative
 * input hour stays below 24 and minute and seconds below 60, while Kotlin's % keeps the sign of
 * negative input. Equality and hashing use all three fields. toTotalSeconds turns the value back
 * into seconds since midnight.
 */
package au.com.melmeren.schedule.model.value

import au.com.melmeren.lang.exception.LangRuntimeException

import com.squareup.moshi.JsonClass

import kotlin.math.floor

@JsonClass(generateAdapter = true)
class TimeOfDay(hour : Int = 0, minute: Int = 0, seconds : Int = 0) : Comparable<TimeOfDay> {


    /**
     * Runs this() first, so seconds stays 0. For example, 3725.0 gives hour 1 and minute (3725 %
     * 3600) / 60 = 2.
     */
    constructor(timeOfDayInSeconds : Double) : this() {
        this.hour = (floor(timeOfDayInSeconds / 3600)).toInt() % 24
        this.minute = (timeOfDayInSeconds.toInt() % 3600) / 60
    }

    var hour = hour % 24
        private set
    var minute = minute % 60
        private set
    var seconds = seconds % 60
        private set

    /**
     * For 1:02:05 this gives 3600 + 120 + 5 = 3725.
     */
    fun toTotalSeconds() : Int {
        return this.hour * 3600 + this.minute * 60 + this.seconds
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TimeOfDay) {
            return false
        }
        if (hour != other.hour) {
            return false
        }
        if (minute != other.minute) {
            return false
        }
        return seconds == other.seconds
    }

    override fun hashCode(): Int {
        var result = hour
        result = 31 * result + minute
        result = 31 * result + seconds
        return result
    }

    /** Not supported; always throws. */
    override fun compareTo(other: TimeOfDay): Int {
        throw LangRuntimeException()
    }
}
