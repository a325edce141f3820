/*
 * Room type converter that stores a LocationPermission as text and restores it by constant name.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.point.net.engine.LocationPermission

internal class LocationPermissionConverter {
    @TypeConverter
    fun fromDatabaseValue(value: String): LocationPermission {
        return LocationPermission.valueOf(value)
    }

    @TypeConverter
    fun toDatabaseValue(locationPermission: LocationPermission): String {
        return locationPermission.toString()
    }
}
