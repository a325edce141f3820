package au.com.melmeren.point

import android.content.Context

import au.com.melmeren.point.net.engine.BDError

/**
 * Delivers errors through broadcastError, to this app's service-error receiver.
 */
class BroadcastErrorReporter(private val context: Context):ServiceErrorReporter {
    override fun reportServiceError(error: BDError) {
        broadcastError(error, context)
    }
}
