package au.com.melmeren.point.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import au.com.melmeren.point.net.engine.DeviceInfoProvider
import au.com.melmeren.point.net.engine.FixAccuracy
import au.com.melmeren.point.net.engine.FixTimeStore
import au.com.melmeren.point.net.engine.PowerLevel
import au.com.melmeren.point.net.engine.SdkSettingsProvider
import au.com.melmeren.point.net.engine.SpeedTracker

/**
 * Receives the fixes [PendingIntentLocationUpdates] asks for and hands each one on: to the speed
 * tracker, the fix-time store, the power level in use and every registered location listener
 * (the rule engine among them).
 */
internal class LocationUpdatesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val location = intent.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED) ?: return
        SpeedTracker.addLocation(location)
        val settingsProvider = SdkSettingsProvider.getInstance(context)
        val accuracy = if (location.accuracy <= settingsProvider.settings.gpsAccuracyThreshold) FixAccuracy.HIGH else FixAccuracy.LOW
        FixTimeStore.getInstance(context).setLastFixTime(accuracy, location.time)
        DeviceInfoProvider.getInstance(context)
            .setPowerLevel(if (location.provider == LocationManager.GPS_PROVIDER) PowerLevel.HIGH else PowerLevel.LOW)
        settingsProvider.locationListeners.forEach { it.onLocationChanged(location) }
    }
}
