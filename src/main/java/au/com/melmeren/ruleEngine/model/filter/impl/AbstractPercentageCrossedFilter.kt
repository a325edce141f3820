/*
 * Keeps, for each child filter, the time in milliseconds it was last triggered, both in the
 * in-memory lastTriggered map and, when a Context is given, in CountableFilterPrefs under this
 * filter's id. Protected methods let a subclass reload stored times once its id is set, record a
 * trigger, drop entries that have aged past windowSeconds against a criterion date, and clear
 * everything. Map changes run under a private lock. The clone, equals and hashCode methods carry
 * percentage, but the tracking methods never read it.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context
import au.com.melmeren.CountableFilterPrefs
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter
import au.com.melmeren.ruleEngine.model.filter.Filter
import java.util.Date

/**
 * Base for filters that track when each of [filters] was triggered and drop
 * trigger times older than [windowSeconds].
 */
abstract class AbstractPercentageCrossedFilter(
    open val percentage: Double = 0.0,
    open val windowSeconds: Long = 0,
    override val name: String = "",
    description: String = "",
    open val filters: List<Filter> = mutableListOf(),
    override val criterionProviderKey: String = CriterionKeys.Time.toString(),
    override val filterType: String) :
    CriterionFilter<Date>(name = name, filterType = filterType, criterionProviderKey = criterionProviderKey), Cloneable {
    /**
     * Guards each change to lastTriggered together with its matching storage write, so the two
     * change in one step; removeExpired checks isEmpty before taking it.
     */
    private val lock = Any()

    //Initialize to empty map, it will restore latter when it has id.
    @Volatile
    var lastTriggered: MutableMap<Filter, Long> = mutableMapOf()

    /**
     * Creates a [PercentageCrossedFilter] with the same settings; the filters list is shared, not copied.
     */
    override fun clone(): Any {
        return PercentageCrossedFilter(percentage, windowSeconds, filters)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AbstractPercentageCrossedFilter) return false
        if (percentage != other.percentage) return false
        if (windowSeconds != other.windowSeconds) return false
        if (filters != other.filters) return false
        if (criterionProviderKey != other.criterionProviderKey) return false
        if (filterType != other.filterType) return false
        if (lastTriggered != other.lastTriggered) return false
        if (lock !== other.lock) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + percentage.hashCode()
        result = 31 * result + windowSeconds.hashCode()
        result = 31 * result + filters.hashCode()
        result = 31 * result + lastTriggered.hashCode()
        return result
    }

    /**
     * Feeds each stored record through recordTrigger. That call writes the value back to storage
     * when context is non-null. It returns early when id is blank, storage is null or nothing is
     * stored for the id.
     */
    protected fun restoreTriggerTimes(context: Context?, storage: CountableFilterPrefs?) {
        if (id.isBlank()) return
        val triggerRecords = storage?.getAll(id) ?: emptyMap()
        if(triggerRecords.isEmpty()) return
        for((filterId, triggerTime) in triggerRecords) {
            val filter = findFilterById(filterId)
            // A stored id with no matching filter is skipped; the remaining records are still
            // restored.
            if (filter == null) continue
            recordTrigger(context, storage, filter, triggerTime)
        }
    }

    /**
     * The in-memory map is always cleared, but stored prefs for this id are cleared only when
     * context is non-null.
     */
    protected fun reset(context: Context?) {
        synchronized(lock){
            context?.let{createStorage(it).clearPrefs(id)}
            lastTriggered.clear()
        }
    }

    /**
     * Drops each entry whose age in whole seconds is at least windowSeconds. The age comes from
     * integer division: with windowSeconds 5 and a criterion of 10_000 ms, a trigger at 5_001 ms
     * (age 4) stays and one at 5_000 ms (age 5) goes. Stored prefs are removed only when context
     * is non-null.
     */
    protected fun removeExpired (context: Context?, criterion: Date) {
        if (lastTriggered.isEmpty() || id.isBlank()) return
        synchronized(lock){
            // An explicit iterator lets entries be removed while walking the map without a
            // ConcurrentModificationException.
            val iterator = lastTriggered.entries.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                val filter = item.key
                val triggerTime = item.value
                if ((criterion.time - triggerTime) / 1_000 >= windowSeconds) {
                    iterator.remove()
                    context?.let{createStorage(context).removePref(id, filter.id)}
                }
            }
        }
    }

    /**
     * Writes to storage only when both context and storage are given. The map entry, keyed by the
     * Filter object, is always replaced.
     */
    protected fun recordTrigger(context: Context?, storage: CountableFilterPrefs?, filter: Filter, triggerTime: Long) {
        synchronized(lock){
            if(context != null && storage != null){
                storage.putLong(id, filter.id, triggerTime)
            }
            lastTriggered[filter] = triggerTime
        }
    }

    private fun findFilterById(filterId: String): Filter? {
        for ( filter in filters) {
            if (filter.id == filterId) return filter
        }
        return null
    }

    protected fun createStorage(context: Context) : CountableFilterPrefs{
        return CountableFilterPrefs(context)
    }
}
