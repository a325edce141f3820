package au.com.melmeren.application.model

/**
 * How close a detected beacon is. Stored and serialized by constant name.
 */
enum class Proximity {
    /**
     * Renaming a constant changes the stored and serialized values.
     */
    Immediate,
    Near,
    Far,
    Unknown
}
