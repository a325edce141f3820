/*
 * Defines the events a notification carries in its triggerEvents list as a sealed hierarchy. Each
 * subclass passes its fixed Type to the superclass, so an event's kind follows from its class
 * alone. Every event holds the application state and two times: eventTime defaults to the moment
 * of construction, and localEventTime is derived from whichever eventTime is in effect. Zone,
 * beacon and Tempo update events also carry location details, while the SDK and geo-trigger
 * lifecycle events carry nothing more.
 */
package au.com.melmeren.point.model

import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.net.engine.AppState
import com.squareup.moshi.JsonClass
import java.util.UUID
import org.threeten.bp.Instant

/**
 * An event sent inside a notification. eventType is not a JSON field of the subclasses: the
 * polymorphic adapter writes it as the label (see PolymorphicAdapters).
 */
sealed class TriggerEvent(@Transient val eventType: Type) {
    /**
     * eventType is set through the superclass rather than a constructor parameter, so the
     * subclasses' data-class equals, hashCode, copy and toString leave it out. It stays correct
     * because each class fixes one value.
     */
    abstract val applicationState: AppState
    abstract val eventTime: Instant
    abstract val localEventTime: String

    /**
     * jsonName is the label string for each kind, and every jsonName is distinct, so a label maps
     * back to exactly one constant.
     */
    enum class Type(val jsonName: String) {
        FENCE_ENTERED("fenceEntered"),
        FENCE_EXITED("fenceExited"),
        BEACON_DETECTED("beaconDetected"),
        BEACON_LOST("beaconLost"),
        TEMPO_UPDATE("tempoUpdate"),
        TEMPO_STOP("tempoStop"),
        SDK_INIT("sdkInit"),
        SDK_RESET("sdkReset"),
        GEO_TRIGGER_START("geoTriggerStart"),
        GEO_TRIGGER_STOP("geoTriggerStop")
    }

    /**
     * Kotlin fills defaults in order, so passing only eventTime, such as a fix's time, makes
     * localEventTime describe that same instant rather than the current clock.
     */
    @JsonClass(generateAdapter = true)
    data class FenceEnteredEvent(
        val fenceId: UUID,
        val fenceName: String,
        val locations: List<RealLocationDetails>,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(Type.FENCE_ENTERED)

    /**
     * Exit adds distance, distanceRequired and dwellTime to what entry carries.
     */
    @JsonClass(generateAdapter = true)
    data class FenceExitedEvent(
        val fenceId: UUID,
        val fenceName: String,
        val distance: Double,
        val distanceRequired: Double,
        val dwellTime: Long,
        val locations: List<RealLocationDetails>,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(Type.FENCE_EXITED)

    /**
     * proximity uses the application model's Proximity, as BeaconLostEvent does.
     */
    data class BeaconDetectedEvent(
        val beaconId: UUID,
        val beaconName: String,
        val proximity: Proximity,
        val locations: List<RealLocationDetails>,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(Type.BEACON_DETECTED)

    /**
     * Same fields as detection, plus dwellTime.
     */
    @JsonClass(generateAdapter = true)
    data class BeaconLostEvent(
        val beaconId: UUID,
        val beaconName: String,
        val proximity: Proximity,
        val dwellTime: Long,
        val locations: List<RealLocationDetails>,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(Type.BEACON_LOST)

    /**
     * destinationId is a String, unlike the UUID ids of fences and beacons.
     */
    data class TempoUpdateEvent(
        val destinationId: String,
        val locations: List<RealLocationDetails>,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(Type.TEMPO_UPDATE)

    /**
     * A stop carries no locations, only the destination and a StopReason.
     */
    data class TempoStopEvent(
        val destinationId: String,
        val stopReason: StopReason,
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(Type.TEMPO_STOP) {
        enum class StopReason { EXPIRED, INVALID_DESTINATION_ID, STOPPED_BY_APP }
    }

    /**
     * The events from here on carry only the fields that every event has.
     */
    @JsonClass(generateAdapter = true)
    data class SdkInitEvent(
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(Type.SDK_INIT)

    @JsonClass(generateAdapter = true)
    data class SdkResetEvent(
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(Type.SDK_RESET)

    /**
     * This kind is the one GeoTriggeringState.start passes to its lifecycle notification.
     */
    @JsonClass(generateAdapter = true)
    data class GeoTriggerStartEvent(
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(Type.GEO_TRIGGER_START)

    /**
     * This kind is the one GeoTriggeringState.stop passes.
     */
    @JsonClass(generateAdapter = true)
    data class GeoTriggerStopEvent(
        override val applicationState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = eventTime.toLocalEventTimeString()
    ) : TriggerEvent(Type.GEO_TRIGGER_STOP)
}
