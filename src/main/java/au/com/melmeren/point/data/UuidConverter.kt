package au.com.melmeren.point.data

import androidx.room.TypeConverter
import java.util.UUID

/**
 * Stores UUIDs as TEXT, so lookups by uuid.toString() match.
 */
internal class UuidConverter {
    @TypeConverter
    fun fromText(value: String?): UUID? = value?.let { UUID.fromString(it) }

    @TypeConverter
    fun toText(uuid: UUID?): String? = uuid?.toString()
}
