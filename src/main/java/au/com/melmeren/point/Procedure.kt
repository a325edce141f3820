package au.com.melmeren.point

/**
 * A callback with no arguments and no result.
 */
fun interface Procedure {
    fun invoke()
}
