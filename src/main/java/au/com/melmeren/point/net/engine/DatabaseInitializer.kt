package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.data.RainbowNotificationsDb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs once, when RainbowNotificationsDb builds its instance in a process: checks the saved SDK
 * version off the main thread, since clearing the database is refused there.
 */
internal class DatabaseInitializer {
    fun initialize(context: Context, db: RainbowNotificationsDb) {
        // The IO dispatcher keeps the check, and any clearing, off the main thread. The new scope
        // is tied to no caller, so nothing cancels it.
        CoroutineScope(Dispatchers.IO).launch { SdkVersionCheckTask.execute(context, db) }
    }
}
