package au.com.melmeren.lang

import java.util.Date

/**
 * Orders dates by their milliseconds, the same precision Date.hashCode uses.
 */
object DateComparator {
    /**
     * Compares the two Long values directly, so there is no subtraction to overflow.
     */
    fun compare(first: Date, second: Date): Int = first.time.compareTo(second.time)
}
