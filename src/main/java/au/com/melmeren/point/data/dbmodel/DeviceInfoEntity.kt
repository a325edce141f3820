/*
 * Stores the device details that belong to one notification row and turns them back into a
 * DeviceInfo.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.DeviceInfo

@Entity(tableName = NotificationDatabase.DEVICE_INFO_TABLE_NAME)
internal data class DeviceInfoEntity(
    @ColumnInfo(index = true)
    val correspondingNotificationId: Long,
    val os: String,
    val osVersion: String,
    val deviceType: String) {

    constructor(correspondingNotificationId: Long, deviceInfo: DeviceInfo) :
        this(correspondingNotificationId, deviceInfo.os, deviceInfo.osVersion, deviceInfo.deviceType)

    /**
     * Starts at 0 so that Room generates the key on insert. Because it is declared in the class
     * body, data class equals, hashCode and copy leave it out.
     */
    @PrimaryKey(autoGenerate = true)
    var assignedId: Long = 0

    fun toDeviceInfo() = DeviceInfo(os, osVersion, deviceType)
}
