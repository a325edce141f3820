/*
 * Decides whether fence crossings happened in the configured order and whether enough of the
 * configured fences have been crossed. evaluateInternal takes the hit fences reported by the first
 * filter's fence provider and keeps those that match a configured FenceFilter by geometry. It then
 * asks isValidSequence whether their order agrees with the filter list and with lastCrossedFilter.
 * A broken order resets the inherited trigger times and restarts from the latest hit fence. A
 * valid order records a trigger for each matching filter that evaluates true, then compares the
 * trigger count against percentage. lastCrossedFilter carries the most recent crossed filter from
 * one call to the next.
 */
package au.com.melmeren.ruleEngine.model.filter.impl

import android.content.Context

import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.point.net.engine.ConnectivityLogger
import au.com.melmeren.point.net.engine.Logger
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.Filter.FilterType

import com.squareup.moshi.JsonClass

import java.util.Date

/**
 * A composite filter that checks for a sequence of fence crossings.
 */
@JsonClass(generateAdapter = true)
class SequenceFilter(
    override val percentage: Double,
    override val windowSeconds: Long,
    override val filters: List<@JvmSuppressWildcards Filter>,
    override val filterType: String = FilterType.SEQUENCE.jsonName

) : AbstractPercentageCrossedFilter(percentage, windowSeconds, filters = filters, filterType = filterType) {

    /**
     * Most recent filter recorded as crossed; a single hit fence is judged against it, and it is
     * cleared once the percentage is reached. It takes no part in equals or hashCode.
     */
    var lastCrossedFilter: Filter? = null

    /**
     * Replaced on each evaluation that has a context; a call without one keeps whatever an earlier
     * call set, which may be null, hence the safe calls on every log.
     */
    @Transient
    private var logger: Logger? = null

    override fun evaluateInternal(context: Context?, criterion: Date): Boolean {
        // With no filters there is no order to check, and the ratio at the end would have a zero
        // divisor, so the result is false.
        if (filters.isEmpty()) return false

        // Remove expired crossed filters before evaluating.
        removeExpired(context, criterion)

        // Storage is only created when a context exists, and a null context passes null storage to
        // the restore.
        restoreTriggerTimes(context, context?.let { createStorage(it) })

        // Only fence filters are supported.
        filters.forEach {
            // Because forEach is inline, this return exits evaluateInternal itself; the casts in
            // findFilterForFence and indexOfFilter depend on this check having passed.
            if (it !is FenceFilter) return false
        }

        if (context != null) {
            logger = ConnectivityLogger(context)
            logger?.log(
                "Checking SequenceFilter for all fences with size " + filters.size,
                outputToConsole = true,
                outputToFile = true
            )
        }
        // Only the first filter's provider is consulted, so the hit fences for the whole sequence
        // come from that one FenceFilter; next() cannot throw because the list was checked
        // non-empty.
        val hitFences: LinkedHashSet<Fence> =
            fencesOf(filters.iterator().next() as FenceFilter)


        val finalHitFences = retainFilteredFences(hitFences)

        if (finalHitFences.isEmpty()) {
            return false
        }

        // firstFence and lastFence follow the provider's iteration order, and with one hit fence
        // they are the same fence.
        val fencesList: MutableList<Fence> = ArrayList(finalHitFences)
        val firstFence: Fence = fencesList[0]
        val lastFence: Fence = fencesList[fencesList.size - 1]

        // firstFence is only read by isValidSequence when exactly one fence was hit.
        if (!isValidSequence(
                finalHitFences,
                context,
                criterion,
                finalHitFences.size,
                firstFence,
                logger
            )
        ) {
            logger?.log(
                "Invalid Sequence of fences, Reset crossedFilters with size " + lastTriggered.size,
                outputToConsole = true,
                outputToFile = true
            )


            // An out-of-order crossing clears progress, then the latest hit fence's filter is
            // recorded so the next sequence starts from it. For example, with filters A, B, C and
            // hits C then A, the check fails, progress is cleared, and A becomes lastCrossedFilter
            // with one trigger.
            reset(context)

            val lastFenceFilter = findFilterForFence(lastFence)

            lastCrossedFilter = lastFenceFilter
            if (lastFenceFilter != null) {
                val storage = context?.let { createStorage(it) }
                recordTrigger(context, storage, lastFenceFilter, criterion.time )
            }


            if (lastCrossedFilter != null) {
                logger?.log(
                    "Invalid Sequence of fences, But add last hitFence in lastCrossedFilter " + lastCrossedFilter!!.name,
                    outputToConsole = true,
                    outputToFile = true
                )
            }
            return false
        }

        logger?.log(
            "Valid Sequence of fences found finalHitFences size " + finalHitFences.size,
            outputToConsole = true,
            outputToFile = true
        )

        for (fence in finalHitFences) {


            // retainFilteredFences kept only fences that have a matching filter, so a filter is
            // found for each fence here.
            val filter = findFilterForFence(fence)
            if (filter == null) {
                return false
            }

            // A fence that was hit but whose filter's own evaluate returns false is neither
            // recorded nor made lastCrossedFilter.
            if (filter.evaluate(context)) {
                recordTrigger(context, context?.let { createStorage(it) }, filter, criterion.time)
                lastCrossedFilter = filter

                logger?.log(
                    "Added filter to crossedFilters " + filter.name,
                    outputToConsole = true,
                    outputToFile = true
                )
            }

        }

        // Progress counts every entry in lastTriggered, including ones restored from earlier
        // calls. For example, with 3 filters, percentage 66.0 and two triggers, 2/3 = 0.667 is at
        // least 0.66, so the result is true; with one trigger, 0.333 is not.
        val result = (lastTriggered.size.toDouble() / filters.size) >= (percentage / 100.0)

        if (result) {
            // Condition met: reset the crossed filters.
            logger?.log(
                "percentageCrossed condition fulfilled with size " + lastTriggered.size,
                outputToConsole = true,
                outputToFile = true
            )

            // Reaching the threshold starts a fresh sequence, so the next call judges a single hit
            // fence with no predecessor.
            reset(context)
            lastCrossedFilter = null
        }


        return result
    }

    /**
     * @param filter [FenceFilter]
     * @return Hit fences for geofence crossed events in order.
     * */
    private fun fencesOf(filter: FenceFilter): LinkedHashSet<Fence> {
        // A missing provider gives an empty set, which evaluateInternal turns into false.
        val fenceProvider = filter.getCriterionProvider(CriterionKeys.Fences.name)

        val hitList =
            fenceProvider?.provide() ?: emptySet()

        // The copy keeps the provider's iteration order, which the sequence check relies on, and
        // collapses equal fences into one.
        return LinkedHashSet<Fence>(hitList)
    }

    /**
     * @param hitList list containing the hit fences
     * @return the fences of hitList that have a matching configured filter, in order.
     * */
    fun retainFilteredFences(
        hitList: LinkedHashSet<Fence>
    ): LinkedHashSet<Fence> {
        // Hit order is preserved, and hit fences with no configured filter are dropped rather than
        // treated as errors.
        val retainedFences = LinkedHashSet<Fence>()
        for (fence in hitList) {
            if (findFilterForFence(fence) != null) retainedFences.add(fence)
        }
        return retainedFences
    }


    //Returns filter from configured filters, for the given fence.
    private fun findFilterForFence(fence: Fence): FenceFilter? {
        if (filters.size == 0) return null
        //Filters should only contain FenceFilters
        for (filter in filters.toTypedArray()) {
            // Matching compares geometries, not fence identity, and the first configured filter
            // with an equal geometry wins; the cast throws ClassCastException for a non-fence
            // filter, which evaluateInternal rules out first.
            if ((filter as FenceFilter).fence.geometry == fence.geometry) {
                return filter
            }
        }
        return null
    }

    /**
     * Finds the position of the first configured filter whose geometry equals this filter's, so
     * two filters with the same geometry both report the lower index; null or no match gives -1.
     */
    private fun indexOfFilter(filter: FenceFilter?): Int {

        if (filter == null) return -1
        if (filters.size == 0) return -1

        //Filters should only contain FenceFilters
        for (i in filters.toTypedArray().indices) {
            if ((filters.toTypedArray()[i] as FenceFilter).fence.geometry == filter.fence.geometry)
                return i
        }

        return -1

    }


    /**
     * Checks if the fences passed in as parameters have the proper sequence, and are present inside
     * of the configured filters.
     * */
    private fun isValidSequence(
        hitFences: LinkedHashSet<Fence>,
        context: Context?,
        date: Date,
        hitFenceCount: Int,
        fence: Fence,
        currentLogger: Logger?
    ): Boolean {

        // A single hit fence is compared with lastCrossedFilter. With none, any fence may start;
        // the same geometry counts as a repeat; otherwise it must come later in the filter list.
        // For example, with filters A, B, C and B last crossed, a hit on C gives 1 < 2, true, and
        // a hit on A gives 1 < 0, false.
        if (hitFenceCount == 1) {

            if (lastCrossedFilter == null)
                return true

            val fenceGeometry = fence.geometry

            // If lastCrossedFilter is not a fence filter, this branch is skipped and the method
            // falls through to the final false.
            if (lastCrossedFilter!!.filterType == FilterType.FENCE.jsonName) {
                // Single hit fence: compare it with the last crossed filter.
                val fenceFilter = lastCrossedFilter as FenceFilter


                if (fenceFilter.fence.geometry == fenceGeometry) {

                    if (context != null) {
                        val storage = createStorage(context)
                        // date is only used here, to timestamp the repeated crossing.
                        recordTrigger(context, storage, lastCrossedFilter!!, date.time)
                    }

                    currentLogger?.log(
                        "lastCrossedFilter is same as Current hit Geometry", outputToConsole = true,
                        outputToFile = true
                    )

                    return true

                } else {

                    val result =
                        this.indexOfFilter(lastCrossedFilter as FenceFilter) < this.indexOfFilter(
                            findFilterForFence(
                                fence
                            )
                        )
                    currentLogger?.log(
                        "lastCrossedFilter and currentFence sequence check " + result,
                        outputToConsole = true,
                        outputToFile = true
                    )

                    return result


                }
            }

        } else {
            // Several hit fences must map to non-decreasing filter positions; equal positions are
            // accepted, and lastCrossedFilter is not consulted. For example, hits A then C give 0
            // and 2 and pass, while C then A give 2 and 0 and fail.
            var currentIndex = -1
            for (hitFence in hitFences) {
                currentLogger?.log(
                    "Checking Sequence for " + hitFence.name,
                    outputToConsole = true,
                    outputToFile = true
                )
                val position = indexOfFilter(findFilterForFence(hitFence))

                // -1 means no matching filter, which is never a valid sequence.
                if (position == -1) {
                    return false
                }

                if (currentIndex > position)
                    return false

                currentIndex = position
            }

            // Hit fences follow the order of the configured filters.
            currentLogger?.log(
                "Valid sequence within hitGeometries ",
                outputToConsole = true,
                outputToFile = true
            )

            return true
        }
        return false

    }

    /**
     * Checks for equality with any given object.
     * @param other Any object to check for equality.
     * @return True if the target object is equals to the current object, false otherwise. If the other object is null,
     * returns false.
     */
    override fun equals(other: Any?): Boolean {
        // Equality uses only the four constructor values and ignores lastCrossedFilter, trigger
        // times and the logger, so two filters at different progress compare equal.
        if (this === other) return true

        if (other !is SequenceFilter) return false

        if (!this.percentage.equals(other.percentage)) return false
        if (this.windowSeconds != other.windowSeconds) return false
        if (this.filters != other.filters) return false
        if (this.filterType != other.filterType) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same four fields that equals compares, which keeps the two consistent.
        var result = percentage.hashCode()
        result = 31 * result + windowSeconds.hashCode()
        result = 31 * result + filters.hashCode()
        result = 31 * result + filterType.hashCode()
        return result
    }

    override fun toString(): String {
        // windowSeconds is labelled timeOutSeconds, the same key the JSON adapter writes it under.
        return "SequenceFilter(percentage=$percentage, timeOutSeconds=$windowSeconds, filters=$filters, filterType=$filterType)"
    }


}
