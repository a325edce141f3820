package au.com.melmeren.application.model.geo

/**
 * Selects which fence collection a fence is checked against.
 */
enum class Accuracy {
    /**
     * A fence is checked against the High collection unless it says otherwise.
     */
    High,
    Low
}
