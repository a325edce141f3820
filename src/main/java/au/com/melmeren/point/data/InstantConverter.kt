/*
 * Room type converter between nullable epoch-millisecond Long columns and threeten Instant values;
 * null maps to null in both directions.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import org.threeten.bp.Instant

internal class InstantConverter {
    @TypeConverter
    fun fromEpochMillis(epochMillis: Long?) = epochMillis?.let { Instant.ofEpochMilli(it) }

    @TypeConverter
    fun toEpochMillis(instant: Instant?) = instant?.toEpochMilli()
}
