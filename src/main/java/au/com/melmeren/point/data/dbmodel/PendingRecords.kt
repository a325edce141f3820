package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.point.model.PendingEvent
import java.util.UUID

/**
 * A pending fence event; its zone info and fence entries carry id as correspondingNotificationId.
 * The id is fixed when the record is built.
 */
@Entity(tableName = NotificationDatabase.PENDING_FENCE_TABLE_NAME)
internal data class PendingFenceRecord(
    val triggerChainId: UUID,
    val spatialObject: ISpatialObject,
    @PrimaryKey
    val id: Long = UUID.randomUUID().leastSignificantBits
) {
    constructor(pendingEvent: PendingEvent.PendingFenceEvent) :
        this(pendingEvent.triggerChainId, pendingEvent.spatialObject)
}

/**
 * A pending beacon event, keyed like PendingFenceRecord.
 */
@Entity(tableName = NotificationDatabase.PENDING_BEACON_TABLE_NAME)
internal data class PendingBeaconRecord(
    val triggerChainId: UUID,
    val spatialObject: ISpatialObject,
    @PrimaryKey
    val id: Long = UUID.randomUUID().leastSignificantBits
) {
    constructor(pendingEvent: PendingEvent.PendingBeaconEvent) :
        this(pendingEvent.triggerChainId, pendingEvent.spatialObject)
}
