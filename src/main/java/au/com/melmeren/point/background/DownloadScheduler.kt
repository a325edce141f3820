package au.com.melmeren.point.background

import java.util.UUID

/**
 * Interface for scheduling a Rules JSON download.
 */
internal interface DownloadScheduler {

    /**
     * Schedules a download work request for a Rules JSON.
     *
     * @param source The source of the request.
     * @param delaySeconds Time to delay execution by in seconds.
     * @return UUID of the background download task.
     */
    fun schedule(source: DownloadSource, delaySeconds: Long): UUID

    /**
     * Cancels all scheduled WorkManager tasks.
     */
    fun cancel()
}
