package au.com.melmeren.point.net.engine

import android.location.Location

/**
 * Receives the result of a location request.
 */
interface LocationChangeListener {
    /**
     * Called with each new location delivered by a location request.
     */
    fun onLocationChanged(location: Location)
}
