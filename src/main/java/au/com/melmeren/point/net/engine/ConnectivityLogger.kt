package au.com.melmeren.point.net.engine

import android.content.Context
import android.util.Log

/**
 * Writes session messages to the console only; outputToFile is not honoured yet.
 */
class ConnectivityLogger(context: Context) : Logger {
    override fun log(message: String, outputToConsole: Boolean, outputToFile: Boolean) {
        if (outputToConsole) Log.d("SessionLog", message)
    }
}
