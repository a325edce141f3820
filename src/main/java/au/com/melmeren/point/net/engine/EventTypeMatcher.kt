package au.com.melmeren.point.net.engine

import au.com.melmeren.point.data.NotificationResult
import au.com.melmeren.point.model.TriggerEvent

/** Reads the server's answer to a Tempo notification. */
internal object EventTypeMatcher {
    /** The status the server answers a Tempo update with when it does not know the destination. */
    const val INVALID_DESTINATION_STATUS = "422"

    /** True when the server rejected a Tempo update's destination; never for a stop event. */
    fun matches(response: NotificationResult, eventType: TriggerEvent.Type): Boolean =
        eventType == TriggerEvent.Type.TEMPO_UPDATE && response == NotificationResult.Error(INVALID_DESTINATION_STATUS)
}
