/*
 * Checks initialization against the stub server, and the global config refresh. initialize starts
 * a fresh app with its config URL at the server, then polls until the listener reports. It returns
 * the reported error in a one-slot array that the callback writes. Whether a folder named by the
 * project id exists in the temporary folder decides whether the server knows the project.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.point.InvalidProjectIdError
import au.com.melmeren.point.SdkTestHost
import au.com.melmeren.point.StubServer
import au.com.melmeren.point.api.ServiceFactory
import au.com.melmeren.point.background.PendingIntentLocationUpdates
import au.com.melmeren.point.background.refreshGlobalConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServiceManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val projectId = "4b6f0c2e-8d1a-4f5e-9c3b-2a7d9e1f0a11"

    /**
     * told ends the wait, because a null in the slot also means success.
     */
    private fun initialize(server: StubServer, projectId: String): Array<BDError?> {
        val context = SdkTestHost.start(mapOf("Global Config Url" to server.baseUrl + "/config/"))
        val result = arrayOfNulls<BDError?>(1)
        var told = false
        ServiceManager.getInstance(context).initialize(projectId, object : InitializationResultListener {
            override fun onInitializationFinished(error: BDError?) {
                result[0] = error
                told = true
            }
        })
        SdkTestHost.idleUntil { told }
        return result
    }

    @Test
    fun initialisingAKnownProjectLoadsItsConfigAndPostsSdkInit() {
        // The file's 75.0 reaches the settings as minimumCheckoutDistance.
        File(folder.newFolder(projectId), "remoteconfig.json").writeText("""{"checkoutDistanceAccuracy": 75.0}""")
        StubServer(folder.root).use { server ->
            assertNull(initialize(server, projectId)[0])
            SdkTestHost.idleUntil { server.lines.isNotEmpty() }
            assertEquals("NOTIFICATION type=lifecycle events=sdkInit zone=-", server.lines[0])
            assertEquals(75.0, SdkSettingsProvider.getSettings(null).minimumCheckoutDistance, 0.0)
        }
    }

    @Test
    fun initialisingAnUnknownProjectReportsInvalidProjectId() {
        StubServer(folder.root).use { server ->
            assertTrue(initialize(server, projectId)[0] is InvalidProjectIdError)
            // An unknown project posts no notification at all.
            assertTrue(server.lines.isEmpty())
        }
    }

    @Test
    fun refreshingTheGlobalConfigStoresItsEndpointsAgain() = runBlocking {
        // An empty project folder without remoteconfig.json is enough for initialization to
        // succeed.
        folder.newFolder(projectId)
        StubServer(folder.root).use { server ->
            assertNull(initialize(server, projectId)[0])
            val context = RuntimeEnvironment.getApplication()
            val store = DeviceInfoProvider.getInstance(context)
            // Old endpoints are saved first, so the assertions below show that the refresh wrote
            // new ones.
            store.saveEndpoints("http://old/point/", "http://old/", "http://old/sdk/")
            val service = ServiceFactory.createGlobalConfigService(server.baseUrl + "/config/")
            val logger = ConnectivityLogger(context)
            // Succeeds and stores the server's endpoints: the notification URL is the base plus a
            // slash, the point API URL adds point/.
            assertTrue(refreshGlobalConfig(projectId, service, store, PendingIntentLocationUpdates(context), logger))
            assertEquals(server.baseUrl + "/", store.getNotificationUrl())
            assertEquals(server.baseUrl + "/point/", store.getPointApiUrl())
            // A project id with no folder on the server makes the refresh return false and leaves
            // the stored endpoints as they were.
            assertFalse(refreshGlobalConfig("00000000-0000-0000-0000-000000000000", service, store, PendingIntentLocationUpdates(context), logger))
            assertEquals(server.baseUrl + "/", store.getNotificationUrl())
        }
    }
}
