package au.com.melmeren.ruleEngine.model.filter

import android.content.Context
import au.com.melmeren.util.id.UuidGenerator
import java.io.Serializable

/**
 * Represents a logical filter which can be used as a criteria to evaluate against multiple sources
 * of information and return weather or not it matches the expected criteria.
 */

abstract class Filter(open val name: String,
                      private val description: String = "",
                      @Transient
                      open val filterType: String,
                      open val id: String = UuidGenerator().randomUuid()) : Serializable {

    /**
     * Holds the result of the most recent evaluate call; false until the first evaluation.
     */
    var lastEvaluation: Boolean = false

    /**
     * Runs the subclass check and caches its result, so subclasses can reuse it when their input
     * is unchanged.
     */
    fun evaluate(context: Context?) : Boolean {
        lastEvaluation = evaluateInternal(context)
        return lastEvaluation
    }

    protected abstract fun evaluateInternal(context: Context?): Boolean

    /**
     * jsonName is the value stored in the filterType field of serialized filters.
     */
    enum class FilterType(val jsonName: String) {
        FENCE("fence"),
        BEACON("beacon"),
        COMPOSITE("composite"),
        SPEED("speed"),
        BEARING("bearing"),
        TIME_OF_DAY_RANGE("timeOfDayRange"),
        /**
         * The constant name is spelled CALENDER but its jsonName is calendarDateRange.
         */
        CALENDER_DATE_RANGE("calendarDateRange"),
        PERCENTAGE_CROSSED("percentageCrossed"),
        SEQUENCE("sequence")
    }
}
