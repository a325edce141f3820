/*
 * Carries one beacon's identifiers, position, range and transmit power, and lets it move between
 * Android components as a Parcelable. writeToParcel and BeaconInfoCreator.createFromParcel must
 * agree on order: three strings, then location, range and txPower each preceded by an int flag,
 * then the description string. A change on one side must be mirrored on the other, or reads shift
 * onto the wrong fields.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.model.geo.Point

/**
 * Holds data about a beacon.
 */

data class BeaconInfo(
    val id: String?,

    val name: String?,

    val macAddress: String?,

    val location: Point?,

    val range: Int?,

    val txPower: Int?,

    @Deprecated("Unused")
    val description: String?

) : Parcelable {

    override fun toString(): String {
        return "BeaconInfo{id='$id', name='$name', macAddress='$macAddress', location=$location" +
                ", range=$range, txPower=$txPower, description='$description'}"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out)
        {
            writeString(this@BeaconInfo.id)
            writeString(this@BeaconInfo.name)
            writeString(this@BeaconInfo.macAddress)
            // Nullable non-string values get a 0/1 flag first, since writeInt and
            // Point.writeToParcel cannot encode null, while writeString handles null itself.
            if (this@BeaconInfo.location == null) {
                writeInt(0)
            } else {
                writeInt(1)
                this@BeaconInfo.location.writeToParcel(out, flags)
            }
            // range = null writes a single 0; range = 50 writes 1 and then 50.
            if (this@BeaconInfo.range == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(this@BeaconInfo.range)
            }
            if (this@BeaconInfo.txPower == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(this@BeaconInfo.txPower)
            }
            writeString(this@BeaconInfo.description)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BeaconInfo> = BeaconInfoCreator()
    }

    class BeaconInfoCreator : Parcelable.Creator<BeaconInfo> {
        override fun createFromParcel(parcel: Parcel): BeaconInfo {
            with(parcel)
            {
                return BeaconInfo(
                    id = readString(),
                    name = readString(),
                    macAddress = readString(),
                    location = if (readInt() == 0) null else Point.CREATOR.createFromParcel(this),
                    range = if (readInt() == 0) null else readInt(),
                    txPower = if (readInt() == 0) null else readInt(),
                    description = readString()
                )
            }
        }

        override fun newArray(size: Int): Array<BeaconInfo?> {
            return arrayOfNulls(size)
        }

    }
}
