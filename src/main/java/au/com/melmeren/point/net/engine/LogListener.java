package au.com.melmeren.point.net.engine;

/**
 * Callback for log lines written with notifyPublic set.
 */
interface LogListener {

    /**
     * Receives a log message
     * @param message The {@link String}  log message
     */
    void onLogMessage(String message);
}
