/*
 * Date filter that matches when the provided date falls within calendarDateRange; by default it
 * takes its date from the provider under the Time key. Equality and hashing combine the inherited
 * results with the range's isEqualTo and deepHashCode.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.lang.isEqualTo
import au.com.melmeren.ruleEngine.model.filter.DateFilter
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.schedule.model.range.CalendarDateRange
import au.com.melmeren.schedule.model.value.CalendarDate
import au.com.melmeren.util.deepHashCode
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * CalendarDateRangeFilter is used to filter based on date ranges which are defined using calendar dates.
 *
 */
@JsonClass(generateAdapter = true)
class CalendarDateRangeFilter(val calendarDateRange: CalendarDateRange = CalendarDateRange(CalendarDate(), 1),
                              override val filterType: String = Filter.FilterType.CALENDER_DATE_RANGE.jsonName,
                              override val criterionProviderKey: String = CriterionKeys.Time.toString())
    : DateFilter(filterType, criterionProviderKey) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CalendarDateRangeFilter) return false
        if (!super.equals(other)) return false

        if (!calendarDateRange.isEqualTo(other.calendarDateRange)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + calendarDateRange.deepHashCode()
        return result
    }

    /**
     * CriterionFilter calls this only when the provided date differs from the last one evaluated;
     * otherwise it reuses the previous result.
     */
    override fun evaluateInternal(context: Context?, criterion: Date) : Boolean {
        return calendarDateRange.contains(criterion)
    }
}
