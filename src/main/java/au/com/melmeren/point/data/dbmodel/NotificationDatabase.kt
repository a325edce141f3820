package au.com.melmeren.point.data.dbmodel

/**
 * Table names of RainbowNotificationsDb. app_state is also named by its migration.
 */
internal object NotificationDatabase {
    const val TRIGGER_NOTIFICATION_TABLE_NAME = "trigger_notification"
    const val LIFECYCLE_NOTIFICATION_EVENT_TABLE_NAME = "lifecycle_notification_event"
    const val LIFECYCLE_EVENT_TABLE_NAME = "lifecycle_event"
    const val FENCE_ENTERED_TABLE_NAME = "fence_entered"
    const val FENCE_EXITED_TABLE_NAME = "fence_exited"
    const val BEACON_DETECTED_TABLE_NAME = "beacon_detected"
    const val BEACON_LOST_TABLE_NAME = "beacon_lost"
    const val DEVICE_INFO_TABLE_NAME = "device_info"
    const val APP_INFO_TABLE_NAME = "app_info"
    const val APP_STATE_TABLE_NAME = "app_state"
    const val ZONE_INFO_TABLE_NAME = "zone_info"
    const val LOCATION_DETAILS_TABLE_NAME = "location_details"
    const val PENDING_FENCE_TABLE_NAME = "pending_fence"
    const val PENDING_BEACON_TABLE_NAME = "pending_beacon"
}
