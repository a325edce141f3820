package au.com.melmeren.point.net.engine

import java.util.UUID

/** Whether a tracker is idle or tracking towards a destination. */
internal sealed class TempoState {
    /**
     * One shared instance stands for every idle tracker.
     */
    object TempoIdleState : TempoState()

    /** Tracking towards [destinationId] since [startTime] (ms since the epoch); [trackingId] names the run at the server. */
    data class TempoActiveState(
        val destinationId: String,
        val startTime: Long = System.currentTimeMillis(),
        val trackingId: UUID = UUID.randomUUID()
    ) : TempoState()
}
