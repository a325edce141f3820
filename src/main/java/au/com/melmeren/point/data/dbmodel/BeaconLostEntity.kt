package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.model.TriggerEvent
import java.util.UUID
import org.threeten.bp.Instant

/**
 * Each row belongs to one trigger notification row through correspondingNotificationId, so the
 * parent row must be inserted first and its key used here.
 */
@Entity(tableName = NotificationDatabase.BEACON_LOST_TABLE_NAME)
internal data class BeaconLostEntity(
    val correspondingNotificationId: Long,
    val beaconId: UUID,
    val beaconName: String,
    val proximity: Proximity,
    val dwellTime: Long,
    val eventTime: Instant,
    val localEventTime: String,
    @PrimaryKey
    val triggerId: Long = UUID.randomUUID().leastSignificantBits) {
    constructor(correspondingNotificationId: Long, event: TriggerEvent.BeaconLostEvent):
            this(correspondingNotificationId, event.beaconId, event.beaconName, event.proximity, event.dwellTime, event.eventTime, event.localEventTime)
}
