/*
 * Public, non-fatal parcelable error with code 13 that holds one message string. writeToParcel and
 * the parcel constructor move only that string, and a null read becomes an empty reason. Equality
 * is by identity, because equals is not overridden.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.point.net.engine.BDError

class BDRemoteConfigError(val message: String) : BDError() {

    override val errorCode = 13
    override val reason = message

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(reason)
    }

    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    override fun describeContents(): Int = 0
    override val isFatal: Boolean = false

    companion object CREATOR : Parcelable.Creator<BDRemoteConfigError> {
        override fun createFromParcel(parcel: Parcel): BDRemoteConfigError {
            return BDRemoteConfigError(parcel)
        }

        override fun newArray(size: Int): Array<BDRemoteConfigError?> {
            return arrayOfNulls(size)
        }
    }

}
