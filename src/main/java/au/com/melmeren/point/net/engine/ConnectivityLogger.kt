package au.com.melmeren.point.net.engine

import android.content.Context

/**
 * Writes session messages through LogWriter, which logs them when the remote config enables
 * logging; outputToConsole also hands them to the app's log listener, outputToFile to the log file.
 */
class ConnectivityLogger(private val context: Context) : Logger {
    override fun log(message: String, outputToConsole: Boolean, outputToFile: Boolean) {
        // Both flags pass through unchanged; whether anything is written still depends on the
        // remote config's logging setting.
        LogWriter.log(message, context, outputToConsole, outputToFile)
    }
}
