/*
 * Gives each SDK test a freshly reset Robolectric application and helpers to drive it. start must
 * run first in a test, before the SDK is touched. It puts back the JVM's uncaught-exception
 * handler and clears the SDK's static fields by reflection, so singletons are built anew. It then
 * writes the given manifest meta-data into the shadow package info and installs a WorkManager that
 * runs work on one background thread. connectNetwork marks the shadow connectivity as online.
 * idleUntil pumps the main looper so posted work and broadcasts run while the test waits for a
 * condition.
 */
package au.com.melmeren.point

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.Executors

/**
 * The host's part in SDK tests: a fresh app for each test (the SDK's singletons forgotten), its
 * manifest meta-data, WorkManager and a main looper that keeps running.
 */
object SdkTestHost {
    /**
     * Class and static-field pairs that start resets; a class appears once per field. If a class
     * or field here no longer exists, forName or getDeclaredField throws and start fails.
     */
    private val singletons = listOf(
        "au.com.melmeren.point.net.engine.ServiceManager" to "instance",
        "au.com.melmeren.point.net.engine.DeviceInfoProvider" to "instance",
        "au.com.melmeren.point.net.engine.SdkSettingsProvider" to "loaded",
        "au.com.melmeren.point.net.engine.RuleUpdateStorage" to "instance",
        "au.com.melmeren.point.data.RainbowNotificationsDb" to "INSTANCE",
        "au.com.melmeren.point.net.engine.RuleEngine" to "instance",
        "au.com.melmeren.point.net.engine.GeoTriggerEngine" to "instance",
        "au.com.melmeren.point.net.engine.FencesChangeTracker" to "instance",
        "au.com.melmeren.point.net.engine.LocalDataStore" to "instance",
        "au.com.melmeren.point.net.engine.GeoTriggeringState" to "instance",
        "au.com.melmeren.point.net.engine.GeoTriggeringState" to "isRunning",
        "au.com.melmeren.point.net.engine.FixTimeStore" to "instance",
        "au.com.melmeren.point.net.engine.FenceCacheManager" to "instance",
        "au.com.melmeren.point.net.engine.SdkSettingsProvider" to "registeredLocationListeners",
        "au.com.melmeren.point.net.engine.SdkSettingsProvider" to "registeredBeaconListeners",
        "au.com.melmeren.point.net.engine.LogWriter" to "sLoggerOutputWriter",
        "au.com.melmeren.point.net.engine.LogWriter" to "sLoggerOutputStream",
        "au.com.melmeren.point.net.engine.SdkSettingsProvider" to "beaconScannerRegistered",
    )

    /** The JVM's handler for uncaught exceptions, before the SDK installs its crash handler. */
    private val baseHandler = Thread.getDefaultUncaughtExceptionHandler()

    fun start(metaData: Map<String, String> = emptyMap()): Application {
        // Removes any crash handler the SDK set during a previous test in this JVM.
        Thread.setDefaultUncaughtExceptionHandler(baseHandler)
        singletons.forEach { (name, field) ->
            Class.forName(name).getDeclaredField(field).apply {
                // The fields are private statics, so access is opened, and get and set take null
                // as the receiver.
                isAccessible = true
                // A collection is cleared in place, so the same object stays referenced. A
                // primitive boolean cannot hold null, so it gets false. Every other field, e.g.
                // each instance, becomes null.
                when {
                    // a registry: emptied
                    MutableCollection::class.java.isAssignableFrom(type) -> (get(null) as MutableCollection<*>).clear()
                    else -> set(null, if (type == Boolean::class.javaPrimitiveType) false else null)
                }
            }
        }
        val context = RuntimeEnvironment.getApplication()
        // Replaces the application's meta-data with only the given strings; an empty map leaves an
        // empty bundle.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo.metaData =
            Bundle().apply { metaData.forEach { (key, value) -> putString(key, value) } }
        // Workers run on one background thread rather than inline, so tests wait for their effects
        // with idleUntil.
        val configuration = Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
            .setDefaultProcessName(context.packageName).build()
        // setDelegate makes WorkManager.getInstance return this manager, replacing the one from an
        // earlier test.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), false))
        return context
    }

    /** Makes the device online (a validated Wi-Fi network), as work with network constraints needs. */
    fun connectNetwork(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Both the legacy NetworkInfo and the newer capabilities are set, so checks through either
        // API see a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The capabilities are attached to the active network, which the lines above made the
        // connected Wi-Fi one.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Runs the main looper until [done] holds, failing after ten seconds. */
    fun idleUntil(done: () -> Boolean) {
        // The deadline uses the wall clock, ten seconds from the call. done is checked before each
        // round, so a condition already true returns at once without idling.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            // Gives background threads, such as the WorkManager executor or the server's output
            // reader, time to run between looper rounds.
            Thread.sleep(10)
        }
    }
}
