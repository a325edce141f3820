/*
 * Persists the time of the last rules download as epoch milliseconds, behind a single lazily
 * created instance.
 */
package au.com.melmeren.point.net.engine

import android.annotation.SuppressLint
import android.content.Context
import org.threeten.bp.Instant

/**
 * Keeps the time the rules were last downloaded.
 */
internal class RuleUpdateStorage private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("au.com.melmeren.point.rule_update", Context.MODE_PRIVATE)

    /**
     * -1 marks "never set". Any stored negative value also reads as null, so a time before the
     * epoch cannot be kept.
     */
    fun getRuleLastUpdate(): Instant? =
        prefs.getLong(LAST_UPDATE, -1).takeIf { it >= 0 }?.let { Instant.ofEpochMilli(it) }

    fun setRuleLastUpdate(time: Instant) = prefs.edit().putLong(LAST_UPDATE, time.toEpochMilli()).apply()

    companion object {
        private const val LAST_UPDATE = "lastRuleUpdate"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: RuleUpdateStorage? = null

        // Double-checked against the volatile field so only one instance is built; it holds the
        // application context, not the caller's.
        fun getInstance(context: Context): RuleUpdateStorage = instance ?: synchronized(this) {
            instance ?: RuleUpdateStorage(context.applicationContext).also { instance = it }
        }
    }
}
