package au.com.melmeren.point.net.engine

import android.content.Context
import android.util.Log

/**
 * Reports an error that stopped an SDK job.
 */
fun interface ErrorReporter {
    fun report(error: BDError)

    companion object {
        /** Reports an unexpected exception: to the platform log and the session log. */
        fun report(context: Context?, e: Throwable) {
            Log.e(LogTag.tag(), "Unexpected error", e)
            LogWriter.log("Unexpected error: " + Log.getStackTraceString(e), context, true, true)
        }
    }
}
