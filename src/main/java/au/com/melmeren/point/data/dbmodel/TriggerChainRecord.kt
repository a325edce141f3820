package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TriggerEvent

/**
 * A stored lifecycle notification with every row under it.
 */
internal data class TriggerChainRecord(
    @Embedded val lifecycleNotification: LifecycleNotificationEventEntity,
    @Relation(parentColumn = "assignedId", entityColumn = "correspondingNotificationId")
    val appInfo: AppInfoEntity,
    @Relation(parentColumn = "assignedId", entityColumn = "correspondingNotificationId")
    val deviceInfo: DeviceInfoEntity,
    @Relation(entity = LifecycleEventEntity::class, parentColumn = "assignedId", entityColumn = "correspondingNotificationId")
    val trigger: LifecycleTrigger
) {
    fun toLifecycleNotification() = with(lifecycleNotification) {
        LifecycleNotification(
            notificationType, appInfo.toAppInfo(), listOf(trigger.toTriggerEvent()), installRef,
            deviceInfo.toDeviceInfo(), projectId, submissionTime, retryCount, lifecycleId
        )
    }
}

/**
 * The lifecycle event of a stored lifecycle notification, with its app state.
 */
internal data class LifecycleTrigger(
    @Embedded val lifecycleEvent: LifecycleEventEntity,
    @Relation(parentColumn = "triggerId", entityColumn = "correspondingTriggerId")
    val appState: AppStateEntity
) {
    fun toTriggerEvent(): TriggerEvent = with(lifecycleEvent) {
        val state = appState.toAppState()
        when (eventType) {
            TriggerEvent.Type.SDK_INIT -> TriggerEvent.SdkInitEvent(state, eventTime, localEventTime)
            TriggerEvent.Type.SDK_RESET -> TriggerEvent.SdkResetEvent(state, eventTime, localEventTime)
            TriggerEvent.Type.GEO_TRIGGER_START -> TriggerEvent.GeoTriggerStartEvent(state, eventTime, localEventTime)
            TriggerEvent.Type.GEO_TRIGGER_STOP -> TriggerEvent.GeoTriggerStopEvent(state, eventTime, localEventTime)
            else -> throw IllegalStateException("$eventType is not a lifecycle event")
        }
    }
}
