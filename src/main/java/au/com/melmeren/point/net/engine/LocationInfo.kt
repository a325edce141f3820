package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.net.engine.lufilter.LocationFix

/**
 * Where the device was when a zone was checked into, as the app receives it.
 *
 * @property accuracy metres, -1 when not known
 * @property speed metres per second, -1 when not known
 * @property time milliseconds since the epoch
 */
data class LocationInfo(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val speed: Float,
    val time: Long
) : Parcelable {

    /**
     * Copies the fix field by field, with no change of units.
     */
    constructor(fix: LocationFix) : this(fix.point.latitude, fix.point.longitude, fix.accuracy, fix.speed, fix.time)

    override fun describeContents(): Int = 0

    /**
     * The write order must match the read order in createFromParcel; a mismatch reads wrong values
     * without any error.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeDouble(latitude)
        out.writeDouble(longitude)
        out.writeFloat(accuracy)
        out.writeFloat(speed)
        out.writeLong(time)
    }

    companion object CREATOR : Parcelable.Creator<LocationInfo> {
        /**
         * The reads follow the constructor's order, which is also the write order.
         */
        override fun createFromParcel(parcel: Parcel): LocationInfo =
            LocationInfo(parcel.readDouble(), parcel.readDouble(), parcel.readFloat(), parcel.readFloat(), parcel.readLong())

        override fun newArray(size: Int): Array<LocationInfo?> = arrayOfNulls(size)
    }
}
