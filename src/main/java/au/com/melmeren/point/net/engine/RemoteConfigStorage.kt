/*
 * Persists the remote config as one JSON string in its own preferences file, written and read with
 * the shared Moshi adapter.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.data.MoshiProvider

/**
 * Keeps the last remote config fetched, as JSON in the SDK's preferences.
 */
internal object RemoteConfigStorage {
    private const val PREFS = "au.com.melmeren.point.remote_config"
    private const val KEY = "remoteConfig"
    /**
     * Because this is a getter, the adapter is looked up from MoshiProvider on each use rather
     * than held.
     */
    private val adapter get() = MoshiProvider.moshi.adapter(RemoteConfig::class.java)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(context: Context, remoteConfig: RemoteConfig) {
        prefs(context).edit().putString(KEY, adapter.toJson(remoteConfig)).apply()
    }

    /**
     * Null when nothing has been saved; Moshi's fromJson may also return null.
     */
    fun load(context: Context): RemoteConfig? = prefs(context).getString(KEY, null)?.let { adapter.fromJson(it) }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
