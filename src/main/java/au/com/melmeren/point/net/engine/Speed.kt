package au.com.melmeren.point.net.engine

/**
 * A speed in metres per second, with its uncertainty (-1 when not known).
 */
data class Speed(val magnitude: Float = 0f, val accuracy: Float = 0f)
