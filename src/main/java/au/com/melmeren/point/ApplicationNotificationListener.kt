package au.com.melmeren.point

import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.net.engine.BeaconInfo
import au.com.melmeren.point.net.engine.FenceInfo
import au.com.melmeren.point.net.engine.LocationInfo
import au.com.melmeren.point.net.engine.ZoneInfo

/**
 * Told, in the app's process, of each zone check-in and check-out.
 */
interface ApplicationNotificationListener {
    /**
     * @param customData the zone's custom data
     * @param isCheckOut true when the zone will also report a check-out
     */
    fun onCheckIntoFence(fenceInfo: FenceInfo, zoneInfo: ZoneInfo, location: LocationInfo, customData: Map<String, String>, isCheckOut: Boolean)

    /**
     * Same as a fence check-in, with the beacon's proximity added.
     */
    fun onCheckIntoBeacon(beaconInfo: BeaconInfo, zoneInfo: ZoneInfo, location: LocationInfo, proximity: Proximity, customData: Map<String, String>, isCheckOut: Boolean)

    /**
     * @param dwellTime whole minutes spent in the fence
     * @param ruleId the id of the rule's application notification action
     */
    fun onCheckedOutFromFence(fenceInfo: FenceInfo, zoneInfo: ZoneInfo?, dwellTime: Int, ruleId: String)

    /**
     * zoneInfo may be null, so implementations must handle a check-out without a zone.
     */
    fun onCheckedOutFromBeacon(beaconInfo: BeaconInfo, zoneInfo: ZoneInfo?, dwellTime: Int, ruleId: String)
}
