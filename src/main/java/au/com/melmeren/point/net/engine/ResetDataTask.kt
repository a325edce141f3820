package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.data.RainbowNotificationsDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 *  Task which resets all the Persisted data in background
 */
object ResetDataTask {


    /**
     * Resets the local data storage
     * @param context                   A regular [Context]
     * @param resetResultReceiver       The object called back when reset is finished
     */
    suspend fun execute(context: Context, resetResultReceiver: ResetResultReceiver) {
        // reset both disabled zones and mrt zones storage
        LocalDataStore.getInstance(context).clearDisabledZones()
        // Disabled and MRT zones live outside the database and need clearing separately.
        LocalDataStore.getInstance(context).clearMrtZones()
        //clearing the data from Database.
        RainbowNotificationsDb.getDatabase(context).resetAllData(context)
        // clearing the stored remote config
        RemoteConfigStorage.clear(context)
        // the engines' settings go back to their defaults, and the log file is closed
        SdkSettingsProvider.getInstance(context).update(null)
        LogWriter.closeStreams()
        // resetting the stored device info
        DeviceInfoProvider.getInstance(context).reset()
        // The receiver is notified on the main thread after every store has been cleared.
        withContext(Dispatchers.Main) {
            resetResultReceiver.onResetFinished()
        }
    }
}
