/*
 * Filter that takes its input from a CriterionProvider registered under one key and passes the
 * provided value to a subclass's two-argument evaluateInternal. Filter.evaluate calls the
 * one-argument evaluateInternal here. That method skips the subclass and reuses lastEvaluation
 * when the provided value equals the one seen on the previous call. setCriterionProvider must be
 * called with cachedCriterionProviderKey before evaluating; until then every evaluation returns
 * false.
 */
package au.com.melmeren.ruleEngine.model.filter

import android.content.Context
import au.com.melmeren.util.id.UuidGenerator

/**
 * Represents a logical filter which can be used as a criteria to evaluate against the value provided
 * by an criterionProvider
 */
abstract class CriterionFilter<T>(@Transient
                                  override val id: String = UuidGenerator().randomUuid(),
                                  override val name: String = "",
                                  @Transient
                                  override val filterType: String,
                                  @Transient
                                  open val criterionProviderKey: String,
                                  open val cachedCriterionProviderKey: String = criterionProviderKey) :
        Filter(name, filterType = filterType, id = id) {

    /**
     * Transient, so it is not serialized and must be set again after a filter is restored.
     */
    @Transient
    private var criterionProvider: CriterionProvider<T>? = null

    /**
     * Starts as null, so a provider whose first value is null gets the stored lastEvaluation
     * (false by default) without any call to the subclass.
     */
    @Transient
    private var lastEvaluatedCriterion: T? = null

    var cachedCriterionProviderKeys: Set<String> = HashSet()

    override fun evaluateInternal(context: Context?): Boolean {
        val criterionProvider = this.criterionProvider ?: return false

        val criterion = criterionProvider.provide()
        return if (criterion == lastEvaluatedCriterion) {
            lastEvaluation
        } else {
            lastEvaluatedCriterion = criterion
            evaluateInternal(context, criterion)
        }
    }

    protected abstract fun evaluateInternal(context: Context?, criterion: T): Boolean

    open fun getCriterionProvider(providerKey: String): CriterionProvider<T>? {
        return if (providerKey == cachedCriterionProviderKey) {
            criterionProvider
        } else {
            null
        }
    }

    open fun setCriterionProvider(providerKey: String, criterionProvider: CriterionProvider<T>) {
        // Only one key is accepted, and it defaults to criterionProviderKey.
        if (providerKey != cachedCriterionProviderKey) {
            throw RuntimeException("Attempted to set a criterionProvider for unknown criterionProvider " +
                    "key '$providerKey', only the key '$cachedCriterionProviderKey' is expected by " +
                    this.javaClass.simpleName)
        }

        this.criterionProvider = criterionProvider
    }
}
