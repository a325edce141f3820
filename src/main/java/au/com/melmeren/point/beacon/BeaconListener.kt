package au.com.melmeren.point.beacon

import android.location.Location
import au.com.melmeren.application.model.indoor.BeaconSensorReading

/**
 * Told of the beacons a scan found and of those it no longer finds, with the device's location.
 */
interface BeaconListener {
    fun onBeaconsDiscovered(hitBeacons: Collection<BeaconSensorReading>, location: Location)

    fun onBeaconsLost(lostBeacons: Collection<BeaconSensorReading>, location: Location)
}
