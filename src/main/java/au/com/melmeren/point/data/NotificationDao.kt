package au.com.melmeren.point.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import au.com.melmeren.point.model.EventNotification
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.model.TriggerEventNotification

@Dao
interface NotificationDao {
    @Insert
    suspend fun insertEventNotification(eventNotification: EventNotification)

    @Insert
    suspend fun insertPendingEvent(pendingEvent: PendingEvent)

    /**
     * Removes every pending event row in one statement.
     */
    @Query("DELETE FROM pending_event")
    suspend fun deleteAllPendingEvents()

    @Delete
    suspend fun deleteEventNotification(eventNotification: EventNotification)

    @Update
    suspend fun updateEventNotification(eventNotification: EventNotification)

    @Update
    suspend fun updatePendingEvent(pendingEvent: PendingEvent)

    @Transaction
    @Query("SELECT * FROM app_state")
    suspend fun getLifecycleNotifications(): List<LifecycleNotification>

    @Transaction
    @Query("SELECT * FROM event_notifications")
    suspend fun getTriggerEventNotifications(): List<TriggerEventNotification>

    /**
     * This query and the one below both read every pending_event row. Neither filters by beacon or
     * fence.
     */
    @Transaction
    @Query("SELECT * FROM pending_event")
    suspend fun getPendingBeaconEvents(): List<PendingEvent.PendingBeaconEvent>

    @Transaction
    @Query("SELECT * FROM pending_event")
    suspend fun getPendingFenceEvents(): List<PendingEvent.PendingFenceEvent>
}
