/*
 * Starts or stops GeoTriggering as a WorkManager job, driven by its input data and the
 * GeoTriggeringState singleton. A true "stopGeoTriggering" stops it only if it is running.
 * Otherwise it starts it unless it is already active. Every path returns success, so WorkManager
 * never retries.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

internal class GeoTriggeringWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        LogWriter.log("Starting GeoTriggering work: $inputData", applicationContext, true, true)

        // When the key is missing it defaults to false, which takes the start path.
        val stopFromDashboard = inputData.getBoolean("stopGeoTriggering", false)
        if (stopFromDashboard) {
            if(GeoTriggeringState.isRunning) {
                LogWriter.log("Shutting down GeoTriggering", applicationContext, true, true)
                GeoTriggeringState.getInstance(
                    applicationContext
                )
                    .stop()
            }
        }
        else if (GeoTriggeringState.isRunning) {
            LogWriter.log("GeoTriggering already active", applicationContext, true, true)
            return Result.success() // prevent restart
        }
        else {
            LogWriter.log("Starting GeoTriggering", applicationContext, true, true)
            GeoTriggeringState.getInstance(
                applicationContext
            )
                .start()
            // Set only after start() returns, to record that this worker launched the session.
            GeoTriggeringState.startedByWorker = true
        }

        return Result.success()
    }
}
