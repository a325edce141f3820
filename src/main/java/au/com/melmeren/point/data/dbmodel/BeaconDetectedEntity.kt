package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.ForeignKey.CASCADE
import androidx.room.PrimaryKey
import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.model.EventNotification
import au.com.melmeren.point.model.TriggerEvent
import java.util.UUID
import org.threeten.bp.Instant

@Entity(
    foreignKeys = [ForeignKey(
        entity = EventNotification::class,
        parentColumns = arrayOf("rowId"),
        childColumns = arrayOf("correspondingNotificationId"),
        onDelete = CASCADE,
        onUpdate = CASCADE
    )]
)
/**
 * Child of a notification row; deleting the notification cascades here and on to its app state.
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
