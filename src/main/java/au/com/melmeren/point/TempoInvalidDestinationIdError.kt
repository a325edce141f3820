package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.point.net.engine.BDError

/**
 * The server does not know the destination Tempo tracks towards; Tempo stops. Non-fatal, code 15 as every Tempo error.
 */
class TempoInvalidDestinationIdError internal constructor() : BDError() {

    override val errorCode = 15
    override val reason = "Invalid destination id"
    override val isFatal = false

    override fun writeToParcel(parcel: Parcel, flags: Int) {}

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TempoInvalidDestinationIdError> {
        override fun createFromParcel(parcel: Parcel) = TempoInvalidDestinationIdError()

        override fun newArray(size: Int): Array<TempoInvalidDestinationIdError?> = arrayOfNulls(size)
    }
}
