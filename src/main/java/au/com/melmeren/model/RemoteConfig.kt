/*
 * Groups remote configuration values, each with a default so any field missing from JSON can be
 * filled in. Heartbeat and tempo are nested config objects with their own defaults.
 */
package au.com.melmeren.model

import com.squareup.moshi.JsonClass

/**
 * Moshi generates a JSON adapter for this class that maps each property to a JSON key of the same
 * spelling.
 */
@JsonClass(generateAdapter =  true)
data class RemoteConfig(
    val applicationLoggingEnabled: Boolean = false,
    val beaconActivationCoefficient: Double = 0.5,
    val beaconActivationDistance: Double = 30.0,
    val beaconCooloffCycleSecs: Int = 10,
    val beaconDiscoveyCycleSecs: Int = 20,
    val beaconReevaluationDistance: Double = 25.0,
    val checkoutDistanceAccuracy: Double = 50.0,
    val checkoutTimeAccuracy: Double = 60.0,
    val enableAlarmClock: Boolean = false,
    val filteringEnabled: Boolean = false,
    val heartbeat: HeartBeatConfig = HeartBeatConfig(),
    val tempo: TempoConfig = TempoConfig(),
    val trackingOnGpsAccuracyThreshold: Double = 200.0,
    val triggeringOnGpsAccuracyThreshold: Double = 20.0,
    val triggeringOnWifiAccuracyThreshold: Double = 100.0,
    val useCaseType: VenueType = VenueType.DEFAULT,
    val remoteConfigUpdateInterval: Int = 86400
)
