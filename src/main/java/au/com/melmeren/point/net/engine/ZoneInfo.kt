/*
 * Describes a zone with its id, name, check-out flag, fences, beacons, enabled flag and custom
 * data, and makes it Parcelable. Zones compare equal by id, ignoring case. writeToParcel and
 * ZoneInfoCreator.createFromParcel must stay in step, since the parcel is read back field by field
 * in the order it was written. Any change to one side needs the same change on the other.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable

class ZoneInfo (
    val zoneId: String?,
    val zoneName: String?,
    val isCheckOut: Boolean?,
    fences: HashSet<FenceInfo> = hashSetOf(),
    beacons: HashSet<BeaconInfo> = hashSetOf(),
    private var enabled: Boolean = true,
    customData: Map<String, String>? = null,
    @Deprecated("No longer used")
    val description: String? = null

): Parcelable {

    /**
     * Holds the set passed to the constructor itself, so the caller's set and this zone share
     * changes.
     */
    private val fenceSet: HashSet<FenceInfo> = fences
    private val beaconSet: HashSet<BeaconInfo> = beacons

    var customData: Map<String, String>? = customData
        private set

    /**
     * Skips a beacon whose id matches one already held, whatever its other fields, so each id
     * appears once.
     */
    internal fun addBeacon(beacon: BeaconInfo) {
        if (!beaconSet.any {it.id == beacon.id }) {
            beaconSet.add(beacon)
        }
    }
    /**
     * Returns the backing set itself rather than a copy, so callers see later additions.
     */
    val beacons: Set<BeaconInfo>
        get() = beaconSet


    internal fun addFence(fence: FenceInfo) {
        if (!fenceSet.any {it.id == fence.id }) {
            fenceSet.add(fence)
        }
    }

    val fences: Set<FenceInfo>
        get() = fenceSet

    internal fun disableZone() {
        enabled = false
    }
    internal fun enableZone() {
        enabled = true
    }

    internal fun setCustomData(customData: Map<String, String>) {
        this.customData = customData
    }


    override fun equals(other: Any?): Boolean {
        val otherZone = other as? ZoneInfo
        return zoneId != null && zoneId.equals(otherZone?.zoneId, true)
    }

    /**
     * Hashes the lower-case id, as equals ignores case, so ids differing only in case hash alike.
     */
    override fun hashCode(): Int {
        return zoneId?.lowercase()?.hashCode() ?: 0
    }

    fun isZoneEnabled(): Boolean {
        return enabled
    }


    override fun toString(): String {
        return "ZoneInfo{" +
                "zoneId='" + zoneId + '\'' +
                ", zoneName='" + zoneName + '\'' +
                ", description='" + description + '\'' +
                ", customData='" + customData + '\'' +
                ", fences=" + fences +
                ", enabled=" + enabled +
                ", checkout=" + isCheckOut +
                ", beacons=" + beacons +
                '}'
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(zoneId)
        out.writeString(zoneName)

        // A nullable Boolean becomes a presence flag followed by its value: null writes 0, false
        // writes 1 then 0, and true writes 1 then 1.
        isCheckOut?.let {
            out.writeInt(1)
            out.writeInt(if (isCheckOut) 1 else 0)
        } ?: out.writeInt(0)

        // Each collection is written as its count followed by the items, and the reader uses that
        // count to know how many items to read.
        out.writeInt(fenceSet.size)
        fenceSet.forEach{
            it.writeToParcel(out, flags)
        }

        out.writeInt(beaconSet.size)
        beaconSet.forEach{
            it.writeToParcel(out, flags)
        }

        out.writeInt(if (enabled) 1 else 0)

        // Custom data uses the same flag scheme, followed by the entry count and then alternating
        // keys and values.
        customData?.let {
            out.writeInt(1)
            out.writeInt(it.size)
            it.forEach{
                out.writeString(it.key)
                out.writeString(it.value)
            }
        } ?: out.writeInt(0)

        out.writeString(description)

    }

    companion object {
        /* Parcelable interface implementation */
        @JvmField
        val CREATOR: Parcelable.Creator<ZoneInfo> =  ZoneInfoCreator()
    }

    class ZoneInfoCreator : Parcelable.Creator<ZoneInfo> {
        override fun createFromParcel(parcel: Parcel): ZoneInfo {
            val zoneId  = parcel.readString()
            val zoneName  = parcel.readString()
            // Reads the presence flag first and reads the value only when the flag is non-zero,
            // mirroring the writer.
            val checkout = if (parcel.readInt() == 0) null else parcel.readInt() != 0

            val fenceCount = parcel.readInt()
            val fenceList: HashSet<FenceInfo> = HashSet(fenceCount)
            for (i in 0 until fenceCount) {
                fenceList.add(FenceInfo.CREATOR.createFromParcel(parcel))
            }

            val beaconCount = parcel.readInt()
            val beaconList: HashSet<BeaconInfo> = HashSet(beaconCount)
            for (i in 0 until beaconCount) {
                beaconList.add(BeaconInfo.CREATOR.createFromParcel(parcel))
            }

            val enabled = parcel.readInt() != 0

           val customData = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                // LinkedHashMap keeps the entries in the order they were written.
                val map = LinkedHashMap<String, String>(size)
                for (i in 0 until size){
                    map[parcel.readString()] = parcel.readString()
                }
                map
            } else {
                null
            }

            val description = parcel.readString()

            return ZoneInfo(zoneId, zoneName, checkout, fenceList, beaconList, enabled, customData, description)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<ZoneInfo?> {
            return arrayOfNulls(size)
        }
    }
}
