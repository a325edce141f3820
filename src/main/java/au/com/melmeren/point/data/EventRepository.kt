/*
 * Stores event notifications, the trigger events behind them and pending fence and beacon events
 * as rows across many Room tables, then reads them back as model objects or deletes them. To write
 * a notification, insertEventNotification first inserts the parent row and uses the Long row id it
 * gets back as notificationId for the app info, device info, zone info and trigger event rows.
 * Each trigger event goes through saveTriggerEvent, which writes the event row, its location rows
 * and one app state row, all keyed by the event's triggerId. Deleting works the other way: a
 * @Transaction query loads the parent with its relations, and the private helpers delete each
 * child table's rows one call at a time. Pending events follow the same path, but their child rows
 * are keyed by the record's own id, not by the id the insert returns.
 */
package au.com.melmeren.point.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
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

/**
 * Room generates the body of each abstract method from its annotation, and the concrete methods
 * below build the NotificationDao operations out of them.
 */
@Dao
internal abstract class EventRepository: NotificationDao {
    @Delete
    abstract suspend fun deleteLifecycleEvent(lifecycleEventEntity: LifecycleEventEntity)

    /**
     * Returns the generated row id; insertEventNotification uses it as the parent key for the
     * notification's child rows.
     */
    @Insert
    abstract suspend fun insertLifecycleEventWithId(lifecycleEventEntity: LifecycleEventEntity): Long

    @Delete
    abstract suspend fun deleteLifecycleNotificationEvent(lifecycleNotificationEventEntity: LifecycleNotificationEventEntity)

    /**
     * The returned row id becomes notificationId for a lifecycle notification's app info, device
     * info and trigger event rows.
     */
    @Insert
    abstract suspend fun insertLifecycleNotificationEventWithId(lifecycleNotificationEventEntity: LifecycleNotificationEventEntity): Long

    @Delete
    abstract suspend fun deleteTriggerNotification(triggerNotification: TriggerNotificationRecord)

    /**
     * The returned row id becomes notificationId for a trigger notification's child rows,
     * including its zone info.
     */
    @Insert
    abstract suspend fun insertTriggerNotificationWithId(triggerNotification: TriggerNotificationRecord): Long

    /**
     * saveTriggerEvent ignores the returned Long and keys the children by the entity's own
     * triggerId; this also holds for the three inserts below.
     */
    @Insert
    abstract suspend fun insertFenceExited(fenceExitedEntity: FenceExitedEntity): Long

    @Insert
    abstract suspend fun insertFenceEntered(fenceEnteredEntity: FenceEnteredEntity): Long

    @Insert
    abstract suspend fun insertBeaconDetected(beaconDetectedEntity: BeaconDetectedEntity): Long

    @Insert
    abstract suspend fun insertBeaconLost(beaconLostEntity: BeaconLostEntity): Long

    /**
     * No conflict strategy is given, so Room's default abort applies when a row with the same
     * primary key already exists.
     */
    @Insert
    abstract suspend fun insertAppInfo(appInfo: AppInfoEntity)

    @Update
    abstract suspend fun updateAppInfo(appInfo: AppInfoEntity)

    @Delete
    abstract suspend fun deleteAppInfo(appInfo: AppInfoEntity)

    @Insert
    abstract suspend fun insertDeviceInfo(deviceInfoEntity: DeviceInfoEntity)

    @Update
    abstract suspend fun updateDeviceInfo(deviceInfoEntity: DeviceInfoEntity)

    @Delete
    abstract suspend fun deleteDeviceInfo(deviceInfoEntity: DeviceInfoEntity)

    @Insert
    abstract suspend fun insertZoneInfo(zoneInfo: ZoneInfoRecord)

    @Update
    abstract suspend fun updateZoneInfo(zoneInfo: ZoneInfoRecord)

    @Delete
    abstract suspend fun deleteZoneInfo(zoneInfo: ZoneInfoRecord)

    @Insert
    abstract suspend fun insertLocationDetails(locationDetailsEntity: LocationDetailsRecord)

    /**
     * The lower bound is inclusive: an event stamped exactly at instant is returned.
     */
    @Query("SELECT * FROM lifecycle_event WHERE eventTime >= :instant")
    abstract suspend fun getLifecycleEventsSince(instant: Instant): List<LocationGroup>

    @Delete
    abstract suspend fun deletePendingBeacon(pendingBeaconEvent: PendingBeaconRecord)

    @Insert
    abstract suspend fun insertPendingBeaconWithId(pendingBeaconEvent: PendingBeaconRecord): Long

    @Delete
    abstract suspend fun deletePendingFence(pendingFenceEvent: PendingFenceRecord)

    @Insert
    abstract suspend fun insertPendingFenceWithId(pendingFenceEvent: PendingFenceRecord): Long

    @Transaction
    @Query("SELECT * FROM trigger_notification WHERE rowId = :triggerId")
    abstract suspend fun getNotificationRecord(triggerId: Long): NotificationRecord?

    @Transaction
    @Query("SELECT * FROM trigger_notification WHERE triggerChainId = :triggerChainId AND notificationType = :notificationType")
    abstract suspend fun getNotificationRecord(triggerChainId: UUID, notificationType: NotificationType): NotificationRecord?

    @Transaction
    @Query("SELECT * FROM lifecycle_notification_event WHERE assignedId = (SELECT correspondingNotificationId FROM lifecycle_event WHERE triggerId = :triggerId)")
    abstract suspend fun getTriggerChain(triggerId: Long): TriggerChainRecord?

    @Transaction
    @Query("SELECT * FROM lifecycle_notification_event WHERE lifecycleId = :notificationId")
    abstract suspend fun getTriggerChainRecord(notificationId: UUID): TriggerChainRecord?

    @Query("SELECT * FROM trigger_notification WHERE triggerChainId = :triggerChainId AND notificationType = :notificationType")
    abstract suspend fun getTriggerNotification(triggerChainId: UUID, notificationType: NotificationType): TriggerNotificationRecord?

    @Transaction
    @Query("SELECT * FROM beacon_detected WHERE eventTime >= :instant")
    abstract suspend fun getBeaconDetectedSince(instant: Instant): List<BeaconDetectedWithRelationships>

    @Transaction
    @Query("SELECT * FROM beacon_lost WHERE eventTime >= :instant")
    abstract suspend fun getBeaconLostSince(instant: Instant): List<BeaconLostWithRelationships>

    /**
     * Same shape as getBeaconLostSince, for fence entries.
     */
    @Transaction
    @Query("SELECT * FROM fence_entered WHERE eventTime >= :instant")
    abstract suspend fun getFenceEnteredSince(instant: Instant): List<FenceEnteredWithRelationships>

    /**
     * Unlike its neighbours this is not a suspend function, so it blocks the calling thread while
     * Room runs the query.
     */
    @Transaction
    @Query("SELECT * FROM fence_exited WHERE eventTime >= :instant")
    abstract fun getFenceExitedSince(instant: Instant): List<FenceExitedWithRelationships>

    /**
     * Flat read with no relations; updateEventNotification uses it only to recover the stored
     * assignedId.
     */
    @Query("SELECT * FROM lifecycle_notification_event WHERE lifecycleId = :notificationId")
    abstract suspend fun getLifecycleNotificationEvent(notificationId: UUID): LifecycleNotificationEventEntity?

    @Transaction
    @Query("SELECT * FROM pending_beacon WHERE id = :triggerId")
    abstract suspend fun getPendingBeaconGroupByTriggerId(triggerId: Long): PendingBeaconGroup?

    @Transaction
    @Query("SELECT * FROM pending_fence WHERE id = :triggerId")
    abstract suspend fun getPendingFenceGroupByTriggerId(triggerId: Long): PendingFenceGroup?

    @Transaction
    @Query("SELECT * FROM pending_beacon WHERE triggerChainId = :triggerChainId")
    abstract suspend fun getPendingBeaconGroup(triggerChainId: String): PendingBeaconGroup?

    @Transaction
    @Query("SELECT * FROM pending_fence WHERE triggerChainId = :triggerChainId")
    abstract suspend fun getPendingFenceGroup(triggerChainId: String): PendingFenceGroup?

    @Delete
    abstract suspend fun deleteBeaconDetectedEntities(beaconDetectedEntities: List<BeaconDetectedEntity>)

    /**
     * An empty list deletes nothing, which happens when a notification has no events of this kind.
     */
    @Delete
    abstract suspend fun deleteBeaconLostEntities(beaconLostEntities: List<BeaconLostEntity>)

    /**
     * Used both for notification records and for pending fence groups.
     */
    @Delete
    abstract suspend fun deleteFenceEnteredEntities(fenceEnteredEntities: List<FenceEnteredEntity>)

    /**
     * Only notification records carry fence exits, so only deleteNotificationRecord calls this.
     */
    @Delete
    abstract suspend fun deleteFenceExitedEntities(fenceExitedEntities: List<FenceExitedEntity>)

    /**
     * Receives the locations flattened from every event being removed; an empty list deletes
     * nothing.
     */
    @Delete
    abstract suspend fun deleteLocationDetailsList(locationDetails: List<LocationDetailsRecord>)

    /**
     * Loads every lifecycle notification with its relations; getLifecycleNotifications maps each
     * one to a model object.
     */
    @Transaction
    @Query("SELECT * FROM lifecycle_notification_event")
    abstract suspend fun getTriggerChains(): List<TriggerChainRecord>

    /**
     * Shared by deleteAllPendingEvents and getPendingBeaconEvents; an empty table gives an empty
     * list.
     */
    @Transaction
    @Query("SELECT * FROM pending_beacon")
    abstract suspend fun getPendingBeaconGroups(): List<PendingBeaconGroup>

    /**
     * Shared by deleteAllPendingEvents and getPendingFenceEvents.
     */
    @Transaction
    @Query("SELECT * FROM pending_fence")
    abstract suspend fun getPendingFenceGroups(): List<PendingFenceGroup>

    /**
     * The record passed in must already carry the stored rowId; updateEventNotification copies it
     * in before calling.
     */
    @Update
    abstract suspend fun updateTriggerNotification(triggerNotification: TriggerNotificationRecord)

    /**
     * The entity passed in must already carry the stored assignedId, which updateEventNotification
     * sets.
     */
    @Update
    abstract suspend fun updateLifecycleNotificationEvent(
        lifecycleNotificationEventEntity: LifecycleNotificationEventEntity
    )

    /**
     * Single-row delete, used where a group holds one event or where fence entries are walked one
     * by one.
     */
    @Delete
    abstract suspend fun deleteAppState(appState: AppStateEntity)

    /**
     * Batch form, used by deleteNotificationRecord for the app states of all four event kinds at
     * once.
     */
    @Delete
    abstract suspend fun deleteAppStates(appState: List<AppStateEntity>)

    /**
     * Not a suspend function; saveTriggerEvent calls it once for every trigger event it stores.
     */
    @Insert
    abstract fun saveAppState(appState: AppStateEntity)

    /**
     * Loads every trigger notification with its relations for getTriggerEventNotifications.
     */
    @Transaction
    @Query("SELECT * FROM trigger_notification")
    abstract suspend fun getNotificationRecords(): List<NotificationRecord>

    /**
     * Writes one trigger event under the parent notificationId and returns nothing. The event's
     * triggerId links its location rows and its app state row back to it. Fence and beacon events
     * store locations, while the four SDK and geo-trigger lifecycle kinds store only the event
     * row. Any other event type throws IllegalArgumentException before any row is written for that
     * event.
     */
    private suspend fun saveTriggerEvent(notificationId: Long, triggerEvent: TriggerEvent) {
        // triggerId is read from the entity object after the insert, not from the Long the insert
        // returns.
        val triggerId =
            when (triggerEvent) {
                is TriggerEvent.FenceEnteredEvent -> {
                    FenceEnteredEntity(
                        notificationId,
                        triggerEvent
                    ).let {
                        // The event row is written before its locations, so each location row is
                        // written after the row it points to.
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
                    LifecycleEventEntity(notificationId, triggerEvent).let {
                        insertLifecycleEventWithId(it)
                        it.triggerId
                    }
                }
                else -> throw IllegalArgumentException("No persistence required for ${triggerEvent.eventType} ")
            }

        // Exactly one app state row per stored trigger event, sharing its triggerId; the delete
        // helpers find it through each event's appStateEntity relation.
        saveAppState(
            AppStateEntity(
                triggerId,
                triggerEvent.applicationState
            )
        )
    }

    /**
     * Builds one LocationDetailsRecord per location and inserts them one by one, so three
     * locations give three inserts with the same triggerId, and an empty list inserts nothing.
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
     * Deletes the rows of a stored trigger chain: the parent notification, its app and device info,
     * the lifecycle event, and its app state.
     */
    private suspend fun deleteTriggerChain(triggerChain: TriggerChainRecord) {
        deleteLifecycleNotificationEvent(triggerChain.lifecycleNotification)
        deleteAppInfo(triggerChain.appInfo)
        deleteDeviceInfo(triggerChain.deviceInfo)
        // A trigger chain holds a single lifecycle event, so one event row and one app state row
        // are removed.
        deleteLifecycleEvent(triggerChain.trigger.lifecycleEvent)
        deleteAppState(triggerChain.trigger.appState)
    }

    /**
     * Deletes a stored notification record from its tables. The four trigger lists are gathered
     * first so each table gets one batch delete.
     */
    private suspend fun deleteNotificationRecord(notificationRecord: NotificationRecord) {
        val beaconsDetectedEntities = notificationRecord.beaconDetected.map { it.beaconDetectedEntity }
        val beaconLostEntities = notificationRecord.beaconLost.map { it.beaconLostEntity }
        val fenceEnteredEntities = notificationRecord.fenceEntered.map { it.fenceEnteredEntity }
        val fenceExitedEntities = notificationRecord.fenceExited.map { it.fenceExitedEntity }

        // Concatenates the app states of all four event kinds; for example, 2 beacons detected, 1
        // lost, 0 fences entered and 1 exited give 4 rows in one deleteAppStates call.
        val appStates =
            notificationRecord.beaconDetected.map { it.appStateEntity } + notificationRecord.beaconLost.map { it.appStateEntity } + notificationRecord.fenceEntered.map { it.appStateEntity } + notificationRecord
                .fenceExited
                .map { it.appStateEntity }

        // Each event can hold several locations, so they are flattened; events with none add
        // nothing to the list.
        val locations =
            notificationRecord.beaconDetected
                .flatMap { it.locations } + notificationRecord.beaconLost.flatMap { it.locations } + notificationRecord
                .fenceEntered.flatMap { it.locations } + notificationRecord.fenceExited.flatMap { it.locations }

        // The parent and info rows are deleted before the event, app state and location rows.
        deleteTriggerNotification(notificationRecord.triggerNotification)
        deleteAppInfo(notificationRecord.appInfo)
        deleteDeviceInfo(notificationRecord.deviceInfo)
        // Only trigger notifications get a zone info row (see insertEventNotification), so only
        // this path and the pending helpers delete one.
        deleteZoneInfo(notificationRecord.zoneInfo)
        deleteBeaconDetectedEntities(beaconsDetectedEntities)
        deleteBeaconLostEntities(beaconLostEntities)
        deleteFenceEnteredEntities(fenceEnteredEntities)
        deleteFenceExitedEntities(fenceExitedEntities)
        deleteAppStates(appStates)
        deleteLocationDetailsList(locations)
    }

    /**
     * A pending beacon group holds a single detected beacon. It is wrapped in a one-element list
     * to reuse the batch delete.
     */
    private suspend fun deletePendingBeaconGroup(pendingBeaconGroup: PendingBeaconGroup) {
        val beaconDetectedEntities = listOf(pendingBeaconGroup.beaconDetected.beaconDetectedEntity)
        val pendingBeaconRecord = pendingBeaconGroup.pendingBeacon
        val locations = pendingBeaconGroup.beaconDetected.locations

        // The pending record, zone info, beacon row, its locations and its app state are removed,
        // which matches what updatePendingEvent writes for a beacon.
        deletePendingBeacon(pendingBeaconRecord)
        deleteZoneInfo(pendingBeaconGroup.zoneInfo)
        deleteBeaconDetectedEntities(beaconDetectedEntities)
        deleteLocationDetailsList(locations)
        deleteAppState(pendingBeaconGroup.beaconDetected.appStateEntity)
    }

    /**
     * A pending fence group can hold several fence entries. Each one contributes its own app state
     * row, which is deleted separately.
     */
    private suspend fun deletePendingFenceGroup(pendingFenceGroup: PendingFenceGroup) {
        val fenceEnteredEntities = pendingFenceGroup.fenceEntered.map { it.fenceEnteredEntity }

        val locations = pendingFenceGroup.fenceEntered.flatMap { it.locations }

        deletePendingFence(pendingFenceGroup.pendingFence)
        deleteZoneInfo(pendingFenceGroup.zoneInfo)
        deleteFenceEnteredEntities(fenceEnteredEntities)
        deleteLocationDetailsList(locations)
        pendingFenceGroup.fenceEntered.forEach {
            deleteAppState(it.appStateEntity)
        }
    }

    override suspend fun updateEventNotification(eventNotification: EventNotification) {
        when (eventNotification) {
            is TriggerEventNotification -> {
                getTriggerNotification(
                    eventNotification.triggerChainId,
                    eventNotification.notificationType
                )?.let { record ->
                    TriggerNotificationRecord(eventNotification).let {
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
                         * Same step for lifecycle notifications, using assignedId as the key.
                         */
                        it.assignedId = record.assignedId
                        updateLifecycleNotificationEvent(it)
                    }
                }
            }
        }
    }

    /**
     * Inserts the parent row, then writes the app info, device info, optional zone info and each
     * trigger event under the row id it returns. Any other EventNotification type throws
     * IllegalArgumentException before anything is written.
     */
    override suspend fun insertEventNotification(eventNotification: EventNotification) {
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
                    // Thrown before any insert, so a rejected notification leaves no rows.
                    throw IllegalArgumentException("${eventNotification.notificationType} cannot be persisted.")
                }
            }

        with(eventNotification) {
            insertAppInfo(AppInfoEntity(notificationId, appInfo))
            insertDeviceInfo(DeviceInfoEntity(notificationId, deviceInfo))

            // Zone info exists only on TriggerEventNotification, and the smart cast makes zoneInfo
            // readable here.
            if (this is TriggerEventNotification) {
                insertZoneInfo(ZoneInfoRecord(notificationId, zoneInfo))
            }

            // Events are saved in list order; an event type that saveTriggerEvent rejects throws
            // from here, after the rows above have already been inserted.
            triggerEvents.forEach {
                saveTriggerEvent(notificationId, it)
            }
        }
    }

    /**
     * Loads the full stored record and deletes its rows through the delete helpers. If no
     * record is found, nothing happens.
     */
    override suspend fun deleteEventNotification(eventNotification: EventNotification) {
        when (eventNotification) {
            is TriggerEventNotification -> {
                // Found by trigger chain id and notification type, the same key that
                // updateEventNotification uses.
                getNotificationRecord(
                    eventNotification.triggerChainId,
                    eventNotification.notificationType
                )?.let {
                    deleteNotificationRecord(it)
                }
            }
            is LifecycleNotification -> {
                // Lifecycle notifications are found by their notificationId, the lifecycleId
                // column.
                getTriggerChainRecord(eventNotification.notificationId)?.let {
                    deleteTriggerChain(it)
                }
            }
        }
    }

    /**
     * Removes the stored group for the pending event's trigger chain together with its rows;
     * nothing happens when no group is stored.
     */
    override suspend fun deletePendingEvent(pendingEvent: PendingEvent) {
        // The pending group queries take the trigger chain id as a String, so the UUID is
        // converted once here.
        val triggerChainId = pendingEvent.triggerChainId.toString()
        when (pendingEvent) {
            is PendingEvent.PendingFenceEvent ->
                getPendingFenceGroup(triggerChainId)?.let {
                    deletePendingFenceGroup(it)
                }
            is PendingEvent.PendingBeaconEvent ->
                getPendingBeaconGroup(triggerChainId)?.let {
                    deletePendingBeaconGroup(it)
                }
        }
    }

    /**
     * Both branches key the zone info and trigger events by record.id, which is fixed when the
     * record is built. The Long returned by the insert is not used. One transaction, so a reader
     * never finds the record without its zone info.
     */
    @Transaction
    override suspend fun updatePendingEvent(pendingEvent: PendingEvent) {
        when (pendingEvent) {
            is PendingEvent.PendingFenceEvent -> {
                PendingFenceRecord(
                    pendingEvent
                ).let { record ->
                    with(record.id) {
                        /**
                         * The fence record is inserted inside the with block, while the beacon
                         * branch inserts it first; either way the parent row comes before its
                         * children.
                         */
                        insertPendingFenceWithId(record)
                        insertZoneInfo(
                            ZoneInfoRecord(
                                this,
                                pendingEvent.zoneInfo
                            )
                        )
                        /**
                         * Each fence entry is stored as its own trigger event with its own
                         * locations and app state row, which deletePendingFenceGroup later removes
                         * entry by entry.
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
                        insertZoneInfo(
                            ZoneInfoRecord(
                                this,
                                pendingEvent.zoneInfo
                            )
                        )
                        /**
                         * A pending beacon stores exactly one detected beacon event, which matches
                         * the single-event shape that deletePendingBeaconGroup expects.
                         */
                        saveTriggerEvent(this, pendingEvent.beaconDetected)
                    }
                }
            }
        }
    }

    /**
     * Deletes every stored pending fence and beacon group with its rows. Stored notifications are
     * kept, so the retry worker can still send them.
     */
    override suspend fun deleteAllPendingEvents() {
        // Fence groups are cleared before beacon groups, and each group's rows are deleted through
        // the same helper that deletePendingEvent uses.
        getPendingFenceGroups().forEach { deletePendingFenceGroup(it) }
        getPendingBeaconGroups().forEach { deletePendingBeaconGroup(it) }
    }

    /**
     * One LifecycleNotification per stored lifecycle notification row, in the order Room returns
     * them; an empty table gives an empty list.
     */
    override suspend fun getLifecycleNotifications(): List<LifecycleNotification> =
        getTriggerChains().map { triggerChain ->
            triggerChain.toLifecycleNotification()
        }

    /**
     * One TriggerEventNotification per stored trigger notification row, each converted with its
     * relations.
     */
    override suspend fun getTriggerEventNotifications(): List<TriggerEventNotification> =
        getNotificationRecords().map { triggerNotification ->
            triggerNotification.toTriggerEventNotification()
        }

    /**
     * Rebuilds each stored beacon group as a PendingBeaconEvent. The componentN calls destructure
     * the group in declared order, giving the pending record, its zone info and the detected
     * beacon event.
     */
    override suspend fun getPendingBeaconEvents(): List<PendingEvent.PendingBeaconEvent> =
        getPendingBeaconGroups().map { pendingBeaconGroup ->

            val triggerInfoEntity = pendingBeaconGroup.component1()
            // The trigger chain id and spatial object come from the pending record, and the zone
            // info comes from its own row.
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
     * Rebuilds each stored fence group as a PendingFenceEvent, with components taken in the same
     * order as for beacons.
     */
    override suspend fun getPendingFenceEvents(): List<PendingEvent.PendingFenceEvent> =
        getPendingFenceGroups().map { pendingFenceGroup ->

            val triggerInfoEntity = pendingFenceGroup.component1()
            val zoneInfo = pendingFenceGroup.component2()
            // A group with three stored fence entries becomes one PendingFenceEvent holding three
            // FenceEnteredEvents.
            val fenceEnteredEntities = pendingFenceGroup.component3()

            PendingEvent.PendingFenceEvent(
                zoneInfo.toZoneInfo(),
                triggerInfoEntity.triggerChainId,
                triggerInfoEntity.spatialObject,
                fenceEnteredEntities.map { it.toFenceEnteredEvent() }
            )
        }
}
