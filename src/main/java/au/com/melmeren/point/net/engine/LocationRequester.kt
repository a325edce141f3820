/*
 * Starts location updates delivered to a callback at a given interval, and stops them for that
 * callback.
 */
package au.com.melmeren.point.net.engine

import com.google.android.gms.location.LocationCallback

internal interface LocationRequester {
    fun startLocationUpdates(callback: LocationCallback, interval: Long)
    fun stopLocationUpdates(callback: LocationCallback)
}
