package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation
import au.com.melmeren.point.model.TriggerEventNotification

/**
 * A stored trigger notification with every row under it.
 */
internal data class NotificationRecord(
    @Embedded val triggerNotification: TriggerNotificationRecord,
    @Relation(parentColumn = "rowId", entityColumn = "correspondingNotificationId")
    val appInfo: AppInfoEntity,
    @Relation(parentColumn = "rowId", entityColumn = "correspondingNotificationId")
    val deviceInfo: DeviceInfoEntity,
    @Relation(parentColumn = "rowId", entityColumn = "correspondingNotificationId")
    val zoneInfo: ZoneInfoRecord,
    @Relation(entity = BeaconDetectedEntity::class, parentColumn = "rowId", entityColumn = "correspondingNotificationId")
    val beaconDetected: List<BeaconDetectedWithRelationships>,
    @Relation(entity = BeaconLostEntity::class, parentColumn = "rowId", entityColumn = "correspondingNotificationId")
    val beaconLost: List<BeaconLostWithRelationships>,
    @Relation(entity = FenceEnteredEntity::class, parentColumn = "rowId", entityColumn = "correspondingNotificationId")
    val fenceEntered: List<FenceEnteredWithRelationships>,
    @Relation(entity = FenceExitedEntity::class, parentColumn = "rowId", entityColumn = "correspondingNotificationId")
    val fenceExited: List<FenceExitedWithRelationships>
) {
    /**
     * The events' original order is not stored; sorting by eventTime puts entries before the exit.
     */
    fun toTriggerEventNotification() = TriggerEventNotification(
        triggerNotification.notificationType,
        appInfo.toAppInfo(),
        (beaconDetected.map { it.toBeaconDetectedEvent() } + beaconLost.map { it.toBeaconLostEvent() } +
            fenceEntered.map { it.toFenceEnteredEvent() } + fenceExited.map { it.toFenceExitedEvent() })
            .sortedBy { it.eventTime },
        triggerNotification.installRef,
        triggerNotification.projectId,
        deviceInfo.toDeviceInfo(),
        triggerNotification.submissionTime,
        triggerNotification.triggerChainId,
        zoneInfo.toZoneInfo(),
        triggerNotification.retryCount
    )
}
