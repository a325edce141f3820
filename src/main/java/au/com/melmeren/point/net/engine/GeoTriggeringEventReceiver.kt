package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Subclasses receive zone events from broadcasts with the ACTION_GEOTRIGGER action.
 */
abstract class GeoTriggeringEventReceiver : BroadcastReceiver() {
    companion object {
        /** Key of the [ZoneEntryEvent] extra sent when a zone entry occurs.
         */
        const val EXTRA_ZONE_ENTRY = "zoneEntry"

        /** Key of the [ZoneExitEvent] extra sent when a zone exit occurs.
         */
        const val EXTRA_ZONE_EXIT = "zoneExit"

        /** Key of the [List][java.util.List] of [ZoneInfo] objects extra.
         */
        const val EXTRA_ZONE_INFO = "zoneInfo"

        /** Action used to register and receive broadcast intents
         * with the following extras:
         *
         * - [EXTRA_ZONE_ENTRY]: Contains [ZoneEntryEvent]
         * - [EXTRA_ZONE_EXIT]: Contains [ZoneExitEvent]
         * - [EXTRA_ZONE_INFO]: Contains [ZoneInfo]
         *
         * e.g.
         *
         * uses `registerReceiver(geoTriggerReceiver, IntentFilter(ACTION_GEOTRIGGER))`
         */
        const val ACTION_GEOTRIGGER = "io.bluedot.point.GEOTRIGGER"
    }

    abstract fun onZoneEntryEvent(zoneEventInfo: ZoneEntryEvent, context: Context)

    abstract fun onZoneExitEvent(zoneEventInfo: ZoneExitEvent, context: Context)

    abstract fun onZoneInfoUpdate(zoneInfoList: List<ZoneInfo>, context: Context)

    /**
     * Only one callback runs per intent: zone info takes priority over entry, and entry over exit.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (ACTION_GEOTRIGGER != intent.action) {
            // not a GeoTrigger intent
            return
        }

        when {
            intent.hasExtra(EXTRA_ZONE_INFO) -> {
                // Sets the loader so the ZoneInfo parcelables in the extras can be unmarshalled.
                intent.setExtrasClassLoader(ZoneInfo::class.java.classLoader)
                val zoneInfoList = intent.getParcelableArrayListExtra<ZoneInfo>(EXTRA_ZONE_INFO)
                    ?: return
                onZoneInfoUpdate(zoneInfoList, context)
            }
            intent.hasExtra(EXTRA_ZONE_ENTRY) -> {
                val zoneEntry = intent.getParcelableExtra<ZoneEntryEvent>(EXTRA_ZONE_ENTRY)
                    ?: return
                onZoneEntryEvent(zoneEntry, context)
            }
            intent.hasExtra(EXTRA_ZONE_EXIT) -> {
                val zoneExit = intent.getParcelableExtra<ZoneExitEvent>(EXTRA_ZONE_EXIT)
                    ?: return
                onZoneExitEvent(zoneExit, context)
            }
        }
    }
}
