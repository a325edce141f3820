package au.com.melmeren.point.net.engine

import au.com.melmeren.point.BDAuthenticationError
import au.com.melmeren.point.InvalidProjectIdError

/**
 * The outcome of fetching the global config; called on the main thread.
 */
internal interface GlobalConfigCallback {
    fun onSuccess()
    /**
     * There are two failure kinds, so the app can tell a bad project id from a rejected
     * authentication.
     */
    fun onInvalidProjectId(error: InvalidProjectIdError)
    fun onAuthenticationError(error: BDAuthenticationError)
}
