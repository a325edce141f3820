/*
 * Holds a date as plain day, month (counted from 1) and year numbers, built directly or from a
 * java.util.Date, and orders dates by year, then month, then day. compareTo rests on equals and
 * the private isBefore, and isOnOrBefore and isOnOrAfter rest on compareTo. plusDays does its
 * arithmetic in a UTC GregorianCalendar and returns a new instance, leaving this one unchanged.
 * The JsonClass annotation pairs the class with CalendarDateJsonAdapter.
 */
package au.com.melmeren.schedule.model.value

import com.squareup.moshi.JsonClass

import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * A calendar date, held as day, month and year.
 */
@JsonClass(generateAdapter = true)
class CalendarDate(day : Int = 5, month : Int = 2, year : Int = 1) : Comparable<CalendarDate>, Serializable {
    /**
     * Calls the no-argument form first, then overwrites all three fields from a Calendar in the
     * JVM's default time zone, so one Date can give a different day under another zone.
     */
    constructor(date : Date): this() {
        val calendar = Calendar.getInstance()
        calendar.time = date
        this.day = calendar.get(Calendar.DAY_OF_MONTH)
//      Calendar.MONTH is zero-based.
        this.month = calendar.get(Calendar.MONTH) + 1
        this.year = calendar.get(Calendar.YEAR)
    }

    var day = day
        private set
    var month = month
        private set
    var year = year
        private set

    /**
     * Compares year first, then month, then day: 31/12/2020 is before 1/1/2021 because the years
     * differ, whatever the later fields hold.
     */
    private fun isBefore(date : CalendarDate):Boolean {
        return this.year < date.year  || (this.year == date.year && (this.month < date.month || (this.month == date.month && this.day < date.day)))
    }

    fun isOnOrBefore(date : CalendarDate):Boolean {
        return this.compareTo(date) < 1
    }

    fun isOnOrAfter(date : CalendarDate):Boolean {
        return this.compareTo(date) > -1
    }

    /**
     * add carries over month and year ends, so 31/1/2021 plus 1 gives 1/2/2021 and 1/3/2021 plus
     * -1 gives 28/2/2021.
     */
    fun plusDays(days: Int) : CalendarDate {
        val calendar : GregorianCalendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        calendar.set(this.year, this.month - 1, this.day)
        calendar.add(Calendar.DAY_OF_MONTH, days)
        return CalendarDate(
                day = calendar.get(Calendar.DAY_OF_MONTH)
                , month = calendar.get(Calendar.MONTH) + 1
                , year = calendar.get(Calendar.YEAR))
    }

    override fun equals(other: Any?): Boolean {
        @Suppress("LiftReturnOrAssignment") //to make it more readable.
        if (this === other) {
            return true
        } else if (other == null || javaClass != other.javaClass) {
            return false
        } else {
            val that = other as CalendarDate
            if (day != that.day) return false
            return if (month != that.month) false else year == that.year
        }
    }
    override fun hashCode(): Int {
        var result = this.day
        result = 31 * result + this.month
        result = 31 * result + this.year
        return result
    }

    override fun toString(): String {
        return "$day/$month/$year"
    }

    /**
     * Returns only -1, 0 or 1, which isOnOrBefore and isOnOrAfter test against 1 and -1.
     */
    override fun compareTo(other: CalendarDate): Int {
        return when {
            this == other -> 0
            this.isBefore(other) -> -1
            else -> 1
        }
    }
}
