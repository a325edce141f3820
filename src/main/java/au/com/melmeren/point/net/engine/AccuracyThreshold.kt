package au.com.melmeren.point.net.engine

/**
 * A range of fix accuracies in metres, both ends included.
 */
internal class AccuracyThreshold private constructor(private val min: Long, private val max: Long) {

    /**
     * Inclusive at both ends: of(5, 20) accepts 5 and 20 and rejects 21. With min above max,
     * nothing is accepted.
     */
    fun isWithin(accuracy: Long): Boolean = accuracy in min..max

    companion object {
        fun of(min: Long, max: Long) = AccuracyThreshold(min, max)
    }
}
