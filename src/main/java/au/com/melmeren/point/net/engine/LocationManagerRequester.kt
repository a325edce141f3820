package au.com.melmeren.point.net.engine

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.util.concurrent.ConcurrentHashMap

/**
 * Location updates from the platform's GPS provider: each fix reaches the callback as a
 * LocationResult on the main thread. The interval is in seconds. Needs ACCESS_FINE_LOCATION.
 */
internal class LocationManagerRequester(context: Context) : LocationRequester {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = ConcurrentHashMap<LocationCallback, LocationListener>()

    @SuppressLint("MissingPermission")
    override fun startLocationUpdates(callback: LocationCallback, interval: Long) {
        // Each platform fix is wrapped as a one-element LocationResult, so callers need only the
        // Play services callback.
        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        // Kept per callback so that stop removes the same listener that was registered.
        listeners[callback] = listener
        // The interval is given in seconds, so 30 becomes 30000 ms. A minimum distance of 0
        // delivers fixes however little the device moves.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval * 1000, 0f, listener, Looper.getMainLooper())
    }

    override fun stopLocationUpdates(callback: LocationCallback) {
        // A callback that was never started is ignored.
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
