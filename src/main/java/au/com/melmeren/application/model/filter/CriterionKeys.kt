package au.com.melmeren.application.model.filter

/**
 * Keys under which criterion providers are attached to filters. Callers use both name and
 * toString(), so toString() must not be overridden.
 */
enum class CriterionKeys {
    /**
     * Renaming a constant changes the keys providers are looked up by.
     */
    Fences,
    Beacons,
    Time,
    Bearing,
    Speed
}
