/*
 * Four SDK callbacks, each turning what the SDK reports into an "APP"-prefixed line on standard
 * output. Three are broadcast receivers that MainActivity registers for the SDK's service, Tempo
 * and geo-triggering actions. The fourth, ExampleBeaconListener, is added to the ServiceManager
 * directly and prints only beacon check-ins and check-outs, because fence events are already
 * printed by the geo-triggering receiver. None of them keeps state.
 */
package au.com.melmeren.example

import android.content.Context
import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.BluedotServiceReceiver
import au.com.melmeren.point.net.engine.TempoService
import au.com.melmeren.point.net.engine.GeoTriggeringEventReceiver
import au.com.melmeren.point.net.engine.TempoTrackingReceiver
import au.com.melmeren.point.net.engine.ZoneEntryEvent
import au.com.melmeren.point.net.engine.ZoneExitEvent
import au.com.melmeren.point.net.engine.ZoneInfo

/** Prints the errors the SDK's services report. */
class ExampleServiceReceiver : BluedotServiceReceiver() {
    override fun onBluedotServiceError(error: BDError, context: Context) {
        println("APP service error: $error")
    }
}

/** Prints why Tempo stopped. */
class ExampleTempoReceiver : TempoTrackingReceiver() {
    override fun tempoStoppedWithError(error: BDError, context: Context) {
        // The running state is read when the stop broadcast arrives, so it shows whether Tempo is
        // still marked running after the error.
        println("APP tempo stopped: $error, running=${TempoService.isRunning(context)}")
    }
}

/** Prints the zones of the rule set, and each zone entry and exit. */
class ExampleGeoTriggeringReceiver : GeoTriggeringEventReceiver() {
    override fun onZoneInfoUpdate(zoneInfoList: List<ZoneInfo>, context: Context) {
        // Zones are joined with ", ", and disabled ones are marked. An empty list prints the
        // prefix alone.
        println("APP zone info: " + zoneInfoList.joinToString { it.zoneName + (if (it.isZoneEnabled()) "" else " (disabled)") })
    }

    override fun onZoneEntryEvent(zoneEventInfo: ZoneEntryEvent, context: Context) {
        // Reports whether this entry will later be followed by an exit event for the zone.
        println("APP zone entry: ${zoneEventInfo.zoneInfo.zoneName} (fence ${zoneEventInfo.fenceInfo.name}, " +
            "exit ${if (zoneEventInfo.isExitEnabled) "enabled" else "not enabled"})")
    }

    override fun onZoneExitEvent(zoneEventInfo: ZoneExitEvent, context: Context) {
        println("APP zone exit: ${zoneEventInfo.zoneInfo.zoneName} (fence ${zoneEventInfo.fenceInfo.name}, " +
            "${zoneEventInfo.dwellTime} min)")
    }
}

/** Prints the app's beacon check-ins and check-outs (fence ones reach it as broadcasts). */
class ExampleBeaconListener : au.com.melmeren.point.ApplicationNotificationListener {
    /**
     * Left empty on purpose: fence check-ins reach the app as broadcasts to
     * ExampleGeoTriggeringReceiver instead.
     */
    override fun onCheckIntoFence(fenceInfo: au.com.melmeren.point.net.engine.FenceInfo, zoneInfo: au.com.melmeren.point.net.engine.ZoneInfo,
        location: au.com.melmeren.point.net.engine.LocationInfo, customData: Map<String, String>, isCheckOut: Boolean) {}
    override fun onCheckIntoBeacon(beaconInfo: au.com.melmeren.point.net.engine.BeaconInfo, zoneInfo: au.com.melmeren.point.net.engine.ZoneInfo,
        location: au.com.melmeren.point.net.engine.LocationInfo, proximity: au.com.melmeren.application.model.Proximity,
        customData: Map<String, String>, isCheckOut: Boolean) {
        // A check-out of "on" means the zone will also report a check-out for this beacon.
        println("APP beacon check-in: ${zoneInfo.zoneName} (${beaconInfo.name}, $proximity, check-out ${if (isCheckOut) "on" else "off"})")
    }
    override fun onCheckedOutFromFence(fenceInfo: au.com.melmeren.point.net.engine.FenceInfo, zoneInfo: au.com.melmeren.point.net.engine.ZoneInfo?, dwellTime: Int, ruleId: String) {}
    override fun onCheckedOutFromBeacon(beaconInfo: au.com.melmeren.point.net.engine.BeaconInfo, zoneInfo: au.com.melmeren.point.net.engine.ZoneInfo?, dwellTime: Int, ruleId: String) {
        // zoneInfo may be null, in which case the line prints "null" as the zone name.
        println("APP beacon check-out: ${zoneInfo?.zoneName} (${beaconInfo.name}, $dwellTime min)")
    }
}
