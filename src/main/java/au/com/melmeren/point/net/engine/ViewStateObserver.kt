/*
 * Tracks whether the app is in the foreground, kept alive by a foreground service, or in the
 * background, switching on a lifecycle's start and stop callbacks.
 */
package au.com.melmeren.point.net.engine

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

internal class ViewStateObserver(
    lifecycle: Lifecycle,
    private val usingForegroundService: () -> Boolean
) : DefaultLifecycleObserver {
    var state: ForegroundState = when {
        lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) -> ForegroundState.FOREGROUND
        usingForegroundService() -> ForegroundState.FOREGROUND_SERVICE
        else -> ForegroundState.BACKGROUND
    }
        private set

    override fun onStart(owner: LifecycleOwner) {
        state = ForegroundState.FOREGROUND
    }

    override fun onStop(owner: LifecycleOwner) {
        // The callback is read again on each stop, so a foreground service started after
        // construction is still picked up here.
        state = if (usingForegroundService()) {
            ForegroundState.FOREGROUND_SERVICE
        } else {
            ForegroundState.BACKGROUND
        }
    }

}
