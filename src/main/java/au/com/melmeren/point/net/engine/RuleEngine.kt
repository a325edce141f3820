/*
 * Turns each location fix and beacon reading into zone check-ins by matching it against the fences
 * and beacons taken from the current rule set. updateRules builds high and low accuracy fence
 * indexes, a beacon geometry index and a map from geometry to rules, and wires criterion providers
 * into the rules' filters. evaluateLocation and evaluateBeaconReadings query those indexes, group
 * the matching rules by zone and pass them to triggerZones, which blocks each fired zone until an
 * expiry time and calls checkInZone to run actions, send the notification and tell listeners.
 * Check-out and lost beacons are delegated to the geo trigger engine, and the zones it returns are
 * blocked the same way. A count-down latch holds evaluation back while updateRules or stop
 * rebuilds or tears down shared state, and location fixes run one at a time on a single-thread
 * dispatcher.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.location.Location
import android.util.Log

import au.com.melmeren.CountableFilterPrefs
import au.com.melmeren.application.model.filter.CriterionKeys
import au.com.melmeren.application.model.filter.impl.BeaconFilter
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Accuracy
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.application.model.indoor.BeaconSensorReading
import au.com.melmeren.model.VenueType
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.model.geo.LineString
import au.com.melmeren.model.geo.Point
import au.com.melmeren.point.getMetaData
import au.com.melmeren.point.api.ServiceFactory
import au.com.melmeren.point.background.BackgroundWorker
import au.com.melmeren.point.background.NetworkListener
import au.com.melmeren.point.background.NetworkStateListener
import au.com.melmeren.point.background.NotificationRetryScheduler
import au.com.melmeren.point.beacon.BeaconListener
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
import au.com.melmeren.point.net.engine.util.GeometryJsonUtil
import au.com.melmeren.point.net.engine.util.GeometryRulesMap
import au.com.melmeren.process.geo.collection.GeometryCollection
import au.com.melmeren.process.geo.collection.GeometryHitListener
import au.com.melmeren.process.geo.metrics.GeoMetrics
import au.com.melmeren.ruleEngine.model.action.ApplicationNotificationAction
import au.com.melmeren.ruleEngine.model.action.BaseAction
import au.com.melmeren.ruleEngine.model.action.ZoneCheckInOutAction
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.CriterionProvider
import au.com.melmeren.ruleEngine.model.filter.SpatialObjectProvider
import au.com.melmeren.ruleEngine.model.filter.impl.AbstractPercentageCrossedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.BearingFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CalendarDateRangeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.PercentageCrossedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.SpeedFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeOfDayRangeFilter
import au.com.melmeren.ruleEngine.model.rule.Rule

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.threeten.bp.Instant

/**
 * Evaluates location updates and beacon readings against the current rule set and triggers zone check-ins.
 */
class RuleEngine private constructor(private val context: Context?): LocationChangeListener, BeaconListener,
    GeometryHitListener, CoroutineScope {

    /**
     * The scope holds only the supervisor job and no dispatcher, so a launch that names none, such
     * as the one in onBeaconsLost, runs on Dispatchers.Default.
     */
    override val coroutineContext: CoroutineContext
        get() = parentJob

    //region Listeners
    override fun onBeaconsDiscovered(hitBeacons: Collection<BeaconSensorReading>, location: Location) {
        // Beacon discoveries are evaluated synchronously on the caller's thread, not on the
        // engine's dispatcher, and can block on the ready latch while rules are being updated.
        LogWriter.log("EE onBeaconsDiscovered(): hB= " + hitBeacons.size, context, true, true)
        // Stored first so that the bearing and speed providers read this location when rule
        // filters are evaluated.
        lastLocationUpdate = LocationFix(location)
        evaluateBeaconReadings(hitBeacons, lastLocationUpdate, Instant.now().toEpochMilli(), true)
    }

    override fun onLocationChanged(location: Location) {
        // Each fix replaces the tracked job. With one thread behind the dispatcher, fixes are
        // evaluated one after another in arrival order.
        job = launch(dispatcher) {
            lastLocationUpdate = LocationFix(location)
            evaluateLocation(lastLocationUpdate, true)
            // Then the check-out of the zones this and earlier fixes checked into.
            if (::eventsPersistence.isInitialized) {
                // Runs after the check-in pass for the same fix, so a venue entry registered by
                // triggerZones for this fix is already known to the geo trigger engine.
                evaluateCheckOut(lastLocationUpdate, true, eventsPersistence)
            }
        }
    }

    override fun onBeaconsLost(lostBeacons: Collection<BeaconSensorReading>, location: Location) {
        // Runs on Dispatchers.Default, outside the single evaluation thread, so lost beacons can
        // be handled at the same time as a location fix.
        launch {
            evaluateLostBeacons(lostBeacons, location, eventsPersistence)
        }
    }
    //endregion

    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher(); // background work
    // A supervisor, so one failed launch does not cancel the scope for every later one.
    private val parentJob: CoroutineContext = SupervisorJob();
    /**
     * The most recently launched location evaluation; stop cancels and joins it, and
     * evaluateLocation returns early once it is cancelled.
     */
    private var job: Job? = null; // background work
    private var networkListener: NetworkListener? = null;
    /**
     * Set by every fix and beacon discovery. The bearing and speed providers read it and throw
     * UninitializedPropertyAccessException if nothing has been recorded yet, while
     * reevaluateLastLocation checks isInitialized first.
     */
    private lateinit var lastLocationUpdate: LocationFix
    /**
     * Time of the fix or reading under evaluation; TimeProvider hands it to the time-based
     * filters, so date and time-of-day rules are judged against that time rather than the wall
     * clock.
     */
    private var lastUpdateMillis: Long = 0L
    /**
     * Set by updateRules only when some zone carries a beacon with a non-empty MAC address.
     */
    var beaconZonesActive = false
        private set
    /**
     * Time of the last fix whose accuracy fell inside the accurate window; evaluateLocation
     * compares it with the stored high fix time before choosing the wifi check.
     */
    private var lastAccurateFixTime: Long = 0
    /**
     * Starts with a count of zero, so await returns at once. updateRules and stop swap in a latch
     * of one and count it down when done, and every evaluation path awaits it so none reads the
     * fence indexes partway through a rebuild. The field is volatile because the swap and the
     * await happen on different threads.
     */
    @Volatile
    private var readyLatch = CountDownLatch(0)
    // Held while updateRules or stop waits for the latch and installs its own, so two of them
    // cannot both pass the wait.
    private val latchLock = Any()

    //region used properties
    private val beaconAccuracyThreshold: Double
        get() = SdkSettingsProvider.getInstance(context).settings.beaconAccuracyThreshold
    /**
     * Settings are read again on each access, so a changed setting takes effect on the next
     * evaluation without rebuilding the rules.
     */
    private val beaconRange: Double
        get() = SdkSettingsProvider.getInstance(context).settings.beaconRange
    private val gpsAccuracyThreshold: Double
        get() = SdkSettingsProvider.getInstance(context).settings.gpsAccuracyThreshold
    private val wifiAccuracyRange: Double
        get() = SdkSettingsProvider.getInstance(context).settings.triggeringOnWifiAccuracyThreshold
    //endregion

    var rules: MutableSet<Rule> = LinkedHashSet<Rule>()
        /**
         * Replaced with a new HashSet on each updateRules call; rules dropped because beacons are
         * off are removed from that copy, not from the caller's set.
         */
        private set
    /**
     * Maps a zone id to the epoch millisecond at which the zone may fire again. It is a concurrent
     * map because IO coroutines add entries while the evaluation thread reads and removes them;
     * entries are mirrored in LocalDataStore and reloaded by updateRules.
     */
    val zoneExpiryTimes: MutableMap<String, Long> = ConcurrentHashMap<String, Long>() // Zone ids with expiry times

    /**
     * Shared by both fence collections and by the distance calculations, so sorting and
     * nearest-fence distances use the same measure as the hit queries.
     */
    private val metrics = GeoMetrics()
    /**
     * The engine listens to both fence collections so that onGeometryHit can report a geometry
     * whose rules are all blocked or failing.
     */
    private var highAccuracyFences = GeometryCollection<Geometry>(metrics).apply { this.addListener(this@RuleEngine)}
    private var lowAccuracyFences = GeometryCollection<Geometry>(metrics).apply { this.addListener(this@RuleEngine)}
    /**
     * Beacon geometries have their own metrics and no hit listener; only getNearbyBeacons queries
     * them.
     */
    private var beaconGeometries = GeometryCollection<Geometry>(GeoMetrics())
    /**
     * Earlier fixes used to draw path segments against high accuracy fences, so a fence crossed
     * between two fixes can still be hit; pruned by age and distance on each evaluation.
     */
    private var recentLocations =  listOf<LocationFix>() // location fixes within the distance threshold recently

    /**
     * Maps each fence geometry and each beacon object to the rules that reference it; updateRules
     * builds a new one each time.
     */
    private var geometryRules: GeometryRulesMap = GeometryRulesMap();
    /**
     * One ZoneInfo per zone, built by updateRules; a zone id with no entry counts as disabled.
     */
    private var zoneInfos = listOf<ZoneInfo>();
    private val geoTriggerEngine : GeoTriggerEngine = GeoTriggerEngine.getInstance(context);
    private val fencesChangeTracker: FencesChangeTracker = FencesChangeTracker.getInstance(context);
    /**
     * Fences hit by the fix under evaluation, nearest first; FenceProvider exposes them to the
     * rules' fence filters.
     */
    private var triggeredFences: MutableSet<Fence> = LinkedHashSet<Fence>();
    /**
     * Readings under evaluation; BeaconReadingProvider exposes them to the beacon filters.
     */
    private var hitBeacons: Set<BeaconSensorReading> = HashSet<BeaconSensorReading>();

    // providers
    private val fenceProvider: FenceProvider = FenceProvider();
    /**
     * Each provider is created once and attached to filters by configureFilter; it returns live
     * engine state at the moment a filter evaluates.
     */
    private val beaconProvider: BeaconReadingProvider = BeaconReadingProvider();
    private val timeProvider: TimeProvider = TimeProvider();
    private val bearingProvider = BearingProvider();
    private val speedProvider: SpeedProvider = SpeedProvider();

    /**
     * Initialised in init only when a context is given.
     */
    private lateinit var eventsPersistence:  NotificationDao
    private lateinit var retryManager: BackgroundWorker;

    /**
     * Without a context the engine registers no listeners and opens no database, so it evaluates
     * only what callers hand to it directly.
     */
    init {
        if (context != null) {
            if (SdkSettingsProvider.getInstance(context).isBeaconEnabled) {
                SdkSettingsProvider.getInstance(context).addBeaconListener(this)
            }
            SdkSettingsProvider.getInstance(context).addLocationListener(this)
            eventsPersistence = RainbowNotificationsDb.getDatabase(context).eventRepository()
            retryManager = NotificationRetryScheduler(context)
            networkListener = NetworkStateListener(context)
            networkListener?.startListening()
        }
    }

    companion object {
        @Volatile
        private var instance: RuleEngine? = null;

        /**
         * Double-checked locking on the volatile instance: the unlocked read covers the common
         * case, and the second read inside the lock stops two threads from each building an
         * engine. The context of the first call is kept; later contexts are ignored until stop
         * clears the instance.
         */
        @JvmStatic
        fun getOrCreate(context: Context?): RuleEngine {
            return instance ?: synchronized(this) {
                instance ?: RuleEngine(context).also { instance = it }
            }
        }
    }

    /**
     * Takes the latch lock so stop waits for any running rule update, then closes the latch while
     * listeners are removed. The latch opens again as soon as the cleanup coroutine is launched,
     * not when it finishes; onComplete is the signal that cleanup is done and a new engine can be
     * created.
     */
    @JvmOverloads
    fun stop(onComplete: () -> Unit, dispatcher : CoroutineDispatcher = Dispatchers.Default) {
        synchronized(latchLock) {
            readyLatch.await()
            readyLatch = CountDownLatch(1)
        }
        try {
            // This engine hears no more fixes or beacon readings; the next engine registers itself.
            context?.let {
                SdkSettingsProvider.getInstance(it).removeLocationListener(this)
                SdkSettingsProvider.getInstance(it).removeBeaconListener(this)
            }
            // clear the fence cache
            context?.let { FenceCacheManager.getInstance(it).clearRules() }
            // Cleanup runs on the given dispatcher rather than the engine's own, because the
            // engine's dispatcher is closed inside it once the last fix job has been joined.
            launch(dispatcher)  {
                job?.cancelAndJoin()
                // The evaluation thread of this engine is released; the next engine has its own.
                this@RuleEngine.dispatcher.close()
                if (context != null) {
                    CountableFilterPrefs(context).deleteAllPrefFiles()
                }
                networkListener?.stopListening()
                geoTriggerEngine.stop()
                fencesChangeTracker.clearInstance()
                highAccuracyFences.clear()
                lowAccuracyFences.clear()
                beaconGeometries.clear()
                // Clearing the singleton lets the next getOrCreate build a new engine.
                instance = null;
                onComplete()

            }
        }finally {
            readyLatch.countDown()
        }
    }

    /**
     * @param locationUpdate the user location details
     * @return returns the distance to the nearest fence
     */
    fun distanceToNearestFence(locationUpdate: LocationFix): Double {
        // Waits for any rule update, records the fix time for time filters and returns -1.0 when
        // there are no high accuracy fences. Otherwise the fix becomes a circle with its accuracy
        // as the radius, so the distance is measured from that circle, not its centre; low
        // accuracy fences are not considered.
        readyLatch.await()
        lastUpdateMillis = locationUpdate.time
        if (highAccuracyFences.size == 0) {
            return -1.0
        }

        val point = locationUpdate.point
        val circle = Circle(point, locationUpdate.accuracy.toDouble())
        val nearest = highAccuracyFences.nearest(circle)
        return metrics.distance(circle, nearest)
    }

    /** Private methods -- Notification pipeline */

    private fun updateTriggeredFences(hitGeometries: Collection<Geometry>) {
        // A new set on every call, so fences from an earlier fix never linger. A fence is added
        // only when its geometry is the very object that was hit (reference equality); since the
        // input is sorted by distance, the set is nearest first.
        triggeredFences = LinkedHashSet<Fence>()
        for (geometry in hitGeometries) { // ordered in order of distance to the user
            val geometryRuleList: List<Rule> = geometryRules.getRules(geometry)
            for (rule in geometryRuleList) {
                // Extract the fence filters from the rule logic
                val fenceFilters: Set<SpatialObjectProvider> = RuleHelper.getSpatialFilters(rule)

                // get a list of it's fences in the ruleset
                for (filter in fenceFilters) {
                    if (filter is FenceFilter) {
                        if (filter.fence.geometry === geometry) {
                            triggeredFences.add(filter.fence)
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrigger the last known geo query.
     */
    @Synchronized
    fun reevaluateLastLocation() {
        // Re-runs only the check-in pass on the last fix, after the fences change tracker has
        // compared that fix time with its timestamp; nothing happens until a fix has arrived.
        if (::lastLocationUpdate.isInitialized) {
            job = launch(dispatcher) {
                fencesChangeTracker.evaluateFencesChangeTimestamp(lastLocationUpdate.time);
                evaluateLocation(lastLocationUpdate, true);
            }
        }
    }

    /**
     * Strips beacon filters from a rule's filter tree in place. Composite filters are searched
     * recursively, nested percentage crossed filters included; inside a percentage crossed filter
     * only direct beacon children are removed. A rule whose top filter is itself a beacon filter
     * is dropped by updateRules instead.
     */
    private fun removeBeaconFilters(filter: Filter) {
        if (filter is CompositeFilter) {
            val iterator = filter.filters.iterator() as MutableIterator<Filter>;
            while (iterator.hasNext()) {
                val subFilter = iterator.next()
                if (subFilter is BeaconFilter) {
                    iterator.remove()
                } else if (subFilter is CompositeFilter || subFilter is PercentageCrossedFilter) {
                    removeBeaconFilters(subFilter)
                }
            }
        } else if (filter is PercentageCrossedFilter) {
            val iterator = filter.filters.iterator() as MutableIterator<Filter>;
            while (iterator.hasNext()) {
                val subFilter = iterator.next()
                if (subFilter is BeaconFilter) {
                    iterator.remove()
                }
            }
        }
    }

    /** Rule engine methods -- Notifications */
    suspend fun evaluateLostBeacons(lostBeacons : Collection<BeaconSensorReading>, location: Location, notificationDao: NotificationDao) : ArrayList<Rule> {
        // The geo trigger engine decides which zones were left because of the lost beacons; each
        // returned rule's zone is then blocked for that rule's duration so it does not fire again
        // at once.
        val triggeredRules = geoTriggerEngine.onBeaconsLost(lostBeacons, location, notificationDao)
        val triggerTime = Instant.now().toEpochMilli()

        for (rule in triggeredRules) {
            val duration : Int = RuleHelper.getDurationSeconds(rule)
            // Duration is in seconds; for example 300 seconds gives an expiry 300000 ms after
            // triggerTime. The product is a Long, so long durations do not overflow.
            val expiredAt = triggerTime + 1000L * duration
            // addZone writes to LocalDataStore, which is why it runs in the IO context.
            withContext(Dispatchers.IO) {
                addZone(RuleHelper.getZoneId(rule), expiredAt)
            }
        }
        // The change timestamp is reset even when no rule was returned.
        fencesChangeTracker.resetFencesChangeTimestamp()
        return triggeredRules
    }

    /**
     * A copy, so later changes to the caller's collection do not alter what BeaconReadingProvider
     * returns.
     */
    private fun setHitBeacons(newReadings: Collection<BeaconSensorReading>) {
        hitBeacons = HashSet(newReadings);
    }

    /**
     * Waits for rule updates, drops expired zone blocks and stores the readings before grouping,
     * because grouping evaluates each rule's filter and beacon filters read the readings through
     * BeaconReadingProvider. Returns every rule that fired.
     */
    fun evaluateBeaconReadings(hitBeaconReadings : Collection<BeaconSensorReading>, location: LocationFix, time: Long, triggerGeoAction: Boolean): ArrayList<Rule> {
        readyLatch.await()
        lastUpdateMillis = time
        removeExpiredZones(time);
        setHitBeacons(hitBeaconReadings);
        val applicableRuleSets = groupBeaconRulesByZone(hitBeaconReadings);
        return triggerZones(applicableRuleSets, time, location, triggerGeoAction);
    }

    /**
     * The geo trigger engine evaluates the fix against zones already entered, and each zone it
     * returns is blocked for its rule's duration. With nothing returned, it exits before touching
     * the fences change tracker.
     */
    suspend fun evaluateCheckOut(userLocation: LocationFix, triggerGeoAction: Boolean, notificationDao: NotificationDao): ArrayList<Rule> {
        val triggeredRules = geoTriggerEngine.evaluateLocation(userLocation, triggerGeoAction, notificationDao)
        if(triggeredRules.isEmpty()) {
            return triggeredRules;
        }
        val triggerTime = Instant.now().toEpochMilli();

        for (rule in triggeredRules) {
            val duration : Int = RuleHelper.getDurationSeconds(rule)
            val expiredAt = triggerTime + 1000L * duration
            withContext(Dispatchers.IO) {
                addZone(RuleHelper.getZoneId(rule), expiredAt)
            }
        }
        fencesChangeTracker.resetFencesChangeTimestamp()
        return triggeredRules
    }

    /**
     * Returns no rules when the current background job has been cancelled.
     */
    fun evaluateLocation(location: LocationFix, triggerGeoAction: Boolean): ArrayList<Rule> {
        // The logger is null without a context; it is handed to the fence queries below.
        val logger: ConnectivityLogger? = if (context != null) ConnectivityLogger(context) else null
        readyLatch.await()
        // Returns an empty list once the tracked job is cancelled, as stop does.
        if (job?.isCancelled == true) return arrayListOf()
        lastUpdateMillis = location.time
        // Expired blocks go first, so a zone whose block ends at this fix time can fire again on
        // this same fix.
        removeExpiredZones(location.time);
        var hitGeometries: MutableCollection<Geometry> = HashSet<Geometry>()
        val fenceTriggerCode: Int
        val automotive: Boolean = (SdkSettingsProvider.getInstance(context).settings.venueType == VenueType.AUTOMOTIVE)
        // Figure out what action we need to take. This could be in the notifications valid range or we could be meant to check WiFi fences
        // The wifi window spans accuracies from 0 up to the configured wifi range.
        val wifiAccuracyWindow = AccuracyThreshold.of(0, wifiAccuracyRange.toLong());
        // In automotive venues the accurate window runs from 0 to the GPS threshold plus 10, so a
        // threshold of 20 gives 0 to 30; elsewhere it is the wifi window itself.
        val accurateFixWindow : AccuracyThreshold =
            if (automotive) { AccuracyThreshold.of(0, (gpsAccuracyThreshold + 10).toLong()) }
            else { wifiAccuracyWindow; };
        if (accurateFixWindow.isWithin(location.accuracy.toLong())) {
            lastAccurateFixTime = location.time;
        }
        // filter out locations that are older than 20 seconds
        recentLocations = recentLocations.filter {
            // A fix exactly 20000 ms older than the current one is kept and one 20001 ms older is
            // dropped; in automotive venues distance is not checked.
            !((location.time - it.time) > 20000.0) &&
                    (automotive || (it.distanceTo(location) <= 100.0)) // filter out locations > 100 m away.
        }
        // fenceTriggerCode is a bit set: 1 runs the high accuracy point and path check, 2 runs a
        // high accuracy point check for wifi-grade fixes, and the low accuracy check below runs
        // whatever the code. Example: automotive, GPS threshold 20, wifi range 100, accuracy 50, a
        // stored high fix 30 s ago and no later accurate fix; 50 lies outside 0 to 30, 30000
        // exceeds 20000 and 50 lies inside 0 to 100, so the code is 2 or 4, which is 6.
        if ( accurateFixWindow.isWithin(location.accuracy.toLong()) ) {
            fenceTriggerCode = 1 or 4;
        } else {
            // Without a context there is no stored high fix time, so the value is 0 and the wifi
            // branch is never taken.
            val lastHighFixTime: Long = if (context != null) FixTimeStore.getInstance(context).getLastFixTime(FixAccuracy.HIGH) else 0L;
            if ((lastHighFixTime > 0) && ((location.time - Math.max(lastHighFixTime, lastAccurateFixTime)) > 20000.0 || !automotive)
                && wifiAccuracyWindow.isWithin(location.accuracy.toLong())) {
                fenceTriggerCode = 2 or 4;
            } else {
                fenceTriggerCode = 4;
            }
        }
        val locationPoint: Point = location.point;

        /** RPA stuff **/
        if (((fenceTriggerCode and 1) > 0)) {
            // With no recent fixes, only the current point is tested against the high accuracy
            // fences.
            if (recentLocations.isEmpty()) {
                LogWriter.log("Checking high with point: " + locationPoint, context, true, true);
                hitGeometries = highAccuracyFences.query(locationPoint, logger)
            } else {
                // Otherwise a circle around the current point, as wide as the farthest recent fix,
                // narrows the high accuracy fences to those a path segment could reach; recent
                // fixes 3 m and 4 m away give a 4 m radius.
                val nearbyHighAccuracyFences = GeometryCollection<Geometry>(metrics);
                val distances: List<Double> = recentLocations.map { recentFix -> recentFix.distanceTo(location) };
                val max: Double = distances.maxOrNull() ?: 0.0;
                val searchCircle : Circle = Circle(locationPoint, max);
                highAccuracyFences.query(searchCircle, logger)?.let {
                    nearbyHighAccuracyFences.addAll(it)
                }
                LogWriter.log("Fences to check for RPA: " + nearbyHighAccuracyFences.size, context, true, true);

                if (nearbyHighAccuracyFences.size > 0) {
                    // One segment from each recent fix to the current point; a fence crossed by
                    // any segment counts as hit even when no fix fell inside it.
                    val pathSegments = ArrayList<LineString>();
                    for (recentFix in recentLocations) {
                        LogWriter.log("Checking high with line: " + recentFix.point + " -> " + locationPoint, context, true, true);
                        pathSegments.add(LineString(arrayListOf<Point> (recentFix.point, locationPoint)));
                    }
                    val rpaFences = ArrayList<Geometry>();
                    for (geometry in pathSegments) {
                        val rpaGeometries =  nearbyHighAccuracyFences.query(geometry, logger);
                        rpaFences.addAll(rpaGeometries);
                    }
                    // de-duplicate against the geometries already hit
                    val deDuplicated = ArrayList<Geometry>();
                    for (geometry in rpaFences) {
                        if (!hitGeometries.contains(geometry))
                            deDuplicated.add(geometry);
                    }
                    hitGeometries.addAll(deDuplicated);
                }
            }

            // housekeeping for RPA
            // keep only fixes that are closer than 5 metres to the current one but not at the same spot.
            recentLocations = recentLocations.filter {
                (it.distanceTo(location) < 5) &&
                        (it.distanceTo(location) > 0);
            }
            // drop fixes that match the current location, then add the current one.
            val fixesWeHaventSeenYet = recentLocations.filter { it.isSameLocation(location).not() }
            // The current fix is always appended, so the next high check has at least this point
            // to start a segment from; of the older fixes, only those within 5 m of this one carry
            // over.
            recentLocations = fixesWeHaventSeenYet + location;
        }
        /** end of RPA stuff **/

        if (((fenceTriggerCode and 2) > 0)) {
            LogWriter.log("checking wifi", context,true, true) ;
            // A wifi check replaces rather than adds to the high hits; the codes set above never
            // combine bits 1 and 2.
            hitGeometries = highAccuracyFences.query(locationPoint, logger)
        }
        LogWriter.log("checking low", context, true, true);
        // Low accuracy fences are tested against a circle whose radius is the fix accuracy, so a
        // fix with poor accuracy can still hit them.
        val accuracyCircle: Circle = Circle(locationPoint, location.accuracy.toDouble());
        val hitGeometriesLow: Collection<Geometry>? = lowAccuracyFences.query(accuracyCircle);
        LogWriter.log("EE evaluateRuleSet(): fTC="+ fenceTriggerCode +" hitGeometriesHigh=" + hitGeometries.size + " hitGeometriesLow=" + hitGeometriesLow?.size, context, true, true);
        // The query may return null, in which case only the high hits remain.
        hitGeometriesLow?.let {
            hitGeometries.addAll(it)
        }
        // Sorting comes first, and the triggered fence set must be filled before grouping, because
        // grouping evaluates each rule's filter and fence filters read that set through
        // FenceProvider.
        val hitGeometriesOrdered = sortGeometriesByDistance(location, hitGeometries);
        updateTriggeredFences(hitGeometriesOrdered);
        val applicableRuleSets: ArrayList<GeoRuleSet> = groupRulesByZone(hitGeometriesOrdered, true);
        return triggerZones(applicableRuleSets, location.time, location, triggerGeoAction);
    }

    /**
     * Also waits on the latch and records the fix time. Returns -1.0 when there are no high
     * accuracy fences; otherwise it gives the distance from the fix point itself, not an accuracy
     * circle, to the geometry.
     */
    private fun distanceTo(userLocation: LocationFix, geometry: Geometry): Double {
        readyLatch.await()
        lastUpdateMillis = userLocation.time;
        if (highAccuracyFences.size == 0) {
            return -1.0
        }
        return metrics.distance(userLocation.point, geometry)
    }

    /**
     * Returns the geometries nearest first. Empty and single inputs skip the distance work.
     * Example: A at 12.0 and B at 3.0 give B then A; equal distances keep the HashMap's order,
     * because sortedBy is stable.
     */
    fun sortGeometriesByDistance(location: LocationFix, hitGeometries: Collection<Geometry>): LinkedHashSet<Geometry> {
        if (hitGeometries.isEmpty()) return LinkedHashSet()
        if (hitGeometries.size == 1) return LinkedHashSet(hitGeometries)
        val geometryDistances: MutableMap<Geometry, Double> = HashMap()
        for (geometry in hitGeometries) {
            val distance = distanceTo(location, geometry)
            geometryDistances[geometry] = distance
            LogWriter.log(" geometry: $geometry", context, true, true)
            LogWriter.log(" distance: $distance", context, true, true)
        }
        val sorted = geometryDistances.toList().sortedBy { it.second }.toMap()
        return LinkedHashSet(sorted.keys)
    }

    /**
     * A zone is blocked while it has an expiry entry, or when its ZoneInfo is missing or disabled.
     */
    private fun isZoneBlocked(zoneId: String): Boolean {
        readyLatch.await()
        return zoneExpiryTimes.containsKey(zoneId) || !isZoneEnabled(zoneId)
    }

    /**
     * Synchronized on the engine so that check-ins from the fix thread and from beacon callers do
     * not interleave. For each unblocked zone, every rule in its set is reported as fired and
     * their actions merge into one set. Any throwable is reported and ends the loop, and the rules
     * gathered so far are still returned.
     */
    @Synchronized
    private fun triggerZones(applicableRuleSets: Collection<GeoRuleSet>, time: Long, userLocation: LocationFix, triggerGeoAction: Boolean): ArrayList<Rule> {
        val triggeredRules = ArrayList<Rule>()
        try {
            for (ruleSet in applicableRuleSets) {
                // Grouping keyed every rule in a set by the same zone id, so the first rule stands
                // for the zone.
                val firstRule: Rule = ruleSet.rules.iterator().next()
                // Check blocked zone
                val triggerCheck = !isZoneBlocked(RuleHelper.getZoneId(firstRule))
                if ((triggerCheck)) {
                    val triggeredActions = HashSet<BaseAction>()
                    for (rule in ruleSet.rules) {
                        LogWriter.log("rule triggered " + rule.name, context, true, true)
                        triggeredRules.add(rule)
                        triggeredActions.addAll(rule.actions)
                    }

                    // Initiate triggered actions
                    if (triggeredActions.size > 0) {
                        // The last filter's spatial object decides venue handling: when
                        // RuleHelper.isMrtZone holds, a non-line fence or a beacon is handed to
                        // the geo trigger engine for check-out and the entry also stores a pending
                        // event; line fences and other zones do neither.
                        val lastFilter = ruleSet.filters.last()
                        val spatialObject = lastFilter.spatialObject ;
                        val isMrtZone = RuleHelper.isMrtZone(firstRule)
                        val isVenueEntry: Boolean
                        if(isMrtZone) {
                            if (spatialObject is Fence && spatialObject.geometry !is LineString) {
                                geoTriggerEngine.addCheckoutFence(ruleSet)
                                isVenueEntry = true
                            }
                            else if(spatialObject is Beacon) {
                                geoTriggerEngine.addCheckoutBeacon(ruleSet)
                                isVenueEntry = true
                            }
                            else {
                                isVenueEntry = false
                            }
                        } else {
                            isVenueEntry = false
                        }

                        // With triggerGeoAction false the zone is still registered and blocked;
                        // only the check-in is skipped.
                        if (triggerGeoAction) {
                            checkInZone(firstRule, triggeredActions, spatialObject,lastFilter , isVenueEntry, userLocation)
                        }

                        // Block the zone until it expires and reset the change timestamp.
                        val expires = time + (if (isMrtZone) 24 * 3600 * 1000L else 1000L * RuleHelper.getDurationSeconds(firstRule))
                        val zoneId = RuleHelper.getZoneId(firstRule)
                        // For an isMrtZone zone the block lasts 24 h, 86400000 ms; otherwise it
                        // lasts the rule's duration, so 60 s at time 1000000 gives 1060000.
                        addZone(zoneId, expires)
                        fencesChangeTracker.resetFencesChangeTimestamp()
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.report(context, e)
        }
        return triggeredRules
    }

    /**
     * Persists first, then updates the map; a DataStoreException is only logged, and the zone is
     * still blocked in memory. An existing expiry for the zone is overwritten, not extended.
     */
    private fun addZone(zoneId: String, expires: Long) {
        try {
            context?.let { LocalDataStore.getInstance(it).storeMrtZone(zoneId, expires) }
        } catch (e: DataStoreException) {
            LogWriter.log("Crash addZoneForMRT: " + e.message, context, true, true)
        }
        LogWriter.log("Adding zone " + zoneId + " for MRT. Expires at " + Instant.ofEpochMilli(expires), context, true, true)
        zoneExpiryTimes[zoneId] = expires
    }

    /**
     * Builds check-in metadata from the zone and the matched fence or beacon, starts each action
     * on its own ActionThread, then on IO sends the entry notification and, for venue entries,
     * stores a pending event; with a context it finally tells internal and application listeners.
     * A beacon needs usedFilter to be a BeaconFilter. With no ZoneCheckInOutAction among the
     * actions, first() throws before any action starts and triggerZones catches it.
     */
    private fun checkInZone(firstRule: Rule, triggeredActions: Collection<BaseAction>, spatialObject: ISpatialObject, usedFilter: SpatialObjectProvider, shouldAddPendingEvent: Boolean, userLocation: LocationFix) : Unit {
        val ruleZoneId: String = RuleHelper.getZoneId(firstRule)
        // construct information, in case we want to report check ins.
        val info = getZoneInfo(ruleZoneId)
        val zoneMetaData = ZoneCheckInMetaData()
        zoneMetaData.setZoneInfo(info)
        zoneMetaData.setLocation(userLocation)
        zoneMetaData.setZoneName(firstRule.name);
        if(spatialObject is Fence) {
            zoneMetaData.fence = spatialObject
            zoneMetaData.fenceId = spatialObject.id
            zoneMetaData.applicationId = spatialObject.applicationId
        } else if(spatialObject is Beacon) {
            val filter = usedFilter as BeaconFilter
            zoneMetaData.beacon = spatialObject
            zoneMetaData.proximity = filter.proximity
            zoneMetaData.beaconId = spatialObject.id
        }

        // extract custom data
        val customData: Map<String, String> = (triggeredActions.filterIsInstance<ApplicationNotificationAction>().firstOrNull())?.getCustomData() ?: mapOf();

        // extract checkInOut action.
        val checkInOutAction = triggeredActions.filterIsInstance<ZoneCheckInOutAction>().first();


        // trigger actions
        for (action in triggeredActions) {
            // Actions start before the notification coroutine, so they do not wait on the network.
            ActionThread(context, action).start()
        }

        // send to server, then store the pending event
        if (context != null) {
            launch (Dispatchers.IO) {
                // The install id and the project id must be valid UUID strings or this coroutine
                // throws.
                val installId = UUID.fromString(ServiceManager.getInstance(context).installRef);
                // The project id falls back to the ApiKey metadata and the notification URL to the
                // Notification Url metadata when the device info provider has none; both ids must
                // parse as UUIDs.
                val deviceInfoProvider = DeviceInfoProvider.getInstance(context)
                val projectId = deviceInfoProvider.getProjectId() ?: getMetaData("ApiKey", context)
                val triggerEvent = buildTriggerEvent(checkInOutAction, customData, spatialObject, usedFilter, userLocation, AppInfo.fromContext(context), AppState.loadState(context), installId, UUID.fromString(projectId));
                LogWriter.log("SDK_Zone_Triggered," + triggerEvent.zoneInfo.name + "," + triggerEvent.zoneInfo.id, context, true, true);

                val notificationUrl = deviceInfoProvider.getNotificationUrl() ?: getMetaData("Notification Url", context)
                val notificationService = ServiceFactory.createNotificationService(notificationUrl);
                dispatchNotification(triggerEvent, eventsPersistence, notificationService, retryManager, ConnectivityLogger(context))

                // pending events
                if (shouldAddPendingEvent) {
                    // A fence pending event keeps every fence-entered event of the notification,
                    // while a beacon one keeps only the first, which buildTriggerEvent made a
                    // beacon event.
                    val notificationZoneInfo = NotificationZoneInfo(UUID.fromString(checkInOutAction.zoneId), checkInOutAction.zoneName,  customData);
                    val pendingEvent =
                            if(spatialObject is Fence) {
                                val triggerChainId = triggerEvent.triggerChainId;
                                PendingEvent.PendingFenceEvent(notificationZoneInfo, triggerChainId, spatialObject, triggerEvent.triggerEvents.map { it as TriggerEvent.FenceEnteredEvent })
                            }
                            else {
                                val triggerChainId = triggerEvent.triggerChainId;
                                PendingEvent.PendingBeaconEvent(notificationZoneInfo, triggerChainId, spatialObject, triggerEvent.triggerEvents.first() as TriggerEvent.BeaconDetectedEvent)
                            }

                    // The pending event is stored before the geo trigger engine reloads its
                    // events, so the reload finds it.
                    eventsPersistence.updatePendingEvent(pendingEvent)
                    // Called only after the pending event is stored, so the reload picks it up.
                    reloadPendingEvents(eventsPersistence, context)
                }
            }
        }

        // notify internal listeners of the fence entry.
        if (context == null) return
        // The internal ZoneEntryEvent goes out only for fence check-ins, with the zone's custom
        // data set on its zone info first.
        if(zoneMetaData.fence != null) {
            zoneMetaData.zoneInfo.setCustomData(customData)
            val internalNotification = ZoneEntryEvent(FenceInfoMapper.toFenceInfo(zoneMetaData.fence), zoneMetaData.zoneInfo, LocationInfo(userLocation), shouldAddPendingEvent);
            ServiceManager.getInstance(context).dispatchEvent(internalNotification);
        }

        //check in.
        for (listener in ServiceManager.getInstance(context).applicationNotificationListeners) {
            // For a beacon the listener gets the beacon's own position with -1 accuracy and speed
            // and the current time, not the user's fix.
            if(zoneMetaData.beacon != null) {
                val beaconInfo = BeaconInfoMapper.toBeaconInfo(zoneMetaData.beacon);
                val locationPoint = zoneMetaData.beacon.location.point
                listener.onCheckIntoBeacon(beaconInfo, zoneMetaData.zoneInfo, LocationInfo(locationPoint.latitude,locationPoint.longitude, -1F, -1F, Date().time ) , zoneMetaData.proximity, customData, shouldAddPendingEvent);
            } else {
                val fenceInfo = FenceInfoMapper.toFenceInfo(zoneMetaData.fence);
                listener.onCheckIntoFence(fenceInfo, zoneMetaData.zoneInfo, LocationInfo(userLocation), customData, shouldAddPendingEvent )
            }
        }
    }

    /**
     * Builds a single-event entry notification: a FenceEnteredEvent for a fence, otherwise a
     * BeaconDetectedEvent carrying the beacon filter's proximity. The fix is recorded once, passed
     * longitude first. Each call gets a fresh random trigger chain id and a retry count of 0.
     * Fence, beacon and zone ids must parse as UUIDs, or UUID.fromString throws.
     */
    fun buildTriggerEvent(action:ZoneCheckInOutAction, zoneCustomData: Map<String, String>, spatialObject: ISpatialObject, filter: SpatialObjectProvider, location: LocationFix, appInfo: AppInfo, appState: AppState, installRef: UUID, projectId: UUID, deviceInfo : DeviceInfo = DeviceInfo()): TriggerEventNotification {
        val triggerEvent =
                if (spatialObject is Fence) {
                    TriggerEvent.FenceEnteredEvent(java.util.UUID.fromString(spatialObject.id), spatialObject.name, listOf(RealLocationDetails(location.point.longitude, location.point.latitude, location.accuracy, Instant.ofEpochMilli(location.time), location.altitude, location.altitudeAccuracy, location.bearing, location.speed)), appState)

                } else {
                    val beaconFilter = filter as BeaconFilter
                    val beaconSpatialObject = (spatialObject as Beacon)
                    TriggerEvent.BeaconDetectedEvent(java.util.UUID.fromString(beaconSpatialObject.id), beaconSpatialObject.name, beaconFilter.proximity, listOf(RealLocationDetails(location.point.longitude, location.point.latitude, location.accuracy, Instant.ofEpochMilli(location.time), location.altitude, location.altitudeAccuracy, location.bearing, location.speed)), appState)
                }
        val notificationZoneInfo = NotificationZoneInfo(UUID.fromString(action.zoneId), action.zoneName, zoneCustomData);
        return TriggerEventNotification(notificationType = NotificationType.ENTRY, appInfo = appInfo, triggerEvents = listOf(triggerEvent), installRef = installRef, projectId = projectId, deviceInfo = deviceInfo, triggerChainId = java.util.UUID.randomUUID(), zoneInfo = notificationZoneInfo, retryCount = 0);
    }

    /**
     * Drops every block whose expiry is at or before now, from memory and from LocalDataStore; a
     * zone expiring at 1060000 is freed by a fix at 1060000 but not at 1059999. Removing inside
     * the loop is allowed because ConcurrentHashMap iterators are weakly consistent and do not
     * throw.
     */
    private fun removeExpiredZones(nowTimeMillis: Long) {
        for ((key, value) in zoneExpiryTimes) {
            if (nowTimeMillis >= value) {
                zoneExpiryTimes.remove(key)
                context?.let { LocalDataStore.getInstance(it).removeMrtZone(key) }
            }
        }
    }

    /** Rule engine methods -- Public Vendor Api Methods */
    fun getNearbyBeacons(locationUpdate: LocationFix): HashSet<Beacon> {
        // Searches beacon geometries within the fix accuracy plus the larger of the beacon range
        // and accuracy times the beacon accuracy threshold. Example: accuracy 20, threshold 1.5
        // and range 50 give max(50, 30) = 50 and a 70 m circle. Each hit geometry is matched by
        // equals to the beacons in every rule's beacon filters; the set drops duplicates. Zone
        // blocks are expired as a side effect.
        readyLatch.await()
        val nearbyBeacons = HashSet<Beacon>()
        val logger: ConnectivityLogger? = if (context != null) ConnectivityLogger(context) else null
        val beaconRangeFix = locationUpdate.accuracy * beaconAccuracyThreshold;
        val range = beaconRange;
        val point = locationUpdate.point;
        val radius = if (range > beaconRangeFix) range else beaconRangeFix;
        val queryGeometry = Circle(point, locationUpdate.accuracy + radius);
        removeExpiredZones(locationUpdate.time)
        val nearbyGeometries = beaconGeometries.query(queryGeometry, logger);
        if (nearbyGeometries != null) {
            for (geometry in nearbyGeometries) {
                for (rule in rules) {
                    val fenceFilters = RuleHelper.getSpatialFilters(rule)
                    for (filter in fenceFilters) {
                        if (filter is BeaconFilter) {
                            val beacon: Beacon = filter.beacon;
                            if (beacon.geometry == geometry) {
                                nearbyBeacons.add(beacon)
                            }
                        }
                    }
                }
            }
        }
        return nearbyBeacons
    }

    //region GeometryHitListener
    override fun onGeometryHit(geometry: Geometry): Boolean {
        // Called back by the fence collections for a geometry. The first zone group, built without
        // conditions, is pruned of rules whose zone is blocked, whose conditions fail or whose
        // zone is disabled; the result is true while any rule remains. A geometry with no grouped
        // rules returns true, and only the first group is checked.
        val matchedList = groupRulesByZone(arrayListOf(geometry), false)
        if (matchedList.size > 0) {
            val ruleSet: GeoRuleSet = matchedList.get(0);
            val remainingRules: MutableList<Rule> = ruleSet.rules.toMutableList()
            val iterator: MutableIterator<Rule> = remainingRules.iterator();
            while (iterator.hasNext()) {
                val rule: Rule = iterator.next()
                var blocked = zoneExpiryTimes.containsKey(RuleHelper.getZoneId(rule))
                if(!blocked) {
                    val conditions: Set<Filter> = RuleHelper.getConditions(rule)
                    var conditionPass = true
                    for (condition: Filter in conditions) {
                        if (!condition.evaluate(context)) {
                            conditionPass = false
                            break
                        }
                    }

                    if (!conditionPass) {
                        blocked = true
                    }
                }
                if(!blocked) {
                    blocked = !isZoneEnabled(RuleHelper.getZoneId(rule))
                }
                if(blocked) {
                    iterator.remove()
                }
            }
            return remainingRules.size > 0
        }
        return true;
    }


    /**
     * A zone with no ZoneInfo counts as disabled, so zones absent from zoneInfos never fire.
     */
    private fun isZoneEnabled(zoneId: String): Boolean {
        val zone = getZoneInfo(zoneId);
        // condition on zone being enabled.
        return zone?.isZoneEnabled() ?: false;
    }
    //endregion

    /**
     * Groups the rules attached to the given geometries by zone.
     */
    private fun groupRulesByZone(sortedGeometries: Collection<Geometry>, filterByConditions: Boolean): ArrayList<GeoRuleSet> {
        // Gathers rules per zone id from fence filters whose geometry is the very object that was
        // hit; with filterByConditions each rule's whole filter must pass as well. A set takes the
        // id of the first fence found for its zone, the nearest one when the input is sorted. Sets
        // come back in HashMap order, not distance order.
        val ruleSetsByZone: MutableMap<String, GeoRuleSet> = HashMap()
        for (geometry in sortedGeometries) {
            val geometryRuleList: List<Rule> = geometryRules.getRules(geometry)
            for (rule in geometryRuleList) {
                // Extract the fence filters from the rule logic
                val fenceFilters: Set<SpatialObjectProvider> = RuleHelper.getSpatialFilters(rule)

                // get a list of it's fences in the ruleset
                for (filter in fenceFilters) {
                    if (filter is FenceFilter) {
                        if (filter.fence.geometry === geometry) {
                            if (!filterByConditions || rule.filter.evaluate(context)) {
                                // add valid rule to group
                                val zoneId = RuleHelper.getZoneId(rule)
                                var ruleSet = ruleSetsByZone[zoneId]
                                if (ruleSet == null) {
                                    ruleSet = GeoRuleSet(filter.fence.id)
                                }
                                ruleSet.addFilter(filter)
                                ruleSet.addRule(rule)
                                ruleSet.addSpatialObject(filter.spatialObject)
                                ruleSetsByZone[zoneId] = ruleSet
                            }
                        }
                    }
                }
            }
        }

        // Convert list to return type
        return ArrayList(ruleSetsByZone.values)
    }

    /**
     * Linear search over zoneInfos; null for an unknown id.
     */
    fun getZoneInfo(id: String): ZoneInfo? {
        return zoneInfos.firstOrNull { info -> info.zoneId == id }
    }

    /**
     * The beacon form of groupRulesByZone: a rule joins its zone's set when one of its beacon
     * filters names the reading's beacon by equals and its whole filter passes. Conditions are
     * always applied here.
     */
    private fun groupBeaconRulesByZone(hitBeacons: Collection<BeaconSensorReading>): ArrayList<GeoRuleSet> {
        val ruleSetsByZone: MutableMap<String, GeoRuleSet> = HashMap()
        for (reading in hitBeacons) {
            val geometryRuleList: List<Rule> = geometryRules.getRules(reading.beacon)
            for (rule in geometryRuleList) {
                // Extract the fence filters from the rule logic
                val fenceFilters: Set<SpatialObjectProvider> = RuleHelper.getSpatialFilters(rule)

                // get a list of it's fences in the ruleset
                for (filter in fenceFilters) {
                    if (filter is BeaconFilter) {
                        if (filter.beacon == reading.beacon) {
                            if (rule.filter.evaluate(context)) {
                                // add valid rule to group
                                val zoneId = RuleHelper.getZoneId(rule)
                                var ruleSet = ruleSetsByZone[zoneId]
                                if (ruleSet == null) {
                                    ruleSet = GeoRuleSet(filter.beacon.id)
                                }
                                ruleSet.addFilter(filter)
                                ruleSet.addRule(rule)
                                ruleSet.addSpatialObject(filter.spatialObject)
                                ruleSetsByZone[zoneId] = ruleSet
                            }
                        }
                    }
                }
            }
        }

        // Convert list to return type
        return ArrayList(ruleSetsByZone.values)
    }

    /** Fence provider */
    private inner class FenceProvider : CriterionProvider<Set<Fence>> {
        /**
         * Returns a copy, so a filter never sees the set change under it.
         */
        override fun provide(): Set<Fence> {
            return triggeredFences.toSet()
        }
    }

    /** Time provider */
    private inner class TimeProvider : CriterionProvider<Date> {
        override fun provide(): Date {
            // The time recorded by the last evaluation, not the current time.
            return Date(lastUpdateMillis);
        }
    }

    /** Beacon provider */
    private inner class BeaconReadingProvider : CriterionProvider<Set<BeaconSensorReading>> {
        override fun provide(): Set<BeaconSensorReading> {
            // Returns the set itself; setHitBeacons replaces it rather than changing it.
            return hitBeacons;
        }
    }

    /** bearing provider */
    private inner class BearingProvider : CriterionProvider<Any> {
        override fun provide(): Any {
            // Bearing as a Double returned as Any; throws if no location has been recorded.
            return lastLocationUpdate.getBearing().toDouble();
        }
    }

    /** speed provider */
    private inner class SpeedProvider : CriterionProvider<Double> {
        override fun provide(): Double {
            // Throws UninitializedPropertyAccessException before the first location is recorded.
            return lastLocationUpdate.getSpeed().toDouble();
        }
    }

    /**
     * Walks the filter tree and attaches the matching provider under its criterion key: fences,
     * beacons, time for time-of-day, calendar and percentage crossed filters, bearing and speed.
     * Composite and percentage crossed filters are searched recursively; other filter types get
     * nothing. It must run before any of a rule's filters is evaluated.
     */
    private fun configureFilter(filter: Filter) {
        if (filter is CompositeFilter) {
            for (subFilter in filter.filters) {
                configureFilter(subFilter)
            }
        } else if (filter is FenceFilter) {
            filter.setCriterionProvider(CriterionKeys.Fences.name, fenceProvider)
        } else if (filter is BeaconFilter) {
            filter.setCriterionProvider(CriterionKeys.Beacons.name, beaconProvider)
        } else if (filter is TimeOfDayRangeFilter) {
            filter.setCriterionProvider(CriterionKeys.Time.name, timeProvider)
        } else if (filter is CalendarDateRangeFilter) {
            filter.setCriterionProvider(CriterionKeys.Time.name, timeProvider)
        } else if (filter is BearingFilter) {
            filter.setCriterionProvider(CriterionKeys.Bearing.name, bearingProvider)
        } else if (filter is SpeedFilter) {
            filter.setCriterionProvider(CriterionKeys.Speed.name, speedProvider)
        } else if (filter is AbstractPercentageCrossedFilter) {
            filter.setCriterionProvider(CriterionKeys.Time.name, timeProvider)
            for (subFilter in filter.filters) {
                configureFilter(subFilter)
            }
        }
    }

    /**
     * Replaces the rule set with a copy of [rules] and rebuilds the fence, beacon and zone data.
     * Waits for any operation holding the ready latch to complete first.
     */
    fun updateRules(rules: Set<Rule>) {
        // Waits, under the latch lock, for a running update or stop, then closes the latch so
        // evaluations block until the rebuild ends; finally opens it even if the rebuild throws.
        // Pending events are deleted on IO without waiting. The indexes, rule map, zone infos,
        // disabled zones and stored zone blocks are rebuilt, and the geo trigger engine receives
        // the final rule set last.
        synchronized(latchLock) {
            readyLatch.await()
            readyLatch = CountDownLatch(1)
        }
        try {
            val zoneIds = ArrayList<String>()
            if(::eventsPersistence.isInitialized) {
                launch (Dispatchers.IO) {
                    eventsPersistence.deleteAllPendingEvents()
                }
            }
            this.rules = HashSet(rules)
            beaconZonesActive = false
            geometryRules = GeometryRulesMap()
            highAccuracyFences.clear()
            lowAccuracyFences.clear()
            beaconGeometries.clear()

            // Without a context beacons count as enabled.
            val ruleSetBeaconsEnabled = if (context != null) SdkSettingsProvider.getInstance(context).isBeaconEnabled else true

            for (rule in this.rules.toList()) {

                // if beacons are disabled, a rule whose filter is a beacon filter is removed and the loop goes on
                // with the next rule; otherwise the beacon filters are stripped from the rule.
                val filter = rule.filter
                if(ruleSetBeaconsEnabled.not()) {
                    if(filter is BeaconFilter) {
                        // The loop runs over a copy, so the rule can be removed from the set here.
                        this.rules.remove(rule);
                        continue;
                    }
                    removeBeaconFilters(filter)
                }

                // Configure filters
                configureFilter(rule.filter)

                val fences = RuleHelper.getSpatialFilters(rule)
                registerRuleGeometries(fences, rule);

                // Get the zone id
                val zoneId: String = RuleHelper.getZoneId(rule)
                val zoneName: String? = RuleHelper.getZoneName(rule)
                // Only the first rule of each zone adds its fences and beacons to the indexes;
                // later rules of the same zone are only registered in geometryRules.
                if (!zoneIds.contains(zoneId)) {
                    for (spatialFilter in fences) {
                        if(spatialFilter is FenceFilter) {
                            // Store geometry
                            val fence = spatialFilter.fence
                            val geometry = fence.geometry
                            // Only the High and Low accuracies lead to an index.
                            when (fence.accuracy) {
                                Accuracy.High -> highAccuracyFences.add(geometry)
                                Accuracy.Low -> lowAccuracyFences.add(
                                        geometry
                                )
                            }
                            val json = GeometryJsonUtil.getGeoJson(geometry, zoneId, zoneName)
                            LogWriter.log("SDK_Fence_Info, \"geometry=$json\"", context, false, true)
                        } else if (spatialFilter is BeaconFilter) {
                            if(ruleSetBeaconsEnabled) { // only add beacons if reading them is enabled.
                                beaconGeometries.add(spatialFilter.beacon.geometry)
                            }
                        }
                    }
                    zoneIds.add(zoneId)
                }
            }

            // Zones disabled through setZoneDisabled are reapplied to the new ZoneInfo objects.
            val disabledZoneIds = if (context != null) LocalDataStore.getInstance(context).disabledZoneIds else ArrayList<String>()
            val zoneInfos = ArrayList<ZoneInfo>()

            for (rule in this.rules) {
                val zoneAction =  RuleHelper.getCheckInOutAction(rule);
                val customData: Map<String, String> = (rule.actions.firstOrNull { x -> x is ApplicationNotificationAction} as? ApplicationNotificationAction)?.getCustomData() ?: mapOf();
                val zone: ZoneInfo? = if(zoneAction != null) {
                    ZoneInfo( zoneAction.zoneId, zoneAction.zoneName, zoneAction.checkOut, customData = customData);
                } else null;

                // A zone already in the list, as judged by ZoneInfo equality, is not rebuilt from
                // a later rule.
                if (zone != null && !zoneInfos.contains(zone)) {
                    // Add fences to zone
                    val fences = RuleHelper.getSpatialFilters(rule);
                    for (spatialFilter in fences) {
                        if(spatialFilter is FenceFilter) {
                            val fenceInfo = FenceInfoMapper.toFenceInfo(spatialFilter.fence);
                            zone.addFence(fenceInfo);
                        } else if(spatialFilter is BeaconFilter) {
                            val beacon = spatialFilter.beacon;
                            // Beacons without a MAC address are left out of the zone info and do
                            // not set beaconZonesActive.
                            if(beacon.macAddress.isNotEmpty()) {
                                val beaconInfo = BeaconInfoMapper.toBeaconInfo(beacon);
                                zone.addBeacon(beaconInfo);
                                beaconZonesActive = true;
                            }
                        }
                    }
                    // Disable zone
                    if (disabledZoneIds.contains(zoneAction!!.zoneId)) {
                        zone.disableZone();
                    }
                    zoneInfos.add(zone);
                }
            }
            // Published before ServiceManager receives the same list.
            this.zoneInfos = zoneInfos
            if (context != null) {
                ServiceManager.getInstance(context).setZoneInfos(zoneInfos);

                // restore the stored MRT zones
                val previousZones = LocalDataStore.getInstance(context).getMrtZones()
                // Stored blocks are merged in, so a zone that fired before the rebuild stays
                // blocked until its stored expiry; a stored entry replaces an in-memory one with
                // the same id.
                zoneExpiryTimes.putAll(previousZones)
            }

            // The geo trigger engine gets the set after rules were removed for disabled beacons.
            geoTriggerEngine.updateRules(this.rules);
            LogWriter.log("SDK_Ruleset_End, rules=" + this.rules.size + " fencesHigh=" + highAccuracyFences.size + " fencesLow=" + lowAccuracyFences.size, context, true, true);
        } finally {
            readyLatch.countDown()
        }
    }

    /**
     * Disables or enables the zone matching the zone id provided.
     *
     * @param zoneId the zoneId to block
     * @param disable true to disable the zone, false to enable it
     */
    fun setZoneDisabled(zoneId: String, disable: Boolean) {
        // The in-memory ZoneInfo changes and the fences change tracker is reset only when the zone
        // is known, but the choice is persisted either way, so updateRules applies it once the
        // zone appears. A storage error is logged and the in-memory change stays.
        val zone = zoneInfos.firstOrNull { x -> x.zoneId == zoneId }
        zone?.let {
            if(disable) {
                it.disableZone();
            } else {
                it.enableZone();
            }
            FencesChangeTracker.getInstance(context).resetFencesChangeTimestamp()
        }

        // persist change
        if (context != null) {
            try {
                if (disable) {
                    LocalDataStore.getInstance(context).addDisabledZone(zoneId)
                } else {
                    LocalDataStore.getInstance(context).removeDisabledZone(zoneId)
                }
            }catch (e: DataStoreException) {
                Log.e(LogTag.tag(), "setZoneDisableByApplication(): $e")
            }
        }
    }

    /**
     * Delegates to the geo trigger engine with the given store and context; checkInZone calls it
     * right after storing a pending event.
     */
    fun reloadPendingEvents(eventsPersistence: NotificationDao, context: Context?, dispatcher : CoroutineDispatcher = Dispatchers.IO) {
        geoTriggerEngine.loadPendingEvents(eventsPersistence, context, dispatcher);
    }

    /**
     * Fences are keyed by geometry and beacons by the beacon object, matching the lookups in the
     * two grouping methods.
     */
    private fun registerRuleGeometries(fences: Set<SpatialObjectProvider>, rule: Rule) {
        for (spatialObjectProvider in fences) {
            if(spatialObjectProvider is FenceFilter) {
                val geometry: Geometry = spatialObjectProvider.fence.geometry
                geometryRules.addRule(geometry, rule)
            } else if (spatialObjectProvider is BeaconFilter) {
                geometryRules.addRule(spatialObjectProvider.beacon, rule)
            }
        }
    }
}
