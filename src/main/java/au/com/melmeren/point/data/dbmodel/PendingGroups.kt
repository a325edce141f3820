package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

/**
 * A pending fence record with its zone info and fence entries. The property order is read
 * through component1..3.
 */
internal data class PendingFenceGroup(
    @Embedded val pendingFence: PendingFenceRecord,
    @Relation(parentColumn = "id", entityColumn = "correspondingNotificationId")
    val zoneInfo: ZoneInfoRecord,
    @Relation(entity = FenceEnteredEntity::class, parentColumn = "id", entityColumn = "correspondingNotificationId")
    val fenceEntered: List<FenceEnteredWithRelationships>
)

/**
 * A pending beacon record with its zone info and its one detected beacon.
 */
internal data class PendingBeaconGroup(
    @Embedded val pendingBeacon: PendingBeaconRecord,
    @Relation(parentColumn = "id", entityColumn = "correspondingNotificationId")
    val zoneInfo: ZoneInfoRecord,
    @Relation(entity = BeaconDetectedEntity::class, parentColumn = "id", entityColumn = "correspondingNotificationId")
    val beaconDetected: BeaconDetectedWithRelationships
)
