package au.com.melmeren.point.net.engine

import com.squareup.moshi.JsonClass

/**
 * A speed in metres per second and its accuracy (-1 when not available); NaN when unknown.
 */
@JsonClass(generateAdapter = true)
data class Speed(val magnitude: Float = Float.NaN, val accuracy: Float = Float.NaN)
