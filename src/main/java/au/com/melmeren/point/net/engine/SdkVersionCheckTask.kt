package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.data.RainbowNotificationsDb

/**
 * A task to check if changes in the SDK version take place between successive launches.
 * When the version changed, the stored data is cleared and the new version is saved.
 */
internal object SdkVersionCheckTask {

    suspend fun execute(
        context: Context, db: RainbowNotificationsDb
    ) {
        // Compares the stored version with the running one; any mismatch, including none saved,
        // clears data.
        val deviceInfoProvider = DeviceInfoProvider.getInstance(context)

        // Matching the saved SDK version with the current SDK version.
        if ( deviceInfoProvider.getSavedSdkVersion() != "15.5.3" ) {
            LogWriter.log("SdkVersion changed: " + deviceInfoProvider.getSavedSdkVersion() + " -> 15.5.3", context, true, true)
            // The new version is saved only after clearing succeeds, so a failed clear is retried
            // on the next launch.
            try {
                // clearing the data from Database.
                db.resetAllData(context)
                LocalDataStore.getInstance(context).clearMrtZones()
                deviceInfoProvider.saveSdkVersion("15.5.3")
            }
            catch (e: Exception) {
                // Errors are logged and swallowed so startup continues.
                LogWriter.log("Error clearing db: $e", context, true, true)
            }
        }

    }
}
