package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Listener for Tempo stopping events. This should be used to take
 * other actions as required by your app such as restarting Tempo or
 * reporting the reason for Tempo stopping to the user.
 */
abstract class TempoTrackingReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_TEMPO = "io.bluedot.point.TEMPO"
        const val EXTRA_TEMPO_ERROR = "tempoError"
    }

    /**
     * Listener that's notified when Tempo has stopped. Override this
     * method in a subclass.
     */
    public abstract fun tempoStoppedWithError(error: BDError, context: Context)

    /**
     * BroadcastReceiver implementation. Don't override this method but
     * override [tempoStoppedWithError] instead.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Ignores broadcasts for any other action, and any that lack a BDError extra, so
        // subclasses are only called with a non-null error.
        if (intent.action != ACTION_TEMPO) return
        val tempoErrorObject: BDError = intent.getParcelableExtra<BDError>(EXTRA_TEMPO_ERROR)?: return
        tempoStoppedWithError(tempoErrorObject, context)
    }
}
