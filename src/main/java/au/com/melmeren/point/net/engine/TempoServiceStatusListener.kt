package au.com.melmeren.point.net.engine

/**
 * Listener to get the status result of Tempo start command
 */
fun interface TempoServiceStatusListener {
    /***
     * Called when an attempt to start Tempo is complete. It will return back null if start was successful
     * otherwise [BDError] object will be returned
     */
    fun onTempoResult(error: BDError?)
}
