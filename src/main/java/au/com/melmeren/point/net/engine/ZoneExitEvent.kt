package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable

/**
 * The ZoneExitEvent class represents the event when a user's phone exits a geofenced zone containing
 * the dwell time and information about the zone.
 * @param fenceInfo The information about the trigger
 * @param zoneInfo The information about the zone
 * @param dwellTime Time spent in the zone
 */
public data class ZoneExitEvent(
    public val fenceInfo: FenceInfo,
    public val zoneInfo: ZoneInfo,
    public val dwellTime: Int
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Field order must match createFromParcel: fence, zone, then dwellTime.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        fenceInfo.writeToParcel(out, flags)
        zoneInfo.writeToParcel(out, flags)
        out.writeInt(dwellTime)
    }

    public companion object {

        @JvmField
        public val CREATOR: Parcelable.Creator<ZoneExitEvent> = Creator()

        public class Creator : Parcelable.Creator<ZoneExitEvent> {

            // Reads fence, zone and dwellTime in the order writeToParcel wrote them; reordering
            // either side corrupts the event.
            override fun createFromParcel(parcel: Parcel): ZoneExitEvent {
                val fenceInfo = FenceInfo.CREATOR.createFromParcel(parcel)
                val zoneInfo = ZoneInfo.CREATOR.createFromParcel(parcel)
                val dwellTime = parcel.readInt()
                return ZoneExitEvent(fenceInfo, zoneInfo, dwellTime)
            }

            override fun newArray(size: Int): Array<ZoneExitEvent?> = arrayOfNulls(size)
        }
    }
}
