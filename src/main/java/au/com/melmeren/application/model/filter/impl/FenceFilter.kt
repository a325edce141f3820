/*
 * Defines a filter that matches when its fence appears in the set of fences it is evaluated
 * against. Defaults fill in a random id, the fence filter type, the Fences criterion key and the
 * fence itself as spatial object. It can also be ordered against both fence and beacon filters.
 */
package au.com.melmeren.application.model.filter.impl

import android.content.Context
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.SpatialObjectProvider
import au.com.melmeren.util.id.UuidGenerator
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FenceFilter(val fence: Fence,
                       override val name: String,
                       override val id: String = UuidGenerator().randomUuid(),
                       override val filterType: String = Filter.FilterType.FENCE.jsonName,
                       override val criterionProviderKey: String = CriterionKeys.Fences.name,
                       var fences: Set<Fence> = hashSetOf(fence),
                       override val spatialObject: ISpatialObject = fence)
    : CriterionFilter<Set<Fence>>(id = id, name = name, filterType = filterType, criterionProviderKey = criterionProviderKey), SpatialObjectProvider,
        Comparable<Filter> {

    override fun evaluateInternal(context: Context?, criterion: Set<Fence>): Boolean {
        // Matches by Fence equality with this filter's fence, so an empty criterion set yields
        // false.
        for (item in criterion) {
            if (item == fence) {
                return true
            }
        }
        return false
    }

    /**
     * Orders by this fence's id against the other fence's id or the beacon's id, so fence and
     * beacon filters sort together in one list. Any other Filter type throws NotImplementedError.
     */
    override fun compareTo(other: Filter): Int = when (other) {
        is FenceFilter -> fence.id.compareTo(other.fence.id)
        is BeaconFilter -> fence.id.compareTo(other.beacon.id)
        else -> throw NotImplementedError("Other Filter type not supported")
    }
}
