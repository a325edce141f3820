package au.com.melmeren.point.net.engine

import android.location.Location
import android.os.Build
import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.TempoAlreadyInProgressError
import au.com.melmeren.point.TempoInvalidDestinationIdError
import au.com.melmeren.point.api.NotificationService
import au.com.melmeren.point.background.AppDispatchers
import au.com.melmeren.point.data.postNotification
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.RealLocationDetails
import au.com.melmeren.point.model.TempoEventNotification
import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.point.model.TriggerEvent.TempoStopEvent
import au.com.melmeren.point.model.TriggerEvent.TempoUpdateEvent
import au.com.melmeren.point.net.engine.TempoState.TempoActiveState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant
import java.util.UUID
import kotlin.coroutines.CoroutineContext

internal class TempoTracker @JvmOverloads constructor(
    private val locationRequester: LocationRequester,
    private val installRef: UUID,
    private val projectId: String,
    private val environmentInfoProvider: EnvironmentInfoProvider,
    private val notificationService: NotificationService,
    private val logger: Logger,
    private val errorReporter: ErrorReporter,
    private val updateIntervalSeconds: Long,
    private val expirySeconds: Long,
    private val dispatchers: AppDispatchers = AppDispatchers()
) : LocationCallback(), CoroutineScope {

    // Locations arriving sooner than this after the last accepted one are ignored
    private val staleLocationThresholdMillis = ((updateIntervalSeconds / 3) * 2) * 1000
    private var lastLocationTime = 0L

    // A supervisor, so one failed launch does not cancel the scope for every later one.
    override val coroutineContext: CoroutineContext = SupervisorJob()
    private var state: TempoState = TempoState.TempoIdleState
    private var trackingJob: Job? = null
    // Location results are handled one at a time, and a stop runs once for each tracking.
    private val locationMutex = Mutex()
    private val stopMutex = Mutex()

    override fun onLocationResult(locations: LocationResult) {
        // The callback returns at once. Processing runs in this tracker's own scope, one result
        // after the other (onLocationChanged). A result without a location is ignored.
        locations.lastLocation?.let { launch { onLocationChanged(it) } }
    }

    fun startTracking(destinationId: String, listener: TempoServiceStatusListener) {
        // Only one destination is tracked at a time. A second start is reported to the listener as
        // an error and leaves the current tracking unchanged.
        if (state is TempoState.TempoActiveState) {
            listener.onTempoResult(TempoAlreadyInProgressError())
            return
        }

        state = TempoState.TempoActiveState(destinationId)
        // Updates are requested at updateIntervalSeconds / 4, faster than the stale threshold.
        // Most fixes in between are therefore dropped by validateLocation.
        locationRequester.startLocationUpdates(this, (updateIntervalSeconds / 4))

        listener.onTempoResult(null)

        // This timer stops tracking after expirySeconds even if no location arrives.
        // onLocationChanged also checks expiry against the fix time, in case a late fix arrives
        // first.
        trackingJob = launch(dispatchers.defaultDispatcher) {
            delay(expirySeconds * 1000)
            stopTracking(TempoStopEvent.StopReason.EXPIRED)
        }

    }

    suspend fun onLocationChanged(location: Location) = withContext(dispatchers.ioDispatcher) { locationMutex.withLock {
        val activeTempo = (state as? TempoState.TempoActiveState) ?: return@withContext

        logger.log("TempoTracker onLocationChanged: $location")

        val locationValidity = validateLocation(
            location = location,
            trackingStartTime = activeTempo.startTime,
            lastLocationTime = lastLocationTime,
            expirySeconds = expirySeconds
        )

        when (locationValidity) {
            LocationValidity.TEMPO_TRACKING_EXPIRED -> stopTracking(TempoStopEvent.StopReason.EXPIRED)
            LocationValidity.VALID_LOCATION -> handleEvent(location.buildUpdateEvent(activeTempo.destinationId), activeTempo)
            else -> { }
        }
    } }

    internal fun validateLocation(
        location: Location,
        trackingStartTime: Long,
        lastLocationTime: Long,
        expirySeconds: Long
    ): LocationValidity =
        when {
            // Checks run in this order. An inaccurate fix is rejected before staleness is checked,
            // so it never advances lastLocationTime.
            location.accuracy > 100 -> LocationValidity.INACCURATE_LOCATION
            // A location counts as stale if it arrives less than (updateIntervalSeconds / 3) * 2
            // seconds after the last accepted one. Because lastLocationTime starts at 0, the first
            // fix always passes this check.
            location.time - lastLocationTime < staleLocationThresholdMillis -> LocationValidity.LOCATION_WITHIN_INTERVAL
            (location.time - trackingStartTime) >= (expirySeconds * 1000) -> LocationValidity.TEMPO_TRACKING_EXPIRED
            else -> LocationValidity.VALID_LOCATION
        }

    private suspend fun Location.buildUpdateEvent(destinationId: String): TempoUpdateEvent {
        val verticalAccuracy: Float = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            verticalAccuracyMeters
        } else {
            0.0f
        }

        val location = RealLocationDetails(
            longitude = longitude,
            latitude = latitude,
            horizontalAccuracy = accuracy,
            locationTime = Instant.ofEpochMilli(time),
            altitude = altitude,
            verticalAccuracy = verticalAccuracy,
            course = bearing,
            speed = speed
        )
        // lastLocationTime is updated only here, once a fix has passed validation, so the
        // threshold is measured from the last sent location.
        lastLocationTime = time
        return TriggerEvent.TempoUpdateEvent(destinationId, listOf(location), environmentInfoProvider.getAppState())
    }

    private suspend fun handleEvent(event: TriggerEvent, activeTempo: TempoActiveState) {
        val notification = TempoEventNotification(
            notificationType = NotificationType.TEMPO,
            appInfo = environmentInfoProvider.getAppInfo(),
            triggerEvents = listOf(event),
            installRef = installRef,
            deviceInfo = environmentInfoProvider.getDeviceInfo(),
            projectId = UUID.fromString(projectId),
            trackingId = activeTempo.trackingId
        )

        val response = postNotification(notification, notificationService, logger)

        // Disable tempo if server returns invalid destination id
        if(!EventTypeMatcher.matches(response, event.eventType))
            return

        stopTracking(TempoStopEvent.StopReason.INVALID_DESTINATION_ID)
    }

    suspend fun stopTracking(stopReason: TempoStopEvent.StopReason) = withContext(dispatchers.ioDispatcher) { stopMutex.withLock {
        // Returning when idle makes repeated stops harmless. Both the expiry timer and an
        // invalid-destination response can call this; the mutex lets the second see the first's
        // idle state.
        val tracking = (state as? TempoState.TempoActiveState) ?: return@withContext

        logger.log("StopTracking: $stopReason")

        withContext(dispatchers.mainDispatcher) {
            when(stopReason) {
                TempoStopEvent.StopReason.INVALID_DESTINATION_ID -> errorReporter.report(TempoInvalidDestinationIdError())
                TempoStopEvent.StopReason.EXPIRED -> errorReporter.report(BDTempoError("Tempo Expired"))
                else -> { }
            }
        }

        val event = TempoStopEvent(tracking.destinationId, stopReason, environmentInfoProvider.getAppState())
        // The stop event is posted before state becomes idle. handleEvent does not stop again
        // for a stop event, whatever the server answers (EventTypeMatcher).
        handleEvent(event, tracking)

        locationRequester.stopLocationUpdates(this@TempoTracker)
        trackingJob?.cancel()
        // Resetting to idle last lets startTracking accept a new destination. It only happens
        // after updates are removed and the timer is cancelled.
        state = TempoState.TempoIdleState
    } }
}
