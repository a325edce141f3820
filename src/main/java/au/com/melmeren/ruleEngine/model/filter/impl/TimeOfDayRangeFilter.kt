/*
 * A date filter that matches when the criterion's clock time, to the second in the default time
 * zone, falls inside timeOfDayRange; equals and hashCode add the range to the base class's.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.ruleEngine.model.filter.DateFilter
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.schedule.model.range.TimeOfDayRange
import au.com.melmeren.schedule.model.value.TimeOfDay
import au.com.melmeren.util.HashUtils
import com.squareup.moshi.JsonClass
import java.util.Calendar
import java.util.Date

@JsonClass(generateAdapter = true)
data class TimeOfDayRangeFilter constructor(var timeOfDayRange: TimeOfDayRange = TimeOfDayRange(
    TimeOfDay(1, 0, 0), 0.0
),
                                            override val filterType: String = Filter.FilterType.TIME_OF_DAY_RANGE.jsonName,
                                            override val criterionProviderKey: String = CriterionKeys.Time.toString()
) : DateFilter(filterType, criterionProviderKey) {

    /**
     * The single Calendar is reassigned on every evaluation rather than created anew, and it is
     * left out of serialization.
     */
    @Transient
    private val calendar = Calendar.getInstance()

    override fun evaluateInternal(context: Context?, criterion: Date): Boolean {
        calendar.time = criterion
        // HOUR_OF_DAY gives 0–23 and milliseconds are dropped, so 14:05:30.750 becomes
        // TimeOfDay(14, 5, 30).
        val t = TimeOfDay(calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], calendar[Calendar.SECOND])
        return timeOfDayRange.contains(t)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimeOfDayRangeFilter) return false
        if (!super.equals(other)) return false
        return timeOfDayRange == other.timeOfDayRange
    }

    override fun hashCode(): Int {
        return super.hashCode() * 31 + HashUtils.hashCodeOf(timeOfDayRange)
    }
}
