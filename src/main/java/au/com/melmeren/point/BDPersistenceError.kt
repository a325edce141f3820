/*
 * Parcelable error with code 17 whose fatality is chosen by the caller and is false by default.
 * Only the reason string goes through a parcel, and the parcel constructor maps a null read to an
 * empty reason.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.point.net.engine.BDError

internal class BDPersistenceError(val message: String, val fatal: Boolean = false) : BDError() {


    override val errorCode = 17
    override val reason = message
    /**
     * Set from the constructor, unlike the fixed flags of the other error classes here.
     */
    override val isFatal = fatal


    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(reason)
    }

    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BDPersistenceError> {
        override fun createFromParcel(parcel: Parcel): BDPersistenceError {
            return BDPersistenceError(parcel)
        }

        override fun newArray(size: Int): Array<BDPersistenceError?> {
            return arrayOfNulls(size)
        }
    }

}
