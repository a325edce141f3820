package au.com.melmeren.point.data

import androidx.room.TypeConverter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Stores a String map as a JSON object.
 */
internal class MapConverter {
    private val adapter: JsonAdapter<Map<String, String>> = Moshi.Builder().build()
        .adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))

    @TypeConverter
    fun fromJson(value: String): Map<String, String> = adapter.fromJson(value)!!

    @TypeConverter
    fun toJson(map: Map<String, String>): String = adapter.toJson(map)
}
