/*
 * A criterion filter that passes when a speed reading is not negative and lies within the closed
 * range from minimumSpeed to maximumSpeed. Equality, hashing and the text form are all built from
 * its four constructor values.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context

import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter
import au.com.melmeren.ruleEngine.model.filter.Filter

import com.squareup.moshi.JsonClass

/**
 * Speed filter represents a criterion type filter which checks if the
 * speed is within [minimumSpeed] and [maximumSpeed]
 *
 * @param maximumSpeed sets maximum allowed speed limit
 * @param minimumSpeed sets minimum allowed speed limit
 * @param criterionProviderKey sets the [CriterionKeys]
 * @param filterType sets the [Filter.FilterType]
 */
@JsonClass(generateAdapter = true)
class SpeedFilter(
    val maximumSpeed: Double = 0.0,
    val minimumSpeed: Double = 0.0,
    override val criterionProviderKey: String = CriterionKeys.Speed.toString(),
    override val filterType: String = Filter.FilterType.SPEED.jsonName
) : CriterionFilter<Any?>(filterType = filterType, criterionProviderKey = criterionProviderKey) {

    /**
     * The criterion data must be a Double; any other value, including null, makes the cast throw.
     */
    override fun evaluateInternal(context: Context?, criterionData: Any?): Boolean {
        return isSpeedInRange(context, criterionData as Double)
    }

    /**
     * Both bounds are inclusive. Example: with min 10.0 and max 50.0, a speed of 30.0 or 50.0
     * passes, while 60.0 and -5.0 fail. With both defaults of 0.0, only a speed of 0.0 passes.
     */
    protected fun isSpeedInRange(context: Context?, speed: Double): Boolean {
        return speed >= 0 &&
                speed >= this.minimumSpeed  && speed <= this.maximumSpeed
    }

    /**
     * Compares only the four constructor values; inherited runtime state such as lastEvaluation
     * does not affect equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is SpeedFilter) return false

        if (maximumSpeed != other.maximumSpeed) return false
        if (minimumSpeed != other.minimumSpeed) return false
        if (criterionProviderKey != other.criterionProviderKey) return false
        if (filterType != other.filterType) return false

        return true
    }

    /**
     * Uses the same four fields as equals, combined with the multiplier 31, so equal filters
     * always produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = maximumSpeed.hashCode()
        result = 31 * result + minimumSpeed.hashCode()
        result = 31 * result + criterionProviderKey.hashCode()
        result = 31 * result + filterType.hashCode()
        return result
    }

    override fun toString(): String {
        return "SpeedFilter(maximumSpeed=$maximumSpeed, " +
                "minimumSpeed=$minimumSpeed, " +
                "criterionProviderKey=$criterionProviderKey, " +
                "filterType=$filterType)"
    }
}
