package au.com.melmeren.point.net.engine

/**
 *  This listener is an interface used to receive callbacks about initialization.
 *
 */
interface InitializationResultListener {
    /**
     * This method is called when initialization has finished.
     * It is used to inform whether request finished successfully or failed
     *
     * @param error Any associated [error][BDError] that occurs, or null on success.
     */
    fun onInitializationFinished(error: BDError?)
}
