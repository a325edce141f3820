package au.com.melmeren.point.net.engine

/**
 * The power of the location updates in use: HIGH while GPS-grade fixes are requested.
 */
internal enum class PowerLevel { HIGH, LOW }
