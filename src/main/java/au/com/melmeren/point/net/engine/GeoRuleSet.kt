/*
 * Groups spatial objects, the filters that provide them and the rules under one id. Each kind
 * lives in its own mutable set, and the public views hand out copies. isComplete reports whether
 * all three kinds are present.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.ruleEngine.model.filter.SpatialObjectProvider
import au.com.melmeren.ruleEngine.model.rule.Rule

class GeoRuleSet(val id: String) {

    private val spatialObjectSet = mutableSetOf<ISpatialObject>()
    private val filterSet: MutableSet<SpatialObjectProvider> = mutableSetOf()
    private val ruleSet: MutableSet<Rule> = mutableSetOf()


    /**
     * Returns a snapshot copy, so later adds or clears do not change a set already handed out.
     */
    val spatialObjects: Set<ISpatialObject>
        get() = spatialObjectSet.toSet()

    val filters: Set<SpatialObjectProvider>
        get() = filterSet.toSet()

    val rules: Set<Rule>
        get() = ruleSet.toSet()

    /**
     * Returns false when an equal object is already held; addFilter and addRule behave the same
     * way.
     */
    fun addSpatialObject(spatialObject: ISpatialObject): Boolean {
        return spatialObjectSet.add(spatialObject)
    }

    fun addFilter(filter: SpatialObjectProvider): Boolean {
        return filterSet.add(filter)
    }

    fun addRule(rule: Rule): Boolean {
        return ruleSet.add(rule)
    }

    fun hasRules(): Boolean = ruleSet.isNotEmpty()

    /**
     * Clears the rules and their filters; the spatial objects stay.
     */
    fun clearRules() {
        filterSet.clear()
        ruleSet.clear()
    }

    fun clear() {
        spatialObjectSet.clear()
        filterSet.clear()
        ruleSet.clear()
    }

    val isComplete: Boolean
    get() {
        return spatialObjectSet.isNotEmpty() && filterSet.isNotEmpty() && ruleSet.isNotEmpty()
    }
}
