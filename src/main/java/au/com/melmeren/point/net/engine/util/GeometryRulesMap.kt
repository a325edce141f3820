package au.com.melmeren.point.net.engine.util

import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.ruleEngine.model.rule.Rule
import java.util.IdentityHashMap

/**
 * The rules of each fence geometry (matched by identity, as the engine matches hit geometries) and
 * of each beacon (matched by equality; Beacon's hashCode does not follow its equals, so no hash
 * lookup).
 */
internal class GeometryRulesMap {
    /**
     * Keyed by identity: two equal geometries from different fences remain separate keys.
     */
    private val geometryRules = IdentityHashMap<Geometry, MutableList<Rule>>()
    /**
     * Scanned linearly, so each beacon lookup costs one pass over the list.
     */
    private val beaconRules = ArrayList<Pair<Beacon, MutableList<Rule>>>()

    fun addRule(geometry: Geometry, rule: Rule) {
        geometryRules.getOrPut(geometry) { ArrayList() }.add(rule)
    }

    fun addRule(beacon: Beacon, rule: Rule) {
        // The first equal beacon's list is reused, so equal beacons share one rule list.
        val rules = beaconRules.firstOrNull { it.first == beacon }?.second
            ?: ArrayList<Rule>().also { beaconRules.add(beacon to it) }
        rules.add(rule)
    }

    /**
     * An unknown geometry gives an empty list, never null.
     */
    fun getRules(geometry: Geometry): List<Rule> = geometryRules[geometry] ?: emptyList()

    fun getRules(beacon: Beacon): List<Rule> = beaconRules.firstOrNull { it.first == beacon }?.second ?: emptyList()
}
