package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable

/**
 * The ZoneEntryEvent class represents the event when a user's phone enters a geofenced zone containing
 * useful information about the location of the user and zone.
 * @param fenceInfo The information about the trigger
 * @param zoneInfo The information about the zone
 * @param locationInfo The information about the location of the user
 * @param isExitEnabled True if this zone will require an exit event
 */
public data class ZoneEntryEvent(
    public val fenceInfo: FenceInfo,
    public val zoneInfo: ZoneInfo,
    public val locationInfo: LocationInfo,
    public val isExitEnabled: Boolean
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Field order must match createFromParcel exactly: fence, zone, location, then the exit flag.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        fenceInfo.writeToParcel(out, flags)
        zoneInfo.writeToParcel(out, flags)
        locationInfo.writeToParcel(out, flags)
        // The Boolean is written as 1 or 0; reading treats any non-zero value as true.
        out.writeInt(if (isExitEnabled) 1 else 0)
    }

    public companion object {

        @JvmField
        public val CREATOR: Parcelable.Creator<ZoneEntryEvent> = Creator()

        public class Creator : Parcelable.Creator<ZoneEntryEvent> {

            // Reads the nested objects in the same order writeToParcel wrote them; a change to one
            // side must be made to the other.
            override fun createFromParcel(parcel: Parcel): ZoneEntryEvent {
                val fenceInfo = FenceInfo.CREATOR.createFromParcel(parcel)
                val zoneInfo = ZoneInfo.CREATOR.createFromParcel(parcel)
                val locationInfo = LocationInfo.CREATOR.createFromParcel(parcel)
                val isExitEnabled = parcel.readInt() != 0
                return ZoneEntryEvent(fenceInfo, zoneInfo, locationInfo, isExitEnabled)
            }

            override fun newArray(size: Int): Array<ZoneEntryEvent?> = arrayOfNulls(size)
        }
    }
}
