package au.com.melmeren.point.net.engine

/** The tag the SDK logs under. */
internal object LogTag {
    /**
     * A fixed tag, so SDK output can be filtered in the platform log.
     */
    fun tag(): String = "PointSdk"
}
