package au.com.melmeren.point.background

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import au.com.melmeren.point.createConnectedConstraints
import java.util.concurrent.TimeUnit

/**
 * Class that handles the scheduling of resending notifications when they have not delivered
 *
 */
internal class NotificationRetryScheduler(private val context: Context) : BackgroundWorker {

    /**
     * The request is built once per scheduler, so every schedule() call enqueues the same work id.
     * The backoff starts at 10 seconds and doubles on each retry.
     */
    private val retryWork = OneTimeWorkRequestBuilder<NotificationRetryWorker>()
        .setConstraints(createConnectedConstraints())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
        .build()

    /**
     * Schedules a background task that will attempt to resend undelivered notifications
     */
    override fun schedule() {
        // REPLACE leaves at most one pending retry under this unique name.
        WorkManager.getInstance(context).enqueueUniqueWork("NOTIFICATION_RETRY_WORK", ExistingWorkPolicy.REPLACE, retryWork)
    }

    /**
     * Cancels any scheduled background tasks
     */
    fun cancel() {
        WorkManager.getInstance(context).cancelUniqueWork("NOTIFICATION_RETRY_WORK")
    }
}
