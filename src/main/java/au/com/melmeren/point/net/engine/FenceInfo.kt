package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.model.geo.Geometry

/**
 * FenceInfo represents all the information corresponding to a particular fence.
 * For more information about the [FenceInfo] see the object properties
 *
 * @property geometry The geographical boundary of the fence represented as a geometry.
 * @property id The ID of the fence.
 * @property name The name of the fence.
 * @property applicationId The ID of the application to which the fence belongs.
 * @property description The description of the fence.
 * */
data class FenceInfo(
    val id: String?,
    val name: String?,
    val applicationId: String?,
    val geometry: Geometry?,
    @Deprecated("Unused")
    val description: String?
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either order corrupts
     * unparcelled objects.
     */
    companion object CREATOR : Parcelable.Creator<FenceInfo> {
        override fun createFromParcel(parcel: Parcel): FenceInfo {
            return FenceInfo(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readParcelable(FenceInfo::class.java.classLoader),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<FenceInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    /**
     * Field order must match createFromParcel: id, name, applicationId, geometry, description.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(applicationId)
        parcel.writeParcelable(geometry, flags)
        parcel.writeString(description)
    }

    /**
     * Field order here differs from the parcel order and is only for display.
     */
    override fun toString(): String {
        return "FenceInfo{" +
                "geometry=$geometry" +
                ", id='$id'" +
                ", name='$name'" +
                ", description='$description'" +
                ", applicationId='$applicationId'" +
                "}"
    }
}
