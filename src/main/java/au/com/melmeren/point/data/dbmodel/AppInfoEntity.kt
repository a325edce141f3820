package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.net.engine.AppInfo

/**
 * App info of a trigger or lifecycle notification. There is no foreign key, as the parent can be
 * either table; EventRepository deletes this row with its notification.
 */
@Entity(tableName = NotificationDatabase.APP_INFO_TABLE_NAME)
internal data class AppInfoEntity(
    val correspondingNotificationId: Long,

    val customerApplicationId: String,
    val appBuildVersion: String,

    val customEventMetaData: Map<String, String>,

    val minSdkVersion: String?,
    val compileSdkVersion: String?,
    val targetSdkVersion: String,
    val sdkVersion: String
) {
    // Zero lets Room assign the key on insert; it is outside the constructor so equality ignores
    // it.
    @PrimaryKey(autoGenerate = true) var rowId: Long = 0L
    // Copies every AppInfo field so toAppInfo can rebuild an equal value.
    internal constructor(
        correspondingNotificationId: Long,
        appInfo: AppInfo
    ) : this(
        correspondingNotificationId,
        appInfo.customerApplicationId,
        appInfo.appBuildVersion,
        appInfo.customEventMetaData,
        appInfo.minSdkVersion,
        appInfo.compileSdkVersion,
        appInfo.targetSdkVersion,
        appInfo.sdkVersion
    )

    fun toAppInfo(): AppInfo = AppInfo(
        customerApplicationId,
        appBuildVersion,
        customEventMetaData,
        minSdkVersion,
        compileSdkVersion,
        targetSdkVersion,
        sdkVersion
    )
}
