package au.com.melmeren.point.data

import au.com.melmeren.point.data.dbmodel.AppInfoEntity
import au.com.melmeren.point.data.dbmodel.AppStateEntity
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity
import au.com.melmeren.point.data.dbmodel.BeaconDetectedWithRelationships
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity
import au.com.melmeren.point.data.dbmodel.BeaconLostWithRelationships
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity
import au.com.melmeren.point.data.dbmodel.FenceEnteredWithRelationships
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity
import au.com.melmeren.point.data.dbmodel.FenceExitedWithRelationships
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity
import au.com.melmeren.point.data.dbmodel.LocationDetailsRecord
import au.com.melmeren.point.data.dbmodel.LocationGroup
import au.com.melmeren.point.data.dbmodel.NotificationRecord
import au.com.melmeren.point.data.dbmodel.PendingBeaconGroup
import au.com.melmeren.point.data.dbmodel.PendingBeaconRecord
import au.com.melmeren.point.data.dbmodel.PendingFenceGroup
import au.com.melmeren.point.data.dbmodel.PendingFenceRecord
import au.com.melmeren.point.data.dbmodel.TriggerChainRecord
import au.com.melmeren.point.data.dbmodel.TriggerNotificationRecord
import au.com.melmeren.point.data.dbmodel.ZoneInfoRecord
import au.com.melmeren.point.model.EventNotification
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.point.model.TriggerEventNotification

import java.util.UUID

import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit

abstract class EventRepository: NotificationDao {
    abstract suspend fun insertLifecycleEvent(lifecycleEventEntity: LifecycleEventEntity)

    abstract suspend fun insertLifecycleEventWithId(lifecycleEventEntity: LifecycleEventEntity): Long

    abstract suspend fun insertLifecycleNotificationEvent(lifecycleNotificationEventEntity: LifecycleNotificationEventEntity)

    abstract suspend fun insertLifecycleNotificationEventWithId(lifecycleNotificationEventEntity: LifecycleNotificationEventEntity): Long

    abstract suspend fun insertTriggerNotification(triggerNotification: TriggerNotificationRecord)

    abstract suspend fun insertTriggerNotificationWithId(triggerNotification: TriggerNotificationRecord): Long

    abstract suspend fun insertFenceExited(fenceExitedEntity: FenceExitedEntity): Long

    abstract suspend fun insertFenceEntered(fenceEnteredEntity: FenceEnteredEntity): Long

    abstract suspend fun insertBeaconDetected(beaconDetectedEntity: BeaconDetectedEntity): Long

    abstract suspend fun insertBeaconLost(beaconLostEntity: BeaconLostEntity): Long

    abstract suspend fun insertAppInfo(appInfo: AppInfoEntity)

    abstract suspend fun updateAppInfo(appInfo: AppInfoEntity)

    abstract suspend fun insertDeviceInfo(deviceInfoEntity: DeviceInfoEntity)

    abstract suspend fun updateDeviceInfo(deviceInfoEntity: DeviceInfoEntity)

    abstract suspend fun insertZoneInfo(zoneInfo: ZoneInfoRecord)

    abstract suspend fun updateZoneInfo(zoneInfo: ZoneInfoRecord)

    abstract suspend fun insertLocationDetails(locationDetailsEntity: LocationDetailsRecord)

    abstract suspend fun getLocationGroupsSince(instant: Instant): List<LocationGroup>

    abstract suspend fun insertPendingBeacon(pendingBeaconEvent: PendingBeaconRecord)

    abstract suspend fun insertPendingBeaconWithId(pendingBeaconEvent: PendingBeaconRecord): Long

    abstract suspend fun insertPendingFence(pendingFenceEvent: PendingFenceRecord)

    abstract suspend fun insertPendingFenceWithId(pendingFenceEvent: PendingFenceRecord): Long

    abstract suspend fun getNotificationRecord(triggerId: Long): NotificationRecord?

    abstract suspend fun getNotificationRecord(triggerChainId: UUID, notificationType: NotificationType): NotificationRecord?

    abstract suspend fun getTriggerChain(triggerId: Long): TriggerChainRecord?

    abstract suspend fun getTriggerChainRecord(notificationId: UUID): TriggerChainRecord?

    abstract suspend fun getTriggerNotification(triggerChainId: UUID, notificationType: NotificationType): TriggerNotificationRecord?

    abstract suspend fun getBeaconDetectedSince(instant: Instant): List<BeaconDetectedWithRelationships>

    abstract suspend fun getBeaconLostSince(instant: Instant): List<BeaconLostWithRelationships>

    abstract suspend fun getFenceEnteredSince(instant: Instant): List<FenceEnteredWithRelationships>

    abstract fun getFenceExitedEntities(instant: Instant): List<FenceExitedWithRelationships>

    abstract suspend fun getLifecycleNotificationEvent(notificationId: UUID): LifecycleNotificationEventEntity?

    abstract suspend fun getPendingBeaconGroupByTriggerId(triggerId: Long): PendingBeaconGroup?

    abstract suspend fun getPendingFenceGroupByTriggerId(triggerId: Long): PendingFenceGroup?

    abstract suspend fun getPendingBeaconGroup(triggerChainId: String): PendingBeaconGroup?

    abstract suspend fun getPendingFenceGroup(triggerChainId: String): PendingFenceGroup?

    abstract suspend fun insertBeaconDetectedEntities(beaconDetectedEntities: List<BeaconDetectedEntity>)

    abstract suspend fun insertBeaconLostEntities(beaconLostEntities: List<BeaconLostEntity>)

    abstract suspend fun insertFenceEnteredEntities(fenceEnteredEntities: List<FenceEnteredEntity>)

    abstract suspend fun insertFenceExitedEntities(fenceExitedEntities: List<FenceExitedEntity>)

    abstract suspend fun insertLocationDetailsList(locationDetails: List<LocationDetailsRecord>)

    abstract suspend fun getTriggerChains(): List<TriggerChainRecord>

    abstract suspend fun getPendingBeaconGroups(): List<PendingBeaconGroup>

    abstract suspend fun getPendingFenceGroups(): List<PendingFenceGroup>

    abstract suspend fun updateTriggerNotification(triggerNotification: TriggerNotificationRecord)

    abstract suspend fun updateLifecycleNotificationEvent(
        lifecycleNotificationEventEntity: LifecycleNotificationEventEntity
    )

    abstract suspend fun insertAppState(appState: AppStateEntity)

    abstract suspend fun insertAppStates(appState: List<AppStateEntity>)

    abstract fun saveAppState(appState: AppStateEntity)

    abstract suspend fun getNotificationRecords(): List<NotificationRecord>

    /**
     * Writes one trigger event under the given notification id, then its app state. The subtype
     * decides which table the event goes to. Only fence and beacon events carry locations; the
     * four lifecycle events store none.
     */
    private suspend fun saveTriggerEvent(notificationId: Long, triggerEvent: TriggerEvent) {
        val triggerId =
            when (triggerEvent) {
                is TriggerEvent.FenceEnteredEvent -> {
                    // Locations and app state are keyed by the entity's own triggerId, not by
                    // notificationId. The same triggerId value is returned so the app state below
                    // is linked to it.
                    FenceEnteredEntity(
                        notificationId,
                        triggerEvent
                    ).let {
                        insertFenceEntered(it)
                        saveLocations(
                            it.triggerId,
                            triggerEvent.locations
                        )
                        it.triggerId
                    }
                }
                is TriggerEvent.FenceExitedEvent -> {
                    FenceExitedEntity(notificationId, triggerEvent).let {
                        insertFenceExited(it)
                        saveLocations(
                            it.triggerId,
                            triggerEvent.locations
                        )
                        it.triggerId
                    }
                }
                is TriggerEvent.BeaconDetectedEvent -> {
                    BeaconDetectedEntity(
                        notificationId,
                        triggerEvent
                    ).let {
                        insertBeaconDetected(it)
                        saveLocations(
                            it.triggerId,
                            triggerEvent.locations
                        )
                        it.triggerId
                    }
                }
                is TriggerEvent.BeaconLostEvent -> {
                    BeaconLostEntity(
                        notificationId,
                        triggerEvent
                    ).let {
                        insertBeaconLost(it)
                        saveLocations(
                            it.triggerId,
                            triggerEvent.locations
                        )
                        it.triggerId
                    }
                }
                is TriggerEvent.SdkInitEvent, is TriggerEvent.SdkResetEvent, is TriggerEvent.GeoTriggerStartEvent, is TriggerEvent.GeoTriggerStopEvent -> {
                    // The Long returned by insertLifecycleEventWithId is not used. The key comes
                    // from the entity's triggerId, like the other branches.
                    LifecycleEventEntity(notificationId, triggerEvent).let {
                        insertLifecycleEventWithId(it)
                        it.triggerId
                    }
                }
                else -> throw IllegalArgumentException("No persistence required for ${triggerEvent.eventType} ")
            }

        // Runs only after the event row and its locations have been inserted, so every event type
        // gets exactly one app state row.
        saveAppState(
            AppStateEntity(
                triggerId,
                triggerEvent.applicationState
            )
        )
    }

    /**
     * Inserts one row per location, each tagged with triggerId. An empty list performs no inserts.
     */
    private suspend fun saveLocations(
        triggerId: Long,
        locations: List<LocationDetails>
    ) = locations.map {
        LocationDetailsRecord(
            triggerId,
            it
        )
    }.forEach {
        insertLocationDetails(it)
    }

    /**
     * Inserts the rows of a stored trigger chain in order: the parent notification first, then app
     * and device info, the lifecycle event, and its app state.
     */
    private suspend fun saveTriggerChain(triggerChain: TriggerChainRecord) {
        insertLifecycleNotificationEvent(triggerChain.lifecycleNotification)
        insertAppInfo(triggerChain.appInfo)
        insertDeviceInfo(triggerChain.deviceInfo)
        insertLifecycleEvent(triggerChain.trigger.lifecycleEvent)
        insertAppState(triggerChain.trigger.appState)
    }

    /**
     * Flattens a stored notification record into its tables. The four trigger lists are gathered
     * first so each table gets one batch insert.
     */
    private suspend fun saveNotificationRecord(notificationRecord: NotificationRecord) {
        val beaconsDetectedEntities = notificationRecord.beaconDetected.map { it.beaconEntity }
        val beaconLostEntities = notificationRecord.beaconLost.map { it.beaconLostEntity }
        val fenceEnteredEntities = notificationRecord.fenceEntered.map { it.fenceEnteredEntity }
        val fenceExitedEntities = notificationRecord.fenceExited.map { it.fenceExitedEntity }

        // App states are collected in a fixed order: beacon detected, beacon lost, fence entered,
        // fence exited. Locations follow the same order. Empty lists add nothing.
        val appStates =
            notificationRecord.beaconDetected.map { it.appState } + notificationRecord.beaconLost.map { it.appState } + notificationRecord.fenceEntered.map { it.appState } + notificationRecord
                .fenceExited
                .map { it.appState }

        val locations =
            notificationRecord.beaconDetected
                .flatMap { it.locations } + notificationRecord.beaconLost.flatMap { it.locations } + notificationRecord
                .fenceEntered.flatMap { it.locations } + notificationRecord.fenceExited.flatMap { it.locations }

        // The notification row is inserted before the rows that reference it.
        insertTriggerNotification(notificationRecord.triggerNotification)
        insertAppInfo(notificationRecord.appInfo)
        insertDeviceInfo(notificationRecord.deviceInfo)
        insertZoneInfo(notificationRecord.zoneInfo)
        insertBeaconDetectedEntities(beaconsDetectedEntities)
        insertBeaconLostEntities(beaconLostEntities)
        insertFenceEnteredEntities(fenceEnteredEntities)
        insertFenceExitedEntities(fenceExitedEntities)
        insertAppStates(appStates)
        insertLocationDetailsList(locations)
    }

    /**
     * A pending beacon group holds a single detected beacon. It is wrapped in a one-element list
     * to reuse the batch insert.
     */
    private suspend fun savePendingBeaconGroup(pendingBeaconGroup: PendingBeaconGroup) {
        val beaconDetectedEntities = listOf(pendingBeaconGroup.beaconDetected.beaconEntity)
        val pendingBeaconRecord = pendingBeaconGroup.pendingBeacon
        val locations = pendingBeaconGroup.beaconDetected.locations

        insertPendingBeacon(pendingBeaconRecord)
        insertZoneInfo(pendingBeaconGroup.zoneInfo)
        insertBeaconDetectedEntities(beaconDetectedEntities)
        insertLocationDetailsList(locations)
        insertAppState(pendingBeaconGroup.beaconDetected.appState)
    }

    /**
     * A pending fence group can hold several fence entries. Each one contributes its own app state
     * row, which is inserted separately.
     */
    private suspend fun savePendingFenceGroup(pendingFenceGroup: PendingFenceGroup) {
        val fenceEnteredEntities = pendingFenceGroup.fenceEntered.map { it.fenceEnteredEntity }

        val locations = pendingFenceGroup.fenceEntered.flatMap { it.locations }

        insertPendingFence(pendingFenceGroup.pendingFence)
        insertZoneInfo(pendingFenceGroup.zoneInfo)
        insertFenceEnteredEntities(fenceEnteredEntities)
        insertLocationDetailsList(locations)
        pendingFenceGroup.fenceEntered.forEach {
            insertAppState(it.appState)
        }
    }

    /**
     * Acts only when a matching record already exists. For trigger notifications, the match is on
     * chain id and notification type; for lifecycle notifications, on notification id. With no
     * match, nothing is written. Other subtypes are ignored.
     */
    override suspend fun insertEventNotification(eventNotification: EventNotification) {
        when (eventNotification) {
            is TriggerEventNotification -> {
                getTriggerNotification(
                    eventNotification.triggerChainId,
                    eventNotification.notificationType
                )?.let { record ->
                    TriggerNotificationRecord(eventNotification).let {
                        /**
                         * Copying the stored rowId makes the update target the existing row
                         * instead of a new one.
                         */
                        it.rowId = record.rowId
                        updateTriggerNotification(it)
                    }
                }
            }
            is LifecycleNotification -> {
                getLifecycleNotificationEvent(
                    eventNotification.notificationId
                )?.let { record ->
                    LifecycleNotificationEventEntity(eventNotification).let {
                        /**
                         * Copying assignedId makes the update replace the stored lifecycle row.
                         */
                        it.assignedId = record.assignedId
                        updateLifecycleNotificationEvent(it)
                    }
                }
            }
        }
    }

    /**
     * Inserts the notification row and uses the id it returns as the key for all dependent rows.
     */
    override suspend fun updateEventNotification(eventNotification: EventNotification) {
        val notificationId =
            when (eventNotification) {
                is TriggerEventNotification ->
                    insertTriggerNotificationWithId(TriggerNotificationRecord(eventNotification))
                is LifecycleNotification ->
                    insertLifecycleNotificationEventWithId(
                        LifecycleNotificationEventEntity(
                            eventNotification
                        )
                    )
                else -> {
                    // Throws before any write, so an unsupported type leaves the tables untouched.
                    throw IllegalArgumentException("${eventNotification.notificationType} cannot be persisted.")
                }
            }

        with(eventNotification) {
            // App and device info are written under the id returned by the insert above.
            updateAppInfo(AppInfoEntity(notificationId, appInfo))
            updateDeviceInfo(DeviceInfoEntity(notificationId, deviceInfo))

            // Only trigger notifications carry zone info.
            if (this is TriggerEventNotification) {
                updateZoneInfo(ZoneInfoRecord(notificationId, zoneInfo))
            }

            // Each trigger event is stored under the same notification id, in list order.
            triggerEvents.forEach {
                saveTriggerEvent(notificationId, it)
            }
        }
    }

    /**
     * Loads the full stored record and writes its rows again through the save helpers. If no
     * record is found, nothing happens.
     */
    override suspend fun deleteEventNotification(eventNotification: EventNotification) {
        when (eventNotification) {
            is TriggerEventNotification -> {
                getNotificationRecord(
                    eventNotification.triggerChainId,
                    eventNotification.notificationType
                )?.let {
                    saveNotificationRecord(it)
                }
            }
            is LifecycleNotification -> {
                // Lifecycle notifications are looked up by notification id, not by chain id.
                getTriggerChainRecord(eventNotification.notificationId)?.let {
                    saveTriggerChain(it)
                }
            }
        }
    }

    /**
     * The chain id is converted to a String because the pending group lookups take a String key.
     */
    override suspend fun insertPendingEvent(pendingEvent: PendingEvent) {
        val triggerChainId = pendingEvent.triggerChainId.toString()
        when (pendingEvent) {
            is PendingEvent.PendingFenceEvent ->
                getPendingFenceGroup(triggerChainId)?.let {
                    savePendingFenceGroup(it)
                }
            is PendingEvent.PendingBeaconEvent ->
                getPendingBeaconGroup(triggerChainId)?.let {
                    savePendingBeaconGroup(it)
                }
        }
    }

    /**
     * Both branches key the zone info and trigger events by record.id, which is fixed when the
     * record is built. The Long returned by the insert is not used.
     */
    override suspend fun updatePendingEvent(pendingEvent: PendingEvent) {
        when (pendingEvent) {
            is PendingEvent.PendingFenceEvent -> {
                PendingFenceRecord(
                    pendingEvent
                ).let { record ->
                    with(record.id) {
                        /**
                         * Inside `with(record.id)`, `this` is the record id. It is passed as the
                         * notification id for each fence entry event.
                         */
                        insertPendingFenceWithId(record)
                        updateZoneInfo(
                            ZoneInfoRecord(
                                this,
                                pendingEvent.zoneInfo
                            )
                        )
                        /**
                         * Every fence entry event is saved under the same pending record id.
                         */
                        pendingEvent.fenceEntryEvents.forEach { fenceEntryEvent ->
                            saveTriggerEvent(this, fenceEntryEvent)
                        }
                    }
                }
            }
            is PendingEvent.PendingBeaconEvent -> {
                PendingBeaconRecord(
                    pendingEvent
                ).let { record ->
                    insertPendingBeaconWithId(record)
                    with(record.id) {
                        updateZoneInfo(
                            ZoneInfoRecord(
                                this,
                                pendingEvent.zoneInfo
                            )
                        )
                        /**
                         * A pending beacon event carries one detected beacon, so exactly one
                         * trigger event is saved.
                         */
                        saveTriggerEvent(this, pendingEvent.beaconDetected)
                    }
                }
            }
        }
    }

    /**
     * Works on triggers from the last recordsToDelete days. With 7, the window starts 7 days
     * before the moment each query runs. Instant.now() is read separately for each query, so the
     * cutoffs can differ slightly between the five passes.
     */
    override suspend fun deleteAllPendingEvents() {
        val recordsToDelete = 7L

        // Several fence entries can share one notification. distinct() makes sure each
        // notification is processed once.
        getFenceEnteredSince(Instant.now().minus(recordsToDelete, ChronoUnit.DAYS))
            .map {
                it.fenceEnteredEntity.correspondingNotificationId
            }
            .distinct()
            .forEach { notificationId ->
                getNotificationRecord(notificationId)?.let {
                    saveNotificationRecord(it)
                }
                // Only the fence-entered and beacon-detected passes also look up a pending group.
                // The exit and lost passes handle notification records only.
                getPendingFenceGroupByTriggerId(notificationId)?.let {
                    savePendingFenceGroup(it)
                }
            }

        // This getter is not suspend, unlike the other "since" queries.
        getFenceExitedEntities(Instant.now().minus(recordsToDelete, ChronoUnit.DAYS))
            .map {
                it.fenceExitedEntity.correspondingNotificationId
            }
            .distinct()
            .forEach { notificationId ->
                getNotificationRecord(notificationId)?.let {
                    saveNotificationRecord(it)
                }
            }

        // Processes beacon-detected triggers the same way as fence entries: the notification
        // record and then any pending beacon group for that id.
        getBeaconDetectedSince(Instant.now().minus(recordsToDelete, ChronoUnit.DAYS))
            .map {
                it.beaconEntity.correspondingNotificationId
            }
            .distinct()
            .forEach { notificationId ->
                getNotificationRecord(notificationId)?.let {
                    saveNotificationRecord(it)
                }

                getPendingBeaconGroupByTriggerId(notificationId)?.let {
                    savePendingBeaconGroup(it)
                }
            }

        getBeaconLostSince(Instant.now().minus(recordsToDelete, ChronoUnit.DAYS))
            .map {
                it.beaconLostEntity.correspondingNotificationId
            }
            .distinct()
            .forEach { notificationId ->
                getNotificationRecord(notificationId)?.let {
                    saveNotificationRecord(it)
                }
            }

        // Location groups lead to trigger chains through the trigger's id. The chains are then
        // handled by saveTriggerChain instead of saveNotificationRecord.
        getLocationGroupsSince(Instant.now().minus(recordsToDelete, ChronoUnit.DAYS))
            .map {
                it.triggerEntity.triggerId
            }
            .distinct()
            .forEach { notificationId ->
                getTriggerChain(notificationId)?.let {
                    saveTriggerChain(it)
                }
            }
    }

    /**
     * Each stored trigger chain becomes one lifecycle notification. An empty table gives an empty
     * list.
     */
    override suspend fun getLifecycleNotifications(): List<LifecycleNotification> =
        getTriggerChains().map { triggerChain ->
            triggerChain.toLifecycleNotification()
        }

    override suspend fun getTriggerEventNotifications(): List<TriggerEventNotification> =
        getNotificationRecords().map { triggerNotification ->
            triggerNotification.toTriggerEventNotification()
        }

    /**
     * component1, component2 and component3 give the trigger info, zone info and detected beacon,
     * in the group's declared order. Reordering the group's properties would change what these
     * read.
     */
    override suspend fun getPendingBeaconEvents(): List<PendingEvent.PendingBeaconEvent> =
        getPendingBeaconGroups().map { pendingBeaconGroup ->

            val triggerInfoEntity = pendingBeaconGroup.component1()
            val zoneInfo = pendingBeaconGroup.component2()
            val beaconEntity = pendingBeaconGroup.component3()

            PendingEvent.PendingBeaconEvent(
                zoneInfo.toZoneInfo(),
                triggerInfoEntity.triggerChainId,
                triggerInfoEntity.spatialObject,
                beaconEntity.toBeaconDetectedEvent()
            )
        }

    /**
     * Same component order as for beacon groups. The third component is a list, so one pending
     * fence event can hold several fence entries.
     */
    override suspend fun getPendingFenceEvents(): List<PendingEvent.PendingFenceEvent> =
        getPendingFenceGroups().map { pendingFenceGroup ->

            val triggerInfoEntity = pendingFenceGroup.component1()
            val zoneInfo = pendingFenceGroup.component2()
            val fenceEnteredEntities = pendingFenceGroup.component3()

            PendingEvent.PendingFenceEvent(
                zoneInfo.toZoneInfo(),
                triggerInfoEntity.triggerChainId,
                triggerInfoEntity.spatialObject,
                fenceEnteredEntities.map { it.toFenceEnteredEvent() }
            )
        }
}
