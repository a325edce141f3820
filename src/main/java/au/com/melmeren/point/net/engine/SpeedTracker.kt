/*
 * Keeps the two most recent locations in shared singleton state and derives a speed and an error
 * bound from them.
 */
package au.com.melmeren.point.net.engine

import android.location.Location

object SpeedTracker {

    private var previousLocation: Location? = null
    private var lastLocation: Location? = null

    @JvmStatic
    fun addLocation(location: Location) {
        previousLocation = lastLocation
        lastLocation = location
    }

    @JvmStatic
    fun calculateSpeed(): Speed {
        previousLocation?.let { prevLoc ->
            lastLocation?.let { lastLoc ->
                val timeDiff = lastLoc.time - prevLoc.time
                val distance = prevLoc.distanceTo(lastLoc)
                // Divides metres by milliseconds and scales to metres per second: 30 m in 2000 ms
                // gives 1000 * 30 / 2000 = 15.
                val speed = 1000 * distance / timeDiff
                val bias = if (prevLoc.hasAccuracy() && lastLoc.hasAccuracy()) {
                    2 * (prevLoc.accuracy + lastLoc.accuracy)
                } else {
                    -1F    // -1F == accuracy not available
                }
                return Speed(speed, bias)
            }
        }
        // Both values are NaN until two locations have been added.
        return Speed(Float.NaN, Float.NaN)
    }
}
