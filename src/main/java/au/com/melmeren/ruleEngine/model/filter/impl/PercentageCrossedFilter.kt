package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context

import au.com.melmeren.ruleEngine.model.filter.Filter

import com.squareup.moshi.JsonClass

import java.util.Date

/**
 * A filter which only returns true if a percentage of nested filter have evaluated to true within a timeWindow
 *
 * Once the filter passes it resets its child filters
 *
 * @property percentage The % that passed filters represent
 * @property windowSeconds The time this filter should consider contained filters in its trigger consideration
 * @property filters The list of filters under evaluation
 */
@JsonClass(generateAdapter = true)
class PercentageCrossedFilter(
        override val percentage: Double,
        override val windowSeconds: Long,
        override val filters: List<Filter>,
        override val filterType: String = Filter.FilterType.PERCENTAGE_CROSSED.jsonName
) : AbstractPercentageCrossedFilter(percentage, windowSeconds, filters = filters, filterType = filterType) {

    /**
     * Expired trigger times are dropped first so the ratio only counts triggers still inside the
     * window.
     */
    override fun evaluateInternal(context: Context?, criterion: Date): Boolean =

    //Remove prev expired times
            removeExpired(context, criterion).run {
                // Stored trigger times are restored only when a context is available, since
                // storage needs one.
                context?.run {
                    restoreTriggerTimes(context, createStorage(context))
                }
                filters.forEach {
                    if (it.evaluate(context)) {
                        recordTrigger(context, context?.let { createStorage(it) }, it, criterion.time)
                    }
                }
                (lastTriggered.size / filters.size.toDouble()).let { passedRatio ->
                    return (passedRatio >= (percentage / 100.0)).also {
                        if (it) {
                            // Clearing after a pass means the next evaluation has to count
                            // triggers again from the start.
                            reset(context) //reset nested filters
                        }
                    }
                }
            }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PercentageCrossedFilter) return false

        if (percentage != other.percentage) return false
        if (windowSeconds != other.windowSeconds) return false
        if (filters != other.filters) return false
        if (filterType != other.filterType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = percentage.hashCode()
        result = 31 * result + windowSeconds.hashCode()
        result = 31 * result + filters.hashCode()
        result = 31 * result + filterType.hashCode()
        return result
    }

    override fun toString(): String {
        return "PercentageCrossedFilter(percentage=$percentage, timeOutSeconds=$windowSeconds, filters=$filters, filterType=$filterType)"
    }

}
