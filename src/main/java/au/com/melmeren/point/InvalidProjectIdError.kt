package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable

/**
 * The backend does not know the project id given at initialisation (the global config answers
 * 404). Fatal.
 */
class InvalidProjectIdError internal constructor() : BDAuthenticationError("Invalid project id") {

    /**
     * Code 4.
     */
    override val errorCode = 4

    companion object CREATOR : Parcelable.Creator<InvalidProjectIdError> {
        override fun createFromParcel(source: Parcel): InvalidProjectIdError {
            // Reads past one string and discards it. The rebuilt error carries its own fixed
            // reason.
            source.readString()
            return InvalidProjectIdError()
        }

        override fun newArray(size: Int): Array<InvalidProjectIdError?> = arrayOfNulls(size)
    }
}
