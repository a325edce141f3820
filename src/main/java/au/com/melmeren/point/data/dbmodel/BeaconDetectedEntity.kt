/*
 * Room row for one beacon detection, built from a BeaconDetectedEvent without its locations and
 * app state. Those are stored in their own tables and joined back through triggerId.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.model.TriggerEvent
import java.util.UUID
import org.threeten.bp.Instant

@Entity(tableName = NotificationDatabase.BEACON_DETECTED_TABLE_NAME)
/**
 * Child of a notification or pending beacon row; EventRepository deletes it, and its app state,
 * with that row.
 */
internal data class BeaconDetectedEntity(
    val correspondingNotificationId: Long,

    val beaconId: UUID,
    val beaconName: String,
    val proximity: Proximity,
    val eventTime: Instant,
    val localEventTime: String,
    @PrimaryKey val triggerId: Long = UUID.randomUUID().leastSignificantBits
) {
    /**
     * Leaves triggerId at its default, the low 64 bits of a fresh random UUID, so each row built
     * here gets a new random key.
     */
    constructor(
        correspondingNotificationId: Long,
        event: TriggerEvent.BeaconDetectedEvent
    ) : this(
        correspondingNotificationId,
        event.beaconId,
        event.beaconName,
        event.proximity,
        event.eventTime,
        event.localEventTime
    )
}
