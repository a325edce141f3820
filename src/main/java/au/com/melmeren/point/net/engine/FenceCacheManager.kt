/*
 * Stores the raw rules string and its expiry in private preferences. A single process-wide
 * instance holding the application context means every caller reads and writes the same cache.
 */
package au.com.melmeren.point.net.engine

import android.annotation.SuppressLint
import android.content.Context
import au.com.melmeren.point.background.RulesStore

/**
 * Keeps the last downloaded rule set (the fence cache) as the server sent it, with its expiry.
 */
internal class FenceCacheManager private constructor(context: Context) : RulesStore {
    private val prefs = context.getSharedPreferences("au.com.melmeren.point.fence_cache", Context.MODE_PRIVATE)

    /**
     * Before any save, this yields an empty string and expiry 0, so callers get an empty result
     * rather than null.
     */
    override fun getRules(): RulesStore.RulesWithExpiry =
        RulesStore.RulesWithExpiry(prefs.getString(RULES, null) ?: "", prefs.getLong(EXPIRY, 0L))

    override fun saveRules(rulesString: String, expirySeconds: Long) {
        // apply writes to disk in the background, but SharedPreferences updates its in-memory copy
        // at once, so a getRules right after sees the new values.
        prefs.edit().putString(RULES, rulesString).putLong(EXPIRY, expirySeconds).apply()
    }

    override fun clearRules() {
        // Clearing removes both keys, so the next read returns the empty defaults.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val RULES = "rules"
        private const val EXPIRY = "expirySeconds"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: FenceCacheManager? = null

        fun getInstance(context: Context): FenceCacheManager = instance ?: synchronized(this) {
            instance ?: FenceCacheManager(context.applicationContext).also { instance = it }
        }
    }
}
