/*
 * Matches a numeric bearing against a clockwise arc from fromAngle to toAngle, with the start
 * excluded and the end included. The criterion is converted to Double and negative values are
 * rejected. isAngleBetween then compares the clockwise distances from the bearing to each bound.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter
import au.com.melmeren.ruleEngine.model.filter.Filter
import com.squareup.moshi.JsonClass

/**
 * BearingFilter is used to filter based on compass bearings -- measured in degrees from zero to 359,
 * where zero is north, 90 is east, 180 is south, and 270 is west.
 *
 * The BearingFilter will evaluate whether the bearing measured lies in the range going clockwise
 * from [fromAngle] (exclusive) to [toAngle] (inclusive). Negative bearings never match.
 */
@JsonClass(generateAdapter = true)
class BearingFilter(val fromAngle: Double = 0.0,
                    val toAngle: Double = 0.0,
                    override val filterType: String = Filter.FilterType.BEARING.jsonName,
                    override val criterionProviderKey: String = CriterionKeys.Bearing.toString()
): CriterionFilter<Any>(filterType = filterType,
                        criterionProviderKey = criterionProviderKey) {

    public override fun evaluateInternal(context: Context?, criterion: Any): Boolean {
        // A criterion that is not a Number throws ClassCastException.
        return evaluateAngle(context, (criterion as Number).toDouble())
    }

    protected open fun evaluateAngle(context: Context?, angle: Double): Boolean {

        if (angle < 0) {
            return false
        }

        return isAngleBetween(angle, fromAngle, toAngle)
    }

    /**
     * Each delta is brought into 0..360 by adding one turn, and the bearing is inside when toAngle
     * is reached first going clockwise. Example with from 350 and to 10: bearing 0 gives 10 < 350,
     * true; 350 gives 20 < 0, false; 10 gives 0 < 340, true; 20 gives 350 < 330, false. Equal
     * bounds give equal deltas and never match, so the default 0..0 matches nothing.
     */
    private fun isAngleBetween(angle: Double, from: Double, to: Double): Boolean {
        val deltaFrom = from - angle
        val deltaTo = to - angle

        val deltaFromWithOffset = if (deltaFrom < 0) {
            deltaFrom + 360f
        } else {
            deltaFrom
        }

        val deltaToWithOffset = if (deltaTo < 0) {
            deltaTo + 360f
        } else {
            deltaTo
        }

        return deltaToWithOffset < deltaFromWithOffset
    }

    /**
     * Compares only the four constructor values, as hashCode does; name, id, cached keys and
     * lastEvaluation are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BearingFilter) return false

        if (fromAngle != other.fromAngle) return false
        if (toAngle != other.toAngle) return false
        if (filterType != other.filterType) return false
        if (criterionProviderKey != other.criterionProviderKey) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fromAngle.hashCode()
        result = 31 * result + toAngle.hashCode()
        result = 31 * result + filterType.hashCode()
        result = 31 * result + criterionProviderKey.hashCode()
        return result
    }

    override fun toString(): String {
        return "BearingFilter(fromAngle=$fromAngle, toAngle=$toAngle, filterType=$filterType, criterionProviderKey=$criterionProviderKey)"
    }
}
