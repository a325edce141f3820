/*
 * Parcelable authentication error with code 3 that is always fatal and whose only state is its
 * reason string. Equality, hashing and parcelling all use that reason alone, so two instances with
 * the same text are equal.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.point.net.engine.BDError

open class BDAuthenticationError
/**
 * Set the error
 *
 * @param error representation of the error
 */
internal constructor(error: String) : BDError() {

    override val reason: String

    override val errorCode = 3

    override val isFatal = true

    init {
        this.reason = error
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other == null)
            return false
        // An exact class match is required, so an instance of a subclass never equals this one,
        // even with the same reason.
        if (javaClass != other.javaClass)
            return false
        val that = other as BDAuthenticationError
        return if (reason != that.reason) false else true
    }

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Reads back the single string that writeToParcel wrote; a null read throws.
    private constructor(parcel: Parcel) : this(parcel.readString()!!)

    companion object CREATOR : Parcelable.Creator<BDAuthenticationError> {
        override fun createFromParcel(source: Parcel): BDAuthenticationError {
            return BDAuthenticationError(source)
        }

        override fun newArray(size: Int): Array<BDAuthenticationError?> {
            return arrayOfNulls(size)
        }
    }
}
