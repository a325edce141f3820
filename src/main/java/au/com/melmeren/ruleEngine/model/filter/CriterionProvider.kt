package au.com.melmeren.ruleEngine.model.filter

/**
 * Interface for an object which is capable of providing 'criterion' for evaluation by certain
 * types of [CriterionFilter]
 */
interface CriterionProvider<out T> {
    /**
     * Called on every evaluation of a filter that holds this provider.
     */
    fun provide() : T
}
