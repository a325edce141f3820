package au.com.melmeren.point.net.engine

/**
 * A listener to notify status of Tempo start/stop
 */
@Deprecated (message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
/**
 * Kept for compatibility only; TempoServiceStatusListener and TempoTrackingReceiver carry start
 * results and stop errors.
 */
interface TempoStatusListener {

    /**
     * Called if Tempo has started successfully
     */
    @Deprecated ("This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    fun tempoStarted()

    /**
     * Called when Tempo has stopped
     */
    @Deprecated ("This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    fun tempoStopped()

    /**
     * Called when Tempo could not start due to a problem
     */
    @Deprecated ("This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    fun tempoStartError(error: BDError)
}
