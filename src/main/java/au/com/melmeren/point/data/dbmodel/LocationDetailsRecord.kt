package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.model.RealLocationDetails
import org.threeten.bp.Instant

/**
 * One location of a trigger event, linked to the event's triggerId.
 */
@Entity(tableName = NotificationDatabase.LOCATION_DETAILS_TABLE_NAME)
internal data class LocationDetailsRecord(
    @ColumnInfo(index = true)
    val correspondingLocationTriggerId: Long,
    val longitude: Double,
    val latitude: Double,
    val horizontalAccuracy: Float,
    val locationTime: Instant,
    val altitude: Double,
    val verticalAccuracy: Float,
    val course: Float,
    val speed: Float
) {
    @PrimaryKey(autoGenerate = true)
    var rowId: Long = 0

    constructor(triggerId: Long, location: LocationDetails) : this(
        triggerId, location.longitude, location.latitude, location.horizontalAccuracy,
        location.locationTime, location.altitude, location.verticalAccuracy, location.course,
        location.speed
    )

    fun toRealLocationDetails() = RealLocationDetails(
        longitude, latitude, horizontalAccuracy, locationTime, altitude, verticalAccuracy, course, speed
    )
}
