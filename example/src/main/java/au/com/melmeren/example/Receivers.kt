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
        println("APP tempo stopped: $error, running=${TempoService.isRunning(context)}")
    }
}

/** Prints the zones of the rule set, and each zone entry and exit. */
class ExampleGeoTriggeringReceiver : GeoTriggeringEventReceiver() {
    override fun onZoneInfoUpdate(zoneInfoList: List<ZoneInfo>, context: Context) {
        println("APP zone info: " + zoneInfoList.joinToString { it.zoneName + (if (it.isZoneEnabled()) "" else " (disabled)") })
    }

    override fun onZoneEntryEvent(zoneEventInfo: ZoneEntryEvent, context: Context) {
        println("APP zone entry: ${zoneEventInfo.zoneInfo.zoneName} (fence ${zoneEventInfo.fenceInfo.name}, " +
            "exit ${if (zoneEventInfo.isExitEnabled) "enabled" else "not enabled"})")
    }

    override fun onZoneExitEvent(zoneEventInfo: ZoneExitEvent, context: Context) {
        println("APP zone exit: ${zoneEventInfo.zoneInfo.zoneName} (fence ${zoneEventInfo.fenceInfo.name}, " +
            "${zoneEventInfo.dwellTime} min)")
    }
}
