package au.com.melmeren.ruleEngine.model.rule

import au.com.melmeren.lang.DeepEquals
import au.com.melmeren.model.TimestampedEntity
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.schedule.model.range.DateRange
import au.com.melmeren.util.id.UuidGenerator
import com.squareup.moshi.JsonClass
import java.io.Serializable
import java.util.Date
import java.util.HashSet

/**
 * A simple structure to group [rules](au.com.melmeren.ruleEngine.model.rule.Rule).
 *
 * @property rules `Set` of [Rules][Rule] in this `RuleSet`
 * @property validDateRange Valid [DateRange] for all the [Rules][Rule] included in the `RuleSet`
 * @property validArea Optional [Geometry] for the area the `RuleSet` applies to
 */
@JsonClass(generateAdapter = true)
class RuleSet(
        val rules: MutableSet<Rule> = HashSet(),
        val validDateRange: DateRange = DateRange(Date(), 0.0),
        val validArea: Geometry? = null,
        override val id: String = UuidGenerator().randomUuid(),
        override val creationTime: Date = Date()):
        TimestampedEntity<String>(id, creationTime), Iterable<Rule>, Serializable {

    /**
     * Iterating a RuleSet walks its rules set directly, so order follows that set's own iteration
     * order.
     */
    override fun iterator(): Iterator<Rule> {
        return rules.iterator()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RuleSet) return false
        if (id != other.id) return false
        if (validArea != other.validArea) return false
        if (validDateRange != other.validDateRange) return false
        return DeepEquals.setsEqual(rules, other.rules)
    }

    /**
     * Combines rules, date range, area and id with the usual 31 multiplier. creationTime is not
     * part of the hash, so two sets that differ only in creationTime hash alike.
     */
    override fun hashCode(): Int {
        var result = rules.hashCode()
        result = 31 * result + validDateRange.hashCode()
        result = 31 * result + (validArea?.hashCode() ?: 0)
        result = 31 * result + id.hashCode()
        return result
    }

    /**
     * Prints every property, including each contained Rule, so output grows with the number of
     * rules.
     */
    override fun toString(): String {
        return "RuleSet(rules=$rules, validDateRange=$validDateRange, validArea=$validArea, id=$id, creationTime=$creationTime)"
    }
}
