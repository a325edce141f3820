package au.com.melmeren.point.background

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import au.com.melmeren.point.getPendingIntentFlags

/**
 * Location updates from the platform's GPS provider, delivered through a PendingIntent to
 * [LocationUpdatesReceiver], so they reach the SDK even when the app is not running.
 */
internal class PendingIntentLocationUpdates(private val context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun pendingIntent(): PendingIntent =
        PendingIntent.getBroadcast(context, 0, Intent(context, LocationUpdatesReceiver::class.java), getPendingIntentFlags(true))

    /**
     * @throws SecurityException without the location permission
     */
    @SuppressLint("MissingPermission")
    fun start() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0f, pendingIntent())
    }

    fun stop() {
        locationManager.removeUpdates(pendingIntent())
    }

    companion object {
        private const val INTERVAL_MS = 1000L
    }
}
