package au.com.melmeren.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Runs the example app on a Robolectric host and does the host's part only: keeps the app's
 * storage between runs as a device would (in `example.storage`), initialises WorkManager as a
 * device's start-up would, starts the app and keeps its main looper running for `example.seconds`
 * seconds (each real second lets ten seconds of device time pass, so the SDK's timed work comes
 * due).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val storage = File(System.getProperty("example.storage", "target/device-storage"))
        if (storage.isDirectory) storage.copyRecursively(context.dataDir, overwrite = true)
        connectNetwork(context)
        // What WorkManager.initialize does, less its read of a library resource this host lacks.
        val configuration = Configuration.Builder().setDefaultProcessName(context.packageName).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), false))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.nanoTime() + Duration.ofSeconds(Integer.getInteger("example.seconds", 10).toLong()).toNanos()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
        }
        storage.deleteRecursively()
        context.dataDir.copyRecursively(storage)
        // The app's external files (the SDK's log files) of this run, for run.sh to show.
        val externalFiles = File(storage.parentFile, "external-files").apply { deleteRecursively() }
        context.getExternalFilesDir(null)?.copyRecursively(externalFiles)
    }

    /** A device that is online: a validated Wi-Fi network. */
    private fun connectNetwork(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
