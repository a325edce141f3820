package au.com.melmeren.point.data

import au.com.melmeren.point.model.EventNotification
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.model.TriggerEventNotification

/**
 * Storage of notifications and pending events, implemented by the Room DAO EventRepository.
 */
interface NotificationDao {
    suspend fun insertEventNotification(eventNotification: EventNotification)

    suspend fun deletePendingEvent(pendingEvent: PendingEvent)

    /**
     * Removes every pending event row.
     */
    suspend fun deleteAllPendingEvents()

    suspend fun deleteEventNotification(eventNotification: EventNotification)

    suspend fun updateEventNotification(eventNotification: EventNotification)

    /**
     * Stores a new pending event.
     */
    suspend fun updatePendingEvent(pendingEvent: PendingEvent)

    suspend fun getLifecycleNotifications(): List<LifecycleNotification>

    suspend fun getTriggerEventNotifications(): List<TriggerEventNotification>

    suspend fun getPendingBeaconEvents(): List<PendingEvent.PendingBeaconEvent>

    suspend fun getPendingFenceEvents(): List<PendingEvent.PendingFenceEvent>
}
