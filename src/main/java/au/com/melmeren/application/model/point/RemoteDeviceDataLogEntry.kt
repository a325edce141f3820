package au.com.melmeren.application.model.point

import android.os.Build

import au.com.melmeren.model.geo.Location

import com.squareup.moshi.JsonClass

import java.io.Serializable
import java.util.Date

/**
 * POJO class capable of serialising a data entry that we send back to the central
 * repository
 */
@JsonClass(generateAdapter = true)
data class RemoteDeviceDataLogEntry(

    /**
     * The time when the data gathering took place
     */
    val timeStamp: Date = Date(),

    /**
     * The OS version number
     */
    val osVersion: String = Build.VERSION.RELEASE.toString(),

    /**
     * The SDK version number
     */
    val sdkVersion: String = "15.5.3",

    /**
     * The geolocation where the data took place
     */
    val geoLocation: Location,

    /**
     * A guid that has been provided by the service
     */
    val apiKey: String,

    /**
     * Installation Reference
     */
    val installationRef: String,

    /**
     * Battery Status
     */
    val batteryStatus: String,

    /**
     * Back Light Status
     */
    val backLightStatus: String,

    /**
     * Platform name
     */
    val platform: String = "Android",

    /**
     * Speed
     */
    val speed: String,

    /**
     * Device Type
     */
    val deviceType: String,

    /**
     * Last Update Time
     */
    val lastUpdateTime: Date = Date(),

    /**
     * Debug Logs
     */
    val exceptionTraceLog: String,
    /**
     * State
     */
    val state: String = "ACTIVE"
): Serializable
