package au.com.melmeren.point.net.engine

import android.os.Parcelable

/**
 * The base of the SDK's errors: a reason, a numeric code and whether the error is fatal. Each
 * subclass is a Parcelable, so errors travel in broadcasts to the app.
 */
abstract class BDError : Parcelable {
    abstract val reason: String
    abstract val errorCode: Int
    abstract val isFatal: Boolean

    /**
     * Prints the class name, code and reason; isFatal is left out of the text.
     */
    override fun toString(): String = "${javaClass.simpleName}(code=$errorCode, reason=$reason)"
}
