/*
 * A rule-engine criterion filter that matches one configured beacon. It is evaluated against the
 * set of current beacon readings supplied under the Beacons criterion key. The beacon also serves
 * as the filter's spatial object, and filterName becomes the base class's name. Each construction
 * without an id draws a fresh random UUID.
 */
package au.com.melmeren.application.model.filter.impl

import android.content.Context
import au.com.melmeren.application.model.Proximity
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.application.model.indoor.BeaconSensorReading
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.SpatialObjectProvider
import au.com.melmeren.util.id.UuidGenerator
import com.squareup.moshi.JsonClass

/**
 * Matches when [beacon] is among the current beacon readings. The JSON key filterName is the
 * filter's name.
 */
@JsonClass(generateAdapter = true)
class BeaconFilter(val state: String = "",
                   val beacon: Beacon,
                   val proximity: Proximity = Proximity.Unknown,
                   val filterName: String = "",
                   override val id: String = UuidGenerator().randomUuid(),
                   override val filterType: String = Filter.FilterType.BEACON.jsonName,
                   override val criterionProviderKey: String = CriterionKeys.Beacons.name,
                   override val spatialObject: ISpatialObject = beacon)
    : CriterionFilter<Set<BeaconSensorReading>>(id = id, name = filterName, filterType = filterType,
        criterionProviderKey = criterionProviderKey), SpatialObjectProvider {

    override fun evaluateInternal(context: Context?, criterion: Set<BeaconSensorReading>): Boolean {
        // Matching relies on Beacon equality alone, so proximity and state play no part. An empty
        // reading set never matches.
        return criterion.any { it.beacon == beacon }
    }
}
