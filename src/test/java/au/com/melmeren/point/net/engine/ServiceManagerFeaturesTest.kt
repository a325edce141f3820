/*
 * Covers behaviour an app meets around the SDK's lifecycle: reset, clearing data after a version
 * change, custom event metadata, crash posting, service errors and log files. Most tests first
 * write remoteconfig.json into a folder named by the project id, which the stub server built on
 * the temporary folder treats as the project's remote config. They then start the app with a
 * Global Config Url at the server and call initialize, which waits for the listener. Server lines
 * starting NOTIFICATION or CRASH show what was posted, and rowCount reads the Room database
 * directly to prove it is empty.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.content.IntentFilter
import android.os.Looper
import androidx.room.Room
import au.com.melmeren.point.BDAuthenticationError
import au.com.melmeren.point.SdkTestHost
import au.com.melmeren.point.StubServer
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TriggerEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.UUID

/** Reset, custom event metadata, crash reports, service errors and the log file, as an app meets them. */
@RunWith(RobolectricTestRunner::class)
class ServiceManagerFeaturesTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val projectId = "4b6f0c2e-8d1a-4f5e-9c3b-2a7d9e1f0a11"

    /**
     * Creates the project folder with the given JSON, {} by default; TemporaryFolder.newFolder
     * throws if the folder already exists, so call it at most once per test.
     */
    private fun project(remoteConfig: String = "{}") =
        File(folder.newFolder(projectId), "remoteconfig.json").writeText(remoteConfig)

    /**
     * told is set in the callback and polled by idleUntil, so this returns only after the SDK
     * reports. listener runs inside that callback, so anything it throws is raised beneath SDK
     * code.
     */
    private fun initialize(context: Context, listener: (BDError?) -> Unit = {}): BDError? {
        var told = false
        var result: BDError? = null
        ServiceManager.getInstance(context).initialize(projectId, object : InitializationResultListener {
            override fun onInitializationFinished(error: BDError?) {
                told = true
                result = error
                listener(error)
            }
        })
        SdkTestHost.idleUntil { told }
        return result
    }

    /**
     * Inserts one lifecycle notification with a fresh install ref, so the database holds at least
     * one row to clear. runBlocking on the IO dispatcher waits for the insert to finish.
     */
    private fun storeNotification(db: RainbowNotificationsDb, context: Context) = runBlocking(Dispatchers.IO) {
        val environment = DefaultEnvironmentInfoProvider(context)
        val appState = AppState(LocationPermission.ALWAYS, 80, null, ForegroundState.FOREGROUND, false)
        db.eventRepository().insertEventNotification(LifecycleNotification(
            appInfo = environment.getAppInfo(), triggerEvents = listOf(TriggerEvent.SdkInitEvent(appState)),
            installRef = UUID.randomUUID(), deviceInfo = environment.getDeviceInfo(), projectId = UUID.fromString(projectId), retryCount = 0
        ))
    }

    /** Rows in all of the database's own tables. */
    private fun rowCount(db: RainbowNotificationsDb): Int {
        val sql = db.openHelper.readableDatabase
        // Lists every table except SQLite's and Room's own bookkeeping ones, then sums their row
        // counts, so 0 means every data table is empty.
        val tables = sql.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN " +
            "('android_metadata', 'room_master_table', 'sqlite_sequence')").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        return tables.sumOf { table -> sql.query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getInt(0) } }
    }

    @Test
    fun resetPostsSdkResetThenClearsStoredDataAndTellsTheReceiverOnTheMainThread() {
        // 75.0 differs from the 50.0 default, so the settings check after reset shows the remote
        // value was dropped.
        project("""{"checkoutDistanceAccuracy": 75.0}""")
        StubServer(folder.root).use { server ->
            val context = SdkTestHost.start(mapOf("Global Config Url" to server.baseUrl + "/config/"))
            assertNull(initialize(context))
            val manager = ServiceManager.getInstance(context)
            // Kept to prove that reset issues a new install ref.
            val installRef = manager.installRef
            val db = RainbowNotificationsDb.getDatabase(context)
            storeNotification(db, context)
            val zone = UUID.randomUUID().toString()
            // A disabled zone and an MRT zone entry, both stored state that reset must clear.
            LocalDataStore.getInstance(context).addDisabledZone(zone)
            LocalDataStore.getInstance(context).storeMrtZone(zone, System.currentTimeMillis())

            var onMainThread: Boolean? = null
            // The receiver records only which thread it ran on; onMainThread stays null until it
            // runs.
            manager.reset { onMainThread = Looper.myLooper() == Looper.getMainLooper() }
            SdkTestHost.idleUntil { onMainThread != null }

            assertTrue(onMainThread!!)
            // The sdkReset notification line is awaited, since it is posted asynchronously.
            SdkTestHost.idleUntil { "NOTIFICATION type=lifecycle events=sdkReset zone=-" in server.lines }
            assertEquals(0, rowCount(db))
            assertFalse(LocalDataStore.getInstance(context).isZoneDisabled(zone))
            assertTrue(LocalDataStore.getInstance(context).mrtZones.isEmpty())
            assertNull(RemoteConfigStorage.load(context))
            // With the remote config gone, the minimum checkout distance falls back to 50.0.
            assertEquals(50.0, SdkSettingsProvider.getSettings(null).minimumCheckoutDistance, 0.0)
            assertNull(DeviceInfoProvider.getInstance(context).getProjectId())
            assertFalse(manager.isInitialized())
            assertNotEquals(installRef, manager.installRef)
        }
    }

    @Test
    fun aChangedSdkVersionClearsStoredDataWhenTheDatabaseOpens() {
        val context = SdkTestHost.start()
        // What an older SDK left behind: a stored notification, an MRT zone and its version.
        Room.databaseBuilder(context, RainbowNotificationsDb::class.java, "rainbow_notifications_db").build().also {
            storeNotification(it, context)
            it.close()
        }
        LocalDataStore.getInstance(context).storeMrtZone(UUID.randomUUID().toString(), System.currentTimeMillis())
        // A saved version that differs from the SDK's; the wait below ends once getDatabase has
        // saved 15.5.3 over it.
        DeviceInfoProvider.getInstance(context).saveSdkVersion("15.4.0")

        val db = RainbowNotificationsDb.getDatabase(context)
        // Rows are cleared in the background after getDatabase returns, so rows are counted only
        // once the saved version has changed.
        SdkTestHost.idleUntil { DeviceInfoProvider.getInstance(context).getSavedSdkVersion() == "15.5.3" }

        assertEquals(0, rowCount(db))
        assertTrue(LocalDataStore.getInstance(context).mrtZones.isEmpty())
    }

    @Test
    fun customEventMetaDataSetByTheAppTravelsInNotifications() {
        project()
        StubServer(folder.root).use { server ->
            val context = SdkTestHost.start(mapOf("Global Config Url" to server.baseUrl + "/config/"))
            // Set before initialize, and already carried by the first notification, sdkInit, as a
            // JSON meta field.
            ServiceManager.getInstance(context).setCustomEventMetaData(mapOf("campaign" to "spring", "store" to "12"))
            assertNull(initialize(context))
            SdkTestHost.idleUntil { server.lines.isNotEmpty() }
            assertEquals("""NOTIFICATION type=lifecycle events=sdkInit zone=- meta={"campaign":"spring","store":"12"}""", server.lines[0])
        }
    }

    @Test
    fun anUncaughtExceptionInAnSdkFrameIsPostedToTheCrashEndpoint() {
        project()
        StubServer(folder.root).use { server ->
            val context = SdkTestHost.start(mapOf("Global Config Url" to server.baseUrl + "/config/"))
            // The crash report is awaited with the network marked connected.
            SdkTestHost.connectNetwork(context)
            // The SDK calls the listener, so the exception's stack holds the SDK's frames.
            initialize(context) { throw IllegalStateException("thrown in a listener") }
            SdkTestHost.idleUntil { server.lines.any { it.startsWith("CRASH") } }
            // The line holds the install ref and the exception's first line, its class and
            // message.
            assertEquals(
                "CRASH install=${ServiceManager.getInstance(context).installRef} trace=java.lang.IllegalStateException: thrown in a listener",
                server.lines.first { it.startsWith("CRASH") }
            )
        }
    }

    @Test
    fun aMissingManifestItemReachesTheAppsServiceErrorReceiver() {
        // No Global Config Url is given, so initialization cannot fetch its config.
        val context = SdkTestHost.start()
        val heard = mutableListOf<BDError>()
        context.registerReceiver(object : BluedotServiceReceiver() {
            override fun onBluedotServiceError(error: BDError, context: Context) {
                heard += error
            }
        }, IntentFilter(BluedotServiceReceiver.ACTION_BLUEDOT_SERVICE), Context.RECEIVER_NOT_EXPORTED)

        // The same failure comes back to initialize as a BDAuthenticationError and is broadcast to
        // the receiver with its reason.
        assertTrue(initialize(context) is BDAuthenticationError)
        SdkTestHost.idleUntil { heard.isNotEmpty() }
        assertEquals("Error - No Global Config Url found", heard.single().reason)
    }

    @Test
    fun loggingEnabledInTheRemoteConfigWritesALogFileNamedWithTheInstallRef() {
        project("""{"applicationLoggingEnabled": true}""")
        StubServer(folder.root).use { server ->
            val context = SdkTestHost.start(mapOf("Global Config Url" to server.baseUrl + "/config/"))
            assertNull(initialize(context))
            val installRef = ServiceManager.getInstance(context).installRef
            // Log files go under bluelogs in the app's external files folder.
            val logs = File(context.getExternalFilesDir(null), "bluelogs")
            // Waits for a file with content, since one may exist before anything is written to it.
            SdkTestHost.idleUntil { logs.listFiles().orEmpty().any { it.length() > 0 } }
            val file = logs.listFiles()!!.single()
            // The name holds the install ref between underscores and ends in _SDKLog.csv; the name
            // itself serves as the failure message.
            assertTrue(file.name, file.name.contains("_${installRef}_") && file.name.endsWith("_SDKLog.csv"))
            assertTrue(file.readText().contains("Sending notification"))
        }
    }
}
