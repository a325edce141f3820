package au.com.melmeren.point.background

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import au.com.melmeren.point.createConnectedConstraints
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Class that handles the scheduling of the network download work request
 *
 * @param workManager Reference to the WorkManager instance used
 * @param worker Reference to the Class that will perform the download task
 */
internal class WorkManagerDownloadScheduler<T: ListenableWorker>(
        private val workManager: WorkManager,
        private val worker: Class<T>
) : DownloadScheduler {

    /**
     * Creates the download work request.
     *
     * Adds network constraints and sets an exponential backoff policy.
     * The work only runs when connection to a network is available.
     * Upon failure, the work gets retried and the backoff delay is multiplied by 2 every time it
     * fails until the maximum backoff time is reached.
     *
     * @param source The logical source of the request.
     * @param delaySeconds Time to delay execution by in seconds.
     * @return the UUID of the background download task.
     */
    override fun schedule(source: DownloadSource, delaySeconds: Long): UUID {
        //random initial backoff delay from 120 to 239 seconds inclusive, picked for each request
        val backoffDelay =
                //min delay of 120 seconds
                120 +
                //additional random offset below 120 seconds
                Random().nextInt(120)

        // The random start of 120 to 239 seconds is the base for WorkManager's exponential
        // backoff. For example, 150 seconds becomes 300 and then 600 on later retries, up to
        // WorkManager's maximum backoff.
        val rulesDownloadWork = OneTimeWorkRequest.Builder(worker)
                .setConstraints(createConnectedConstraints())
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffDelay.toLong(), TimeUnit.SECONDS)
                .addTag("rule_download")
                .build()

        // Paging uses KEEP, so a paging request already queued or running stays and this new one
        // is dropped. Other sources use REPLACE, so the newest request cancels any pending one.
        // The two unique names keep the two kinds from displacing each other.
        if (source == DownloadSource.PAGING) {
            workManager.enqueueUniqueWork(
                    "PAGING_DOWNLOAD_WORK", ExistingWorkPolicy.KEEP, rulesDownloadWork
            )
        } else {
            workManager.enqueueUniqueWork(
                    "RULE_DOWNLOAD_WORK", ExistingWorkPolicy.REPLACE, rulesDownloadWork
            )
        }

        // Under KEEP with paging work already present, this id belongs to the discarded request.
        return rulesDownloadWork.id
    }

    /**
     * Method to cancel all download work.
     */
    override fun cancel() {
        // Every request carries this tag, so both paging and rule downloads are cancelled.
        workManager.cancelAllWorkByTag("rule_download")
    }
}
