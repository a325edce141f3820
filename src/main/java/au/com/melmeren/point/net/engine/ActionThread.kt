package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.ruleEngine.model.action.BaseAction

/**
 * Runs one action of a triggered rule off the evaluation thread. The zone check-in/out and
 * application notification actions are carried out by the engine itself (notification to the
 * server, broadcast and listeners), so running them here records them in the session log; URL and
 * message actions have no handler in this SDK and are recorded the same way.
 */
internal class ActionThread(private val context: Context?, private val action: BaseAction) : Thread() {
    override fun run() {
        // This only records the action. It goes to the app's listener and the log file when
        // logging is enabled, and a separate thread keeps the write off evaluation.
        LogWriter.log("Rule action triggered: $action", context, true, true)
    }
}
