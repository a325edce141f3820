package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.NotificationZoneInfo
import java.util.UUID

/**
 * Zone of a trigger notification or of a pending event, linked by correspondingNotificationId.
 */
@Entity(tableName = NotificationDatabase.ZONE_INFO_TABLE_NAME)
internal data class ZoneInfoRecord(
    @ColumnInfo(index = true)
    val correspondingNotificationId: Long,
    val zoneId: UUID,
    val zoneName: String,
    val customData: Map<String, String>
) {
    @PrimaryKey(autoGenerate = true)
    var rowId: Long = 0

    constructor(notificationId: Long, zoneInfo: NotificationZoneInfo) :
        this(notificationId, zoneInfo.id, zoneInfo.name, zoneInfo.customData)

    fun toZoneInfo() = NotificationZoneInfo(zoneId, zoneName, customData)
}
