package au.com.melmeren.point.net.engine

/**
 *  This listener is an interface used to receive callbacks when starting or stopping GeoTriggering.
 *
 */
interface GeoTriggeringStatusListener {
    /**
     * This method is called with the result of a GeoTriggering request.
     *
     * @param error Any associated [error][BDError] that occurs, or null on success.
     */
    fun onGeoTriggeringResult(error: BDError?)
}
