package au.com.melmeren.point.net.engine

import au.com.melmeren.application.model.indoor.Beacon

/** Turns a rule's beacon into the BeaconInfo the app receives. */
internal object BeaconInfoMapper {
    /**
     * Copies the fields one to one; each argument's position must match BeaconInfo's constructor.
     */
    fun toBeaconInfo(beacon: Beacon): BeaconInfo =
        BeaconInfo(beacon.id, beacon.name, beacon.macAddress, beacon.location.point, beacon.range, beacon.txPower, beacon.description)
}
