package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 *  Object that taps into the [ViewStateObserver] in order to get the application lifecycle.
 *  Creates the observer if it does not exist
 */
internal object AppStateTracker : CoroutineScope {
    private var observer: ViewStateObserver? = null
    private val job = Job()

    override val coroutineContext: CompletableJob
        get() = job

    /**
     * Does nothing if no observer is attached. Removal runs on Main, and the field is cleared only
     * after the observer is removed.
     */
    fun detachObserver() {
        observer?.let { view ->
            launch(Dispatchers.Main) {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(view)
                observer = null
            }
        }
    }

    /**
     * Launches On the Main Thread. Returns a ForegroundState of the current Application
     */
    internal suspend fun resolveViewState(context: Context): ForegroundState {
        // Runs on Main so the process lifecycle is touched on the main thread and the
        // check-then-create of observer cannot interleave.
        return withContext(Dispatchers.Main) {
            // Reuses the existing observer, so at most one is registered with the lifecycle.
            observer?.also {
                return@withContext it.state
            }

            val lifeCycle = ProcessLifecycleOwner.get().lifecycle
            ViewStateObserver(lifeCycle) {
                // Passed as a function, so the notification is looked up whenever the observer
                // asks, not once here.
                ServiceManager.getInstance(context).foregroundServiceNotification != null
            }.also { viewStateObserver ->
                lifeCycle.addObserver(viewStateObserver)
                observer = viewStateObserver
            }.state
        }
    }
}
