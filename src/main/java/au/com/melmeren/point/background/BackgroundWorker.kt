package au.com.melmeren.point.background

/**
 * Schedules background work, e.g. resending notifications that were not delivered.
 */
internal interface BackgroundWorker {
    fun schedule()
}
