/*
 * Top-level helpers, exposed to Java as BackgroundConstraints, for device state and error
 * reporting: battery level, a location-permission tier, a network constraint for work requests,
 * manifest metadata lookup, URI scheme normalising, and PendingIntent flags chosen by API level. A
 * failed metadata lookup becomes an authentication error that broadcastError sends to this app's
 * own service-error receiver, and the message is handed back to the caller.
 */
@file:JvmName("BackgroundConstraints")

package au.com.melmeren.point

import android.Manifest
import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.location.LocationManagerCompat
import androidx.work.Constraints
import androidx.work.NetworkType

import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.BluedotServiceReceiver
import au.com.melmeren.point.net.engine.LocationPermission
import au.com.melmeren.util.Version

import java.util.Locale

/**
 * Splits the dotted string into three integers for Version; any part that is not a number throws
 * when this file's class initialises.
 */
val sdkVersion: Version = "15.5.3".split(".").map { it.toInt() }.let { Version(it[0], it[1], it[2]) }

fun getBatteryLevel(context: Context): Int {
    // A null receiver registers nothing and only returns the last sticky battery intent, or null
    // when there is none, which yields -1.
    val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    return if (batteryIntent != null) {
        // Float division keeps the fraction: level 45 of scale 50 gives 0.9 times 100, truncated
        // to 90.
        val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
                batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1).toFloat() * 100
        level.toInt()
    } else {
        -1
    }
}

fun getLocationPermission(context: Context): LocationPermission {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Checks run from broadest to narrowest, so location being off overrides any granted
    // permission.
    if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
        return LocationPermission.RESTRICTED
    }

    // Before runtime permissions, granted manifest permissions count as always.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return LocationPermission.ALWAYS
    }

    val fineIsGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    if (!fineIsGranted) {
        return LocationPermission.DENIED
    }

    // Before Android 10 there is no separate background permission, so fine access alone means
    // always.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return LocationPermission.ALWAYS
    }

    val backgroundIsGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    return if (backgroundIsGranted) LocationPermission.ALWAYS else LocationPermission.WHILE_USING

}

//Don't run when there is no connected network
fun createConnectedConstraints() =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

fun reportMissingItem(item: String, context: Context): String {
    val errorMessage = "Error - No $item found"
    broadcastError(BDAuthenticationError(errorMessage), context)
    return errorMessage
}

/**
 * A `<meta-data>` string of the app's manifest; when it is missing the app hears a missing-item
 * error and the message is returned.
 */
fun getMetaData(key: String, context: Context): String =
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString(key) ?: reportMissingItem(key, context)

//URI schemes are case-insensitive, forces lowercase
fun Uri.normalizeUriScheme(): Uri {
    val currentScheme = this.scheme
    return if (currentScheme != null) {
        val lowercaseScheme = currentScheme.lowercase(Locale.ROOT)
        if (currentScheme != lowercaseScheme)
            buildUpon().scheme(lowercaseScheme).build()
        else
            this
    } else {
        this
    }
}

fun broadcastError(error: BDError, context: Context) {
    // Sent to this app only, under the action and extra key its service-error receiver listens for.
    with(Intent(BluedotServiceReceiver.ACTION_BLUEDOT_SERVICE)) {
        putExtra(BluedotServiceReceiver.EXTRA_SERVICE_ERROR, error)
        setPackage(context.packageName)
        context.sendBroadcast(this)
    }
}

@TargetApi(Build.VERSION_CODES.M)
fun getPendingIntentFlags(mutable:Boolean):Int {
    // Below Android 12 only update-current is set; from 12 on exactly one mutability flag is
    // returned, without update-current.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT
    else {
        if(mutable) PendingIntent.FLAG_MUTABLE
        else return PendingIntent.FLAG_IMMUTABLE
    }
}
