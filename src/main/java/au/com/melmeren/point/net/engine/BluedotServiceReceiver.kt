package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Broadcast receiver that listens for error intents raised by the Bluedot Service
 */
abstract class BluedotServiceReceiver : BroadcastReceiver() {

    /**
     * These constants form the broadcast contract: the sender must use this action and put the
     * BDError under this extra key.
     */
    companion object {
        const val EXTRA_SERVICE_ERROR = "serviceError"
        const val ACTION_BLUEDOT_SERVICE = "io.bluedot.point.SERVICE"
    }

    /**
     * Broadcasts with any other action, or without a BDError extra, are silently ignored, so
     * subclasses are only called with a non-null error.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_BLUEDOT_SERVICE) return
        val error: BDError = intent.getParcelableExtra(EXTRA_SERVICE_ERROR)
                ?: return
        onBluedotServiceError(error, context)
    }

    /**
     * This function will get called when an error occurs in the Bluedot Service.
     */
    abstract fun onBluedotServiceError(error: BDError, context: Context)
}
