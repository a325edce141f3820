/*
 * A fatal BDError, code 18, raised when the SDK's data cannot be stored on the device.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable

import au.com.melmeren.point.net.engine.BDError

/**
 * The device has no room left to store the SDK's data. Fatal, code 18.
 */
internal class DiskFullError : BDError() {

    override val errorCode = 18
    override val reason = "Disk full: unable to store data"
    override val isFatal = true

    /**
     * Nothing is written, so createFromParcel rebuilds the error without reading; all of its
     * values are constants.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {}

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DiskFullError> {
        override fun createFromParcel(parcel: Parcel): DiskFullError = DiskFullError()

        override fun newArray(size: Int): Array<DiskFullError?> = arrayOfNulls(size)
    }
}
