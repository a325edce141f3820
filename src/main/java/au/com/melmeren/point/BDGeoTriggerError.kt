/*
 * Non-fatal parcelable error with code 14 that carries one message string. As a data class it
 * takes its equality from that message, and parcelling writes and reads only that string, turning
 * a null read into an empty reason.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.point.net.engine.BDError

internal data class BDGeoTriggerError(private val message: String) : BDError() {

    override val errorCode = 14
    override val reason = message

    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(reason)
    }

    override fun describeContents(): Int = 0
    override val isFatal = false

    companion object CREATOR : Parcelable.Creator<BDGeoTriggerError> {
        override fun createFromParcel(parcel: Parcel): BDGeoTriggerError {
            return BDGeoTriggerError(parcel)
        }

        override fun newArray(size: Int): Array<BDGeoTriggerError?> {
            return arrayOfNulls(size)
        }
    }
}
