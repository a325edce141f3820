package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.point.net.engine.BDError

/**
 * Tempo was started while it is already running; the running Tempo is left as it is. Non-fatal, code 15 as every Tempo error.
 */
class TempoAlreadyInProgressError internal constructor() : BDError() {

    override val errorCode = 15
    override val reason = "Tempo is already in progress"
    override val isFatal = false

    override fun writeToParcel(parcel: Parcel, flags: Int) {}

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TempoAlreadyInProgressError> {
        override fun createFromParcel(parcel: Parcel) = TempoAlreadyInProgressError()

        override fun newArray(size: Int): Array<TempoAlreadyInProgressError?> = arrayOfNulls(size)
    }
}
