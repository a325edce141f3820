package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.data.RainbowNotificationsDb

/**
 * Runs once, when RainbowNotificationsDb builds its instance in a process.
 */
internal class DatabaseInitializer {
    fun initialize(context: Context, db: RainbowNotificationsDb) {
        // Nothing yet: SdkVersionCheckTask.execute(context, db) belongs here, and needs
        // DeviceInfoProvider from the runtime area.
    }
}
