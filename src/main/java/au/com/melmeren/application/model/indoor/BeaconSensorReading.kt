package au.com.melmeren.application.model.indoor

/**
 * One detection of a beacon; readings are kept in sets, so equality is by content.
 */
data class BeaconSensorReading(val beacon: Beacon)
