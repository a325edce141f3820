package au.com.melmeren.point.net.engine

/**
 * Hears, on the main thread, that a reset has cleared the SDK's stored data.
 */
fun interface ResetResultReceiver {
    /**
     * Runs after the clearing has finished, not when it starts.
     */
    fun onResetFinished()
}
