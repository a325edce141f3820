package au.com.melmeren.application.model.credentials

/**
 * Identifies the device that sends a request.
 */
data class DeviceCredentials(val deviceId: String, val platform: String)
