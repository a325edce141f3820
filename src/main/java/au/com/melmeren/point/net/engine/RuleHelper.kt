package au.com.melmeren.point.net.engine

import au.com.melmeren.ruleEngine.model.action.ApplicationNotificationAction
import au.com.melmeren.ruleEngine.model.action.ZoneCheckInOutAction
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.SpatialObjectProvider
import au.com.melmeren.ruleEngine.model.filter.impl.AbstractPercentageCrossedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.rule.Rule

/**
 * Reads what the engines need from a rule: its fences and beacons, its other conditions, and its
 * zone check-in/out and application notification actions.
 */
internal object RuleHelper {

    /** The fence and beacon filters anywhere in the rule's filter tree, in tree order. */
    fun getSpatialFilters(rule: Rule): Set<SpatialObjectProvider> =
        LinkedHashSet<SpatialObjectProvider>().also { collect(rule.filter, it, null) }

    /** The rule's leaf filters other than fences and beacons (time, date, speed, bearing). */
    fun getConditions(rule: Rule): Set<Filter> =
        LinkedHashSet<Filter>().also { collect(rule.filter, null, it) }

    /**
     * Either set may be null to skip that kind. The LinkedHashSets keep tree order, and a filter
     * reached twice is kept once.
     */
    private fun collect(filter: Filter, spatial: MutableSet<SpatialObjectProvider>?, conditions: MutableSet<Filter>?) {
        // Branch order matters: a filter that is both spatial and composite counts as spatial.
        when (filter) {
            is SpatialObjectProvider -> spatial?.add(filter)
            is CompositeFilter -> filter.filters.forEach { collect(it, spatial, conditions) }
            // Its children are fences that need the fix's hits, so it is no condition itself.
            is AbstractPercentageCrossedFilter -> filter.filters.forEach { collect(it, spatial, null) }
            else -> conditions?.add(filter)
        }
    }

    /**
     * When a rule has several such actions, only the first counts.
     */
    fun getCheckInOutAction(rule: Rule): ZoneCheckInOutAction? =
        rule.actions.filterIsInstance<ZoneCheckInOutAction>().firstOrNull()

    /**
     * Only the first such action counts, as with the check-in/out action.
     */
    fun getApplicationNotificationAction(rule: Rule): ApplicationNotificationAction? =
        rule.actions.filterIsInstance<ApplicationNotificationAction>().firstOrNull()

    /** The rule's zone id; "" for a rule without a zone check-in/out action (it never triggers). */
    fun getZoneId(rule: Rule): String = getCheckInOutAction(rule)?.zoneId ?: ""

    /**
     * Null for a rule without a check-in/out action, unlike getZoneId's empty string.
     */
    fun getZoneName(rule: Rule): String? = getCheckInOutAction(rule)?.zoneName

    /** How long the zone stays blocked after a check-in. */
    fun getDurationSeconds(rule: Rule): Int = getCheckInOutAction(rule)?.suppressionSeconds?.toInt() ?: 0

    /** A zone that checks out as well as in. */
    fun isMrtZone(rule: Rule): Boolean = getCheckInOutAction(rule)?.checkOut == true
}
