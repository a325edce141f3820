/*
 * Tracks fences and beacons the device is still inside and decides when it has left them, then
 * reports each exit. Fence checkouts are GeoRuleSets added through addCheckoutFence. Each location
 * fix goes through evaluateLocation, which checks timing and the fix counter in
 * shouldVerifyCheckout, then power and accuracy in verifyCheckOut, and finally
 * verifyFenceCheckout. That last step needs two consecutive non-intersecting fixes and a minimum
 * distance before it fires an exit. Beacon checkouts are added through addCheckoutBeacon and
 * closed in onBeaconsLost. Either path builds a TriggerEventNotification, dispatches it, deletes
 * the stored pending event and notifies listeners. updateRules rebuilds the rule sets, and the
 * shared mutex keeps checkout passes and rule rebuilds from running at the same time.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.location.Location
import android.location.LocationManager
import au.com.melmeren.application.model.filter.impl.BeaconFilter
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.application.model.indoor.BeaconSensorReading
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.point.ApplicationNotificationListener
import au.com.melmeren.point.getMetaData
import au.com.melmeren.point.api.ServiceFactory
import au.com.melmeren.point.background.BackgroundWorker
import au.com.melmeren.point.background.NotificationRetryScheduler
import au.com.melmeren.point.data.NotificationDao
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.data.dispatchNotification
import au.com.melmeren.point.model.DeviceInfo
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.NotificationZoneInfo
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.model.RealLocationDetails
import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.point.model.TriggerEventNotification
import au.com.melmeren.point.net.engine.lufilter.LocationFix
import au.com.melmeren.point.net.engine.util.FenceInfoMapper
import au.com.melmeren.process.geo.metrics.GeoMetrics
import au.com.melmeren.ruleEngine.model.action.ApplicationNotificationAction
import au.com.melmeren.ruleEngine.model.filter.SpatialObjectProvider
import au.com.melmeren.ruleEngine.model.rule.Rule
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import org.threeten.bp.Instant

/**
 * Fallback checkout delay in milliseconds, used only when reading the beacon exit setting throws.
 */
private const val WAIT_TIME_TO_CHECK_OUT = 60000

/**
 * The scope's context holds only job, so every launch here passes its own dispatcher. A null
 * context leaves the lateinit fields unset, and every method that needs them returns early on a
 * null context.
 */
internal class GeoTriggerEngine private constructor(private val context: Context?) : CoroutineScope {

    companion object {
        @Volatile
        private var instance: GeoTriggerEngine? = null

        /**
         * Double-checked locking on the companion. The context argument matters only for the call
         * that creates the engine, and later calls get the existing instance whatever they pass.
         */
        fun getInstance(context: Context?): GeoTriggerEngine =
            instance ?: synchronized(this) {
                instance ?: GeoTriggerEngine(context).also { instance = it }
            }
    }

    /**
     * Time in milliseconds of the fix that last moved the checkout clock. Starting at 0 lets the
     * first fix with an epoch time pass the delay check.
     */
    private var lastCheckoutTime = 0L
    /**
     * Counts fixes inside the accuracy range since the clock last moved. It goes back to 0 when
     * power is low, when no fences are tracked, or when the clock moves.
     */
    private var locationCount = 0

    /**
     * Copy-on-write lists, because the checkout loops remove entries through the list itself while
     * iterating. Their iterators walk a snapshot and do not support remove, so each loop still
     * visits every entry that was present when it started.
     */
    private val checkOutFences = CopyOnWriteArrayList<GeoRuleSet>()
    private val checkOutBeacons = CopyOnWriteArrayList<GeoRuleSet>()

    // Consecutive non-intersecting locations per fence filter
    private val fenceAttempts = mutableMapOf<SpatialObjectProvider, Int>()

    /**
     * Held by verifyFenceCheckout, onBeaconsLost and the body launched by updateRules, so rule
     * sets and fenceAttempts are never changed by two of them at once.
     */
    private val mutex = Mutex()

    // A supervisor, so one failed launch does not cancel the scope for every later one.
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = job

    /**
     * True when there is no context. Otherwise it requires the device to report HIGH power level,
     * and both updateCheckoutCounter and verifyCheckOut stop without it.
     */
    private val canCheckOut: Boolean
        get() = context?.let {
            DeviceInfoProvider.getInstance(it).hasPowerLevel(PowerLevel.HIGH)
        } ?: true

    /**
     * In-memory copies of the stored pending events. updateRules reads them, and
     * loadPendingEvents, removeExpiredPendingEvents and sendCheckoutNotification replace them with
     * fresh reads from the DAO.
     */
    private var pendingFenceEvents: List<PendingEvent.PendingFenceEvent> = emptyList()
    private var pendingBeaconEvents: List<PendingEvent.PendingBeaconEvent> = emptyList()

    /**
     * Set in init only when a context is given, and only read on paths that return early without
     * one.
     */
    private lateinit var projectId: String
    private lateinit var eventsPersistence: NotificationDao
    private lateinit var serviceManager: ServiceManager
    private lateinit var backgroundWorker: BackgroundWorker

    // Accuracy range in which a location may count towards a fence checkout
    private val triggeringOnWifiAccuracyThreshold: AccuracyThreshold

    init {
        // Settings are read with the context as given, even null, before the context-dependent
        // fields are set.
        val accuracyThreshold = SdkSettingsProvider.getInstance(context).settings
            .triggeringOnWifiAccuracyThreshold
        context?.let {
            projectId =
                DeviceInfoProvider.getInstance(it).getProjectId() ?: getMetaData("ApiKey", it)

            eventsPersistence = RainbowNotificationsDb.getDatabase(it).eventRepository()
            serviceManager = ServiceManager.getInstance(context)
            backgroundWorker = NotificationRetryScheduler(context)

            // Runs asynchronously on IO, so right after construction pendingFenceEvents and
            // pendingBeaconEvents may still be empty.
            loadPendingEvents(eventsPersistence, context)
        }
        // Accepted accuracy range from 0 up to the configured value. With a setting of 50, a fix
        // with accuracy 30 falls inside and one with accuracy 80 does not.
        triggeringOnWifiAccuracyThreshold = AccuracyThreshold.of(0, accuracyThreshold.toLong())

        // At construction nothing has been added yet, so both sizes logged here are 0.
        logCheckoutRecords()

    }

    internal fun stop() {
        // Once the job is cancelled, later launches on this engine start cancelled, so their
        // bodies never run.
        job.cancel()
        checkOutFences.clear()
        checkOutBeacons.clear()
        fenceAttempts.clear()
        // Clearing the singleton makes the next getInstance build a new engine with fresh settings
        // and state.
        instance = null
    }

    /**
     * Converts the seconds setting to milliseconds as a Double, so a setting of 30 gives 30000.0.
     */
    private fun getBeaconCheckoutDelayMs(): Double {
        return try {
            (SdkSettingsProvider.getInstance(context).settings
                .exitBeaconCheckTimeInSecs * 1000).toDouble()
        } catch (e: Exception) {
            // Any exception from the settings lookup gives 60000.0.
            WAIT_TIME_TO_CHECK_OUT * 1.0
        }
    }

    private fun logCheckoutRecords() {
        LogWriter.log(
            "COE initCheckoutRecords():" +
                    " checkOutFences=${checkOutFences.size}" +
                    " checkOutBeacons=${checkOutBeacons.size}",
            context,
            false,
            true
        )
    }

    /**
     * Loads the pending fence and beacon events, then removes expired fence events.
     */
    internal fun loadPendingEvents(
        persistence: NotificationDao,
        context: Context?,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ) {
        // Both lists are replaced first. The expiry pass then runs as a separate coroutine and
        // reads the fence events again.
        launch(dispatcher) {
            pendingFenceEvents = persistence.getPendingFenceEvents()
            pendingBeaconEvents = persistence.getPendingBeaconEvents()
            removeExpiredPendingEvents(persistence, context, dispatcher)
        }
    }

    /**
     * Deletes pending fence events whose earliest entry is older than a day.
     */
    internal fun removeExpiredPendingEvents(
        persistence: NotificationDao,
        context: Context?,
        dispatcher: CoroutineDispatcher
    ) {
        launch(dispatcher) {
            pendingFenceEvents = persistence.getPendingFenceEvents()
            // Age is measured from the earliest entry, so minOf needs at least one entry event per
            // pending event. Example: entries at now−30h and now−2h give now−30h, which is before
            // now−24h, so the event expires.
            val expiredEvents = pendingFenceEvents.filter { event ->
                event.fenceEntryEvents.toList().minOf { it.eventTime }
                    .isBefore(Instant.now().minusMillis(86400000L))
            }
            // Nothing expired: the list loaded on the line above stays as the current copy.
            if (expiredEvents.isEmpty()) {
                return@launch
            }
            for (event in expiredEvents) {
                LogWriter.log("Deleting PendingEvent: $event", context, true, true)
                persistence.deletePendingEvent(event)
                // Reloads after each delete, so the in-memory list matches the store even if a
                // later delete fails.
                pendingFenceEvents = persistence.getPendingFenceEvents()
            }
        }
    }

    /**
     * No duplicate check is made. Adding the same rule set twice puts it in the list twice.
     */
    internal fun addCheckoutFence(zoneTrigger: GeoRuleSet) {
        LogWriter.log("COE addCheckoutFence()", context, false, true)
        checkOutFences.add(zoneTrigger)
    }

    private fun updateCheckoutCounter(realLocation: LocationFix) {
        // Without high power the count restarts, but the clock stays where it was.
        if (!canCheckOut) {
            locationCount = 0
            return
        }

        // With no fences tracked, the clock follows every fix. A fence added later therefore waits
        // the full delay from the latest fix, not from an old reset.
        if (checkOutFences.isEmpty()) {
            lastCheckoutTime = realLocation.time
            locationCount = 0
            return
        }

        // A fix only counts when its accuracy falls inside the threshold; two such fixes, once the
        // delay has passed since the clock, move the checkout clock forward to that fix's time.
        // Fixes outside the range leave the count as it is.
        if (triggeringOnWifiAccuracyThreshold.isWithin(realLocation.accuracy.toLong())) {
            locationCount++

            if (locationCount >= 2 && realLocation.time - lastCheckoutTime >= getBeaconCheckoutDelayMs()) {
                lastCheckoutTime = realLocation.time
                locationCount = 0
            }
        }
    }

    /**
     * The check-out pass for a fix: fences in checkout are verified once enough time has passed.
     */
    internal suspend fun evaluateLocation(
        location: LocationFix,
        isHighPowerAvailable: Boolean,
        eventsPersistence: NotificationDao
    ): ArrayList<Rule> =
        if (shouldVerifyCheckout(location)) verifyCheckOut(location, isHighPowerAvailable, eventsPersistence) else arrayListOf()

    internal fun shouldVerifyCheckout(location: LocationFix): Boolean {
        // Checkout is checked only once enough time has passed since lastCheckoutTime, as it was
        // before this fix moves it. With the fallback delay of 60000 ms, a fix at t=120000 after a
        // reset at t=50000 gives diff 70000, so the check goes ahead.
        val diff = location.time - lastCheckoutTime
        updateCheckoutCounter(location)

        // The counter and clock have already been updated for this fix even when no fences are
        // tracked and false is returned.
        if (checkOutFences.isEmpty()) {
            return false
        }

        return diff >= getBeaconCheckoutDelayMs()
    }

    /**
     * As with fences, the list is not checked for duplicates.
     */
    internal fun addCheckoutBeacon(zoneTrigger: GeoRuleSet) {
        LogWriter.log("COE addCheckoutBeacon()", context, false, true)
        checkOutBeacons.add(zoneTrigger)
    }

    /**
     * Checks out the beacons that are in the given sensor readings.
     */
    internal suspend fun onBeaconsLost(
        beaconSensorReadings: Collection<BeaconSensorReading>,
        location: Location,
        eventsPersistence: NotificationDao
    ): ArrayList<Rule> {

        LogWriter.log("COE onBeaconsLost(): beacons in checkout: ${checkOutBeacons.size}", context, false, true)
        val rules = ArrayList<Rule>()
        // Pending beacon events are read on IO before the lock is taken. Every checkout in this
        // pass is matched against this one read.
        val pendingBeaconEvents = withContext(Dispatchers.IO) {
            eventsPersistence.getPendingBeaconEvents()
        }

        mutex.withLock {
            val beaconCheckoutIterator = checkOutBeacons.iterator()
            while (beaconCheckoutIterator.hasNext()) {
                val beaconCheckout = beaconCheckoutIterator.next()
                // A rule set with no rules is neither checked out nor removed here. It stays in
                // the list until updateRules drops it.
                if (beaconCheckout.hasRules()) {
                    // The first filter is taken as the set's beacon filter. addRuleToCheckout adds
                    // filters in rule order, so the cast needs a set whose first filter is a
                    // BeaconFilter.
                    val beaconFilter = beaconCheckout.filters.iterator().next() as BeaconFilter
                    // Beacons not in the lost readings are skipped and stay in checkout for a
                    // later call.
                    beaconSensorReadings.find { it.beacon == beaconFilter.beacon } ?: continue

                    LogWriter.log(
                        "SDK_Beacon_Checkout," +
                                "${beaconFilter.beacon.name}," +
                                beaconFilter.beacon.macAddress,
                        context,
                        false,
                        true
                    )

                    // The rules are returned whether or not a stored pending event is found for
                    // the beacon.
                    rules.addAll(beaconCheckout.rules)
                    // The exit notification and listener calls happen only when a pending
                    // detection for the same beacon is stored. The set is removed either way.
                    pendingBeaconEvents.find {
                        it.spatialObject == beaconFilter.beacon
                    }?.let { pendingBeaconEvent ->
                        val locationFix = LocationFix(location)
                        beaconLostCheckout(beaconCheckout, locationFix, pendingBeaconEvent)
                    }

                    // Removing from the copy-on-write list leaves the running iterator on its
                    // snapshot, so the loop goes on with the next set.
                    checkOutBeacons.remove(beaconCheckout)
                }
            }
        }

        return rules
    }

    /**
     * Callable on its own, without the timing gate that evaluateLocation applies through
     * shouldVerifyCheckout.
     */
    internal suspend fun verifyCheckOut(
        location: LocationFix,
        isHighPowerAvailable: Boolean,
        eventsPersistence: NotificationDao
    ): ArrayList<Rule> {
        val rulesToCheck = ArrayList<Rule>()
        LogWriter.log("COE verifyCheckOut(): fences in checkout: ${checkOutFences.size}", context, false, true)

        if (checkOutFences.isEmpty()) {
            return rulesToCheck
        }
        // The same power and accuracy gates as the counter, so an inaccurate fix never counts as a
        // miss against any fence.
        if (!canCheckOut || !triggeringOnWifiAccuracyThreshold.isWithin(location.accuracy.toLong())) {
            return rulesToCheck
        }

        val point = location.point
        // The fix becomes a circle with a radius equal to its reported accuracy. Intersection and
        // distance are measured against this circle, not the bare point.
        val circle = Circle(point, location.accuracy.toDouble())

        return verifyFenceCheckout(location, circle, isHighPowerAvailable, eventsPersistence)
    }

    private suspend fun verifyFenceCheckout(
        realLocation: LocationFix,
        circle: Circle,
        isHighPowerLocationAvailable: Boolean,
        eventsPersistence: NotificationDao
    ): ArrayList<Rule> {
        val checkedOutRules = ArrayList<Rule>()

        // The pending fence events are read inside the lock, so this pass sees the store as it is
        // after any other checkout pass.
        mutex.withLock {
            val storedFenceEvents = withContext(Dispatchers.IO) {
                eventsPersistence.getPendingFenceEvents()
            }

            // Iterates a snapshot, so removals further down do not disturb the loop.
            val fenceCheckoutIterator = checkOutFences.iterator()
            while (fenceCheckoutIterator.hasNext()) {
                val fenceCheckout = fenceCheckoutIterator.next()
                if (fenceCheckout.hasRules()) {
                    // Only the first filter and the first spatial object of each set are checked.
                    // addRuleToCheckout and updateRules decide which ones come first.
                    val fenceFilter = fenceCheckout.filters.iterator().next()
                    val spatialObject = fenceCheckout.spatialObjects.iterator().next()
                    // A set whose spatial object has no geometry is skipped, and its attempt count
                    // is left unchanged.
                    val geometry = spatialObject.geometry ?: continue
                    val metric = GeoMetrics()
                    val result = metric.intersects(geometry, circle)

                    LogWriter.log(
                        "COE is Intersecting:" +
                                " ${(fenceFilter as FenceFilter).fence.name} => $result",
                        context,
                        false,
                        true
                    )
                    if (result) {
                        // Any intersecting fix resets the count, so misses must come in a row.
                        fenceAttempts[fenceFilter] = 0
                    } else {
                        val attempts = (fenceAttempts[fenceFilter] ?: 0) + 1
                        fenceAttempts[fenceFilter] = attempts
                        LogWriter.log("COE Fence attempt count: ${fenceAttempts[fenceFilter]}", context, false, true)
                        // Example: a miss makes the count 1, a second miss makes it 2, and only
                        // then is the distance check made.
                        if (attempts >= 2) {
                            // Matched by fence id. With no stored event, the count stays at 2 or
                            // more, so each later miss checks again.
                            val pendingFenceEvent = storedFenceEvents.find {
                                (it.spatialObject as Fence).id == (spatialObject as Fence).id
                            } ?: continue

                            // Check out only once the location is far enough from the fence
                            val minimumDistance = SdkSettingsProvider.getInstance(context).settings
                                .minimumCheckoutDistance
                            // The distance is measured from the accuracy circle to the fence
                            // geometry, not from the fence centre.
                            val distance = metric.distance(circle, geometry)
                            // The required distance is four times the accuracy radius, but never
                            // less than the configured minimum. An accuracy of 20 with a minimum
                            // of 100 needs 100, and an accuracy of 40 needs 160.
                            val checkoutDistance = maxOf(minimumDistance, circle.radius * 4.0)
                            if (distance >= checkoutDistance) {
                                // Without a high-power location, no notification goes out and the
                                // stored pending event is kept. The rules are still returned, and
                                // the set is still removed below.
                                if (isHighPowerLocationAvailable) {
                                    fenceExitCheckout(
                                        fenceCheckout,
                                        realLocation,
                                        pendingFenceEvent,
                                        distance,
                                        checkoutDistance
                                    )
                                    eventsPersistence.deletePendingEvent(pendingFenceEvent)
                                }
                                LogWriter.log(
                                    "SDK_Fence_Checkout," +
                                            "${fenceFilter.fence.name}," +
                                            "${fenceFilter.fence.id}," +
                                            "$checkoutDistance,$distance," +
                                            geometry.getGeometryType(),
                                    context,
                                    false,
                                    true
                                )
                                // From here on the fence counts as checked out: its rules are
                                // returned, and its attempt entry and rule set are dropped.
                                checkedOutRules.addAll(fenceCheckout.rules)
                                fenceAttempts.remove(fenceFilter)
                                checkOutFences.remove(fenceCheckout)
                            } else {
                                // The fix was outside the fence but too close, so the count
                                // restarts and two more consecutive misses are needed.
                                fenceAttempts[fenceFilter] = 0
                            }
                        }
                    }
                }
            }
        }

        return checkedOutRules
    }

    private suspend fun beaconLostCheckout(
        beaconCheckout: GeoRuleSet,
        realLocation: LocationFix,
        pendingBeaconEvent: PendingEvent.PendingBeaconEvent
    ) {
        // Without a context there is no notification, store or listener access, so nothing
        // happens.
        if (context == null) return

        val realLocationDetails = RealLocationDetails(
            realLocation.point.longitude,
            realLocation.point.latitude,
            realLocation.accuracy,
            Instant.ofEpochMilli(realLocation.time),
            realLocation.altitude,
            realLocation.altitudeAccuracy,
            realLocation.bearing,
            realLocation.speed
        )
        // Dwell is wall-clock time from detection until now, not until the fix's own time.
        val dwellTime =
            System.currentTimeMillis() - pendingBeaconEvent.beaconDetected.eventTime.toEpochMilli()
        val beacon = pendingBeaconEvent
            .spatialObject as Beacon

        // The beacon id must be a UUID string, or fromString throws.
        val beaconId = UUID.fromString(beacon.id)

        // Create a TriggerEvent for the Beacon that was lost
        val event = TriggerEvent.BeaconLostEvent(
            beaconId,
            beacon.name,
            pendingBeaconEvent.beaconDetected.proximity,
            dwellTime,
            listOf(realLocationDetails),
            AppState.loadState(context)
        )

        // Create a notification: detection event + lost event for this beacon
        val notification = buildNotification(
            context, NotificationType.EXIT, pendingBeaconEvent.zoneInfo,
            listOf<TriggerEvent>(pendingBeaconEvent.beaconDetected, event),
            pendingBeaconEvent.triggerChainId
        )

        // The notification is sent and the pending event deleted before any listener is called.
        sendCheckoutNotification(notification, pendingBeaconEvent, context)

        // On the updateRules path the set has no rules by this point, so only the notification is
        // sent.
        if (beaconCheckout.hasRules()) {
            val ruleEngine = RuleEngine.getOrCreate(context)

            val zone = ruleEngine.getZoneInfo(pendingBeaconEvent.zoneInfo.id.toString())
            val beaconInfo = BeaconInfoMapper.toBeaconInfo(beacon)
            // Whole minutes, rounded down: 150000 ms gives 2.5, which becomes 2.
            val minutesInBeacon = (dwellTime / 60000.0).toInt()
            val notificationActions = arrayListOf<ApplicationNotificationAction>()
            for (rule in beaconCheckout.rules) {
                val action = RuleHelper.getApplicationNotificationAction(rule) ?: continue
                notificationActions.add(action)
            }

            // One call per action per listener: two actions and three listeners make six calls.
            notificationActions.forEach { applicationNotificationAction ->
                serviceManager.applicationNotificationListeners.forEach { applicationNotificationListener: ApplicationNotificationListener ->
                    //Notify listener
                    applicationNotificationListener.onCheckedOutFromBeacon(
                        beaconInfo,
                        zone,
                        minutesInBeacon,
                        applicationNotificationAction.ruleId
                    )
                }
            }
        }
    }

    /**
     * The distance parameters default to −1.0 when checkOutFenceEvent calls this without measuring
     * distances.
     */
    private suspend fun fenceExitCheckout(
        fenceCheckout: GeoRuleSet,
        realLocation: LocationFix,
        pendingFenceEvent: PendingEvent.PendingFenceEvent,
        distanceToCenter: Double = -1.0,
        locationRadius: Double = -1.0
    ) {
        // Without a context nothing is sent or stored.
        if (context == null) return

        LogWriter.log("Firing checkout for $pendingFenceEvent", context, true, true)
        val realLocationDetails = RealLocationDetails(
            realLocation.point.longitude,
            realLocation.point.latitude,
            realLocation.accuracy,
            Instant.ofEpochMilli(realLocation.time),
            realLocation.altitude,
            realLocation.altitudeAccuracy,
            realLocation.bearing,
            realLocation.speed
        )
        // Timestamp of the latest entry event
        val entryDate = pendingFenceEvent.fenceEntryEvents.last().eventTime
        // Dwell is measured from the entry event used as entryDate until now. last() needs at
        // least one entry event.
        val dwellTime = Instant.now().toEpochMilli() - entryDate.toEpochMilli()

        val fence = pendingFenceEvent
            .spatialObject as Fence

        // The fence id must be a UUID string.
        val fenceId = UUID.fromString(fence.id)

        // Create a TriggerEvent for the Fence EXIT
        val event = TriggerEvent.FenceExitedEvent(
            fenceId = fenceId,
            fenceName = fence.name,
            distance = distanceToCenter,
            distanceRequired = locationRadius,
            dwellTime = dwellTime,
            locations = listOf(realLocationDetails),
            applicationState = AppState.loadState(context)
        )

        // Add the new event to a list which includes all prior entry events (array size 0+)
        val fenceEvents = pendingFenceEvent.fenceEntryEvents + event

        // Create a notification: all entries for this fence + the exit event
        val notification = buildNotification(
            context, NotificationType.EXIT, pendingFenceEvent.zoneInfo, fenceEvents,
            pendingFenceEvent.triggerChainId
        )

        // The notification is sent and the pending event deleted before notifyFenceCheckout runs.
        sendCheckoutNotification(notification, pendingFenceEvent, context)

        // On the updateRules path the set has no rules, so this call does nothing.
        notifyFenceCheckout(
            notification,
            pendingFenceEvent,
            fenceCheckout,
            fence,
            dwellTime
        )
    }

    private fun buildNotification(
        context: Context,
        notificationType: NotificationType,
        zoneInfo: NotificationZoneInfo,
        events: List<TriggerEvent>,
        triggerChainId: UUID
    ): TriggerEventNotification {

        // Each notification starts with a retry count of 0. installRef and projectId must be UUID
        // strings, and projectId is set only when the engine was created with a context.
        return TriggerEventNotification(
            notificationType = notificationType,
            appInfo = AppInfo.fromContext(context),
            triggerEvents = events,
            installRef = UUID.fromString(serviceManager.installRef),
            projectId = UUID.fromString(projectId),
            deviceInfo = DeviceInfo(),
            triggerChainId = triggerChainId,
            zoneInfo = zoneInfo,
            retryCount = 0
        )
    }

    private suspend fun sendCheckoutNotification(
        triggerNotification: TriggerEventNotification,
        pendingEvent: PendingEvent,
        context: Context
    ) {
        // The whole hand-off runs on IO, because it reads settings and writes to the store.
        withContext(Dispatchers.IO) {
            // Hand the notification over for delivery, then drop the pending entry it closes
            val notificationUrl = DeviceInfoProvider.getInstance(context).getNotificationUrl()
                ?: getMetaData("Notification Url", context)
            // The engine's own DAO is used here, not the one passed to evaluateLocation or
            // onBeaconsLost.
            dispatchNotification(triggerNotification, eventsPersistence, ServiceFactory.createNotificationService(notificationUrl),
                backgroundWorker, ConnectivityLogger(context))
            // Deletion happens after dispatchNotification returns.
            eventsPersistence.deletePendingEvent(pendingEvent)
            // The copies in memory follow, so a later rule update does not recreate the checkout.
            pendingFenceEvents = eventsPersistence.getPendingFenceEvents()
            pendingBeaconEvents = eventsPersistence.getPendingBeaconEvents()
        }
    }

    private fun notifyFenceCheckout(
        triggerNotification: TriggerEventNotification,
        pendingFenceEvent: PendingEvent.PendingFenceEvent,
        fenceCheckout: GeoRuleSet,
        fence: Fence,
        dwellTime: Long
    ) {
        // Listeners and zone exit events are only reached for sets that still have rules.
        if (fenceCheckout.hasRules()) {
            val ruleEngine = RuleEngine.getOrCreate(context)

            val zone = ruleEngine.getZoneInfo(pendingFenceEvent.zoneInfo.id.toString())
            // Whole minutes, rounded down as for beacons.
            val minutesInGeofence = (dwellTime / 60000.0).toInt()
            val notificationActions = arrayListOf<ApplicationNotificationAction>()
            for (rule in fenceCheckout.rules) {
                val action = RuleHelper.getApplicationNotificationAction(rule) ?: continue
                notificationActions.add(action)
            }

            notificationActions.forEach { applicationNotificationAction ->
                serviceManager.applicationNotificationListeners.forEach { applicationNotificationListener: ApplicationNotificationListener ->
                    //Notify listener
                    applicationNotificationListener.onCheckedOutFromFence(
                        FenceInfoMapper.toFenceInfo(fence),
                        zone,
                        minutesInGeofence,
                        applicationNotificationAction.ruleId
                    )
                }

                // A zone exit event is sent once per notification action, so two actions for a
                // known zone send two events. When the zone is null, listeners still get it but no
                // exit event is sent.
                if (zone != null) {
                    zone.setCustomData(triggerNotification.zoneInfo.customData)
                    serviceManager.sendZoneExitEvent(
                        ZoneExitEvent(
                            FenceInfoMapper.toFenceInfo(fence),
                            zone,
                            minutesInGeofence
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns before launching when nothing is being tracked. Pending beacon events alone do not
     * start a rebuild.
     */
    internal fun updateRules(
        rules: Set<Rule>,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ) {
        if (checkOutFences.isEmpty()
            && checkOutBeacons.isEmpty()
            && pendingFenceEvents.isEmpty()
        ) {
            return
        }

        // Under the mutex, so a checkout pass never sees the rules half rebuilt.
        launch(dispatcher) { mutex.withLock {
            // Every existing rule set is emptied, so only rules from the new set are attached
            // below.
            checkOutFences.forEach { it.clearRules() }
            checkOutBeacons.forEach { it.clearRules() }

            // These copies are taken once, so the checkout steps below use the pending events as
            // they were when the rebuild began.
            val fenceEvents = pendingFenceEvents
            val beaconEvents = pendingBeaconEvents

            // Recreate a checkout for every pending fence event that has none
            for (pendingFenceEvent in pendingFenceEvents) {
                // The cast requires every pending fence event to hold a Fence.
                val fence = pendingFenceEvent.spatialObject as Fence
                if (checkOutFences.find { it.id == fence.id } == null) {
                    // The new set has the fence as its first spatial object but no rules or
                    // filters. If no new rule names the fence, it is checked out below.
                    val checkout = GeoRuleSet(fence.id)
                    checkout.addSpatialObject(fence)
                    checkOutFences.add(checkout)
                }
            }

            // A rule is attached to every set whose id matches the fence or beacon id of one of
            // its spatial filters. A rule with several filters can therefore fill several sets.
            for (rule in rules) {
                for (filter in RuleHelper.getSpatialFilters(rule)) {
                    if (filter is FenceFilter) {
                        checkOutFences.filter { it.id == filter.fence.id }
                            .forEach { trigger -> addRuleToCheckout(trigger, rule, filter) }
                    }
                    if (filter is BeaconFilter) {
                        checkOutBeacons.filter { it.id == filter.beacon.id }
                            .forEach { trigger -> addRuleToCheckout(trigger, rule, filter) }
                    }
                }
            }

            // Sets still without rules are closed now. If a pending event for their object is
            // stored, an exit is sent using the last passive location, and the set is removed
            // either way.
            val fenceCheckoutIt = checkOutFences.iterator()
            while (fenceCheckoutIt.hasNext()) {
                val rulesToCheckout = fenceCheckoutIt.next()
                if (!rulesToCheckout.hasRules()) {
                    // Found by matching the event's spatial object against the set's spatial
                    // objects.
                    fenceEvents.find { rulesToCheckout.spatialObjects.contains(it.spatialObject) }
                        ?.let { pendingFenceEvent ->
                            checkOutFenceEvent(rulesToCheckout, pendingFenceEvent)
                        }

                    checkOutFences.remove(rulesToCheckout)
                }
            }

            // Beacon sets without rules follow the same path. Beacon checkouts are never recreated
            // from pending events, though.
            val beaconCheckoutIt = checkOutBeacons.iterator()
            while (beaconCheckoutIt.hasNext()) {
                val rulesToCheckout = beaconCheckoutIt.next()
                if (!rulesToCheckout.hasRules()) {
                    beaconEvents.find { rulesToCheckout.spatialObjects.contains(it.spatialObject) }
                        ?.let { pendingBeaconEvent ->
                            checkOutBeaconEvent(rulesToCheckout, pendingBeaconEvent)
                        }

                    checkOutBeacons.remove(rulesToCheckout)
                }
            }
        } }
    }

    /**
     * Checks out a beacon using the last passive location if the beacon was detected less than a day before it.
     */
    private suspend fun checkOutBeaconEvent(
        beaconCheckout: GeoRuleSet,
        pendingBeaconEvent: PendingEvent.PendingBeaconEvent
    ) {
        // Without a context the pending beacon event is left as it is.
        if (context == null) {
            return
        }

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // Uses the last passive fix with no new location request. With no fix, nothing is sent
            // and the event stays stored.
            val lastPassiveLocation: Location? =
                locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            lastPassiveLocation?.let {

                val locationFix = LocationFix(it)
                val detectedTime = pendingBeaconEvent.beaconDetected.eventTime
                val duration = locationFix.time - detectedTime.toEpochMilli()
                // Sent only when the fix time is less than 24 hours after the detection. Example:
                // a detection at t and a fix at t+23h counts, while a fix at t+25h does not.
                if (duration < 24 * 60 * 60 * 1000) {
                    beaconLostCheckout(beaconCheckout, locationFix, pendingBeaconEvent)
                }

            }
        } catch (e: SecurityException) {
            // No location permission: skip this checkout
        }
    }

    /**
     * Checks out a fence using the last passive location if the last entry happened less than a day before it.
     */
    private suspend fun checkOutFenceEvent(
        fenceCheckout: GeoRuleSet,
        pendingFenceEvent: PendingEvent.PendingFenceEvent
    ) {
        // Without a context the pending fence event is left as it is.
        if (context == null) return

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            val lastPassiveLocation: Location? =
                locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            lastPassiveLocation?.let {

                val locationFix = LocationFix(it)
                // The time is taken from the last entry event, which must exist.
                val entryTime = pendingFenceEvent.fenceEntryEvents.last().eventTime
                val duration = locationFix.time - entryTime.toEpochMilli()
                // The distance and required-distance fields keep their −1.0 defaults, because no
                // distance is measured on this path.
                if (duration < 24 * 60 * 60 * 1000) {
                    fenceExitCheckout(
                        fenceCheckout,
                        locationFix,
                        pendingFenceEvent
                    )
                }

            }
        } catch (e: SecurityException) {
            // No location permission: skip this checkout
        }
    }

    /**
     * Filters, rules and spatial objects are added in call order. The checkout passes use only the
     * first filter and the first spatial object, so the first rule attached to a set decides which
     * ones are checked.
     */
    private fun addRuleToCheckout(
        checkout: GeoRuleSet,
        rule: Rule,
        filter: SpatialObjectProvider
    ) {
        checkout.addFilter(filter)
        checkout.addRule(rule)
        checkout.addSpatialObject(filter.spatialObject)
    }
}
