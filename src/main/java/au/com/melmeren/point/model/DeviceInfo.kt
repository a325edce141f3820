package au.com.melmeren.point.model

import android.os.Build

/**
 * Describes the device; the no-argument form describes the current one.
 */
data class DeviceInfo(
    val os: String = "Android",
    val osVersion: String = Build.VERSION.RELEASE,
    val deviceType: String = "${Build.MANUFACTURER} ${Build.MODEL}"
)
