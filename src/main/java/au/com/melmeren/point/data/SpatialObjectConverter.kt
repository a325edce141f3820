package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.model.geo.ISpatialObject

/**
 * Stores a fence or beacon as JSON labelled by its objectType (see PolymorphicAdapters).
 */
internal class SpatialObjectConverter {
    private val adapter = MoshiProvider.moshi.adapter(ISpatialObject::class.java)

    @TypeConverter
    fun fromJson(value: String): ISpatialObject = adapter.fromJson(value)!!

    @TypeConverter
    fun toJson(spatialObject: ISpatialObject): String = adapter.toJson(spatialObject)
}
