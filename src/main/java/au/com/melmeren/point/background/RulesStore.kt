package au.com.melmeren.point.background

/**
 * Interface used by managers requiring to save raw Rules.
 */
internal interface RulesStore {

    /**
     * Retrieves saved Rules.
     *
     * @return the saved Rules together with their expiry
     */
    fun getRules(): RulesWithExpiry

    /**
     * Saves Rules to storage.
     *
     * @param rulesString String of Rules to save
     * @param expirySeconds Long for the length of time in seconds the rules should expire in
     */
    fun saveRules(rulesString: String, expirySeconds: Long)

    /**
     * Removes saved Rules and their expiry time.
     */
    fun clearRules()

    /**
     * Holder class that holds the Rules and the expiry for them.
     *
     * @param rulesString Raw Json Rules as a String
     * @param expirySeconds Seconds until Rules expire
     */
    data class RulesWithExpiry(
            val rulesString: String,
            val expirySeconds: Long
    )
}
