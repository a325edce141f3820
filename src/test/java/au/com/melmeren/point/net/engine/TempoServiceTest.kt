/*
 * Robolectric tests for Tempo tracking. Each test writes a project's remote config and destination
 * list into a temporary folder, serves it through a StubServer, starts the SDK host against that
 * server and initialises ServiceManager, then starts Tempo through TempoService's builder.
 * Location fixes are fed in through the shadow LocationManager. Results are checked two ways: the
 * server's recorded lines that start with "TEMPO", and the errors a registered
 * TempoTrackingReceiver collects in stops. initialize must run before startTempo.
 */
package au.com.melmeren.point.net.engine

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import au.com.melmeren.point.SdkTestHost
import au.com.melmeren.point.StubServer
import au.com.melmeren.point.TempoAlreadyInProgressError
import au.com.melmeren.point.TempoInvalidDestinationIdError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TempoServiceTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * initialize creates a folder with this name under the temporary root, and the StubServer is
     * built on that root.
     */
    private val projectId = "4b6f0c2e-8d1a-4f5e-9c3b-2a7d9e1f0a11"
    /**
     * Stays null in the test that never calls initialize, so closeServer has nothing to close
     * there.
     */
    private var server: StubServer? = null
    private lateinit var context: Application
    /**
     * Holds the errors passed to the receiver's tempoStoppedWithError, in arrival order; tests
     * that stop Tempo themselves expect it to stay empty.
     */
    private val stops: MutableList<BDError> = Collections.synchronizedList(ArrayList())

    /** A known project with these Tempo settings and one destination, initialised, its app listening for Tempo stops. */
    private fun initialize(tempo: String) {
        // TemporaryFolder refuses to create the same folder twice, so initialize can run only once
        // per test.
        val dir = folder.newFolder(projectId)
        // The tempo argument is spliced in raw, so callers pass a JSON object such as
        // {"tempoUpdateInterval": 3, "tempoTimeoutPeriod": 600}.
        File(dir, "remoteconfig.json").writeText("""{"tempo": $tempo}""")
        // Only "harbour-store" is listed; the test that starts Tempo with "nowhere" gets status
        // 422 back.
        File(dir, "destinations.json").writeText("""["harbour-store"]""")
        val server = StubServer(folder.root).also { server = it }
        // Points the SDK's global config URL at the stub server's /config/ path.
        context = SdkTestHost.start(mapOf("Global Config Url" to server.baseUrl + "/config/"))
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        context.registerReceiver(object : TempoTrackingReceiver() {
            override fun tempoStoppedWithError(error: BDError, context: Context) { stops.add(error) }
        }, IntentFilter(TempoTrackingReceiver.ACTION_TEMPO), Context.RECEIVER_NOT_EXPORTED)
        // Initialisation reports through a callback, so told is flipped there and idleUntil runs
        // the host until it is set; the error it receives is not checked.
        var told = false
        ServiceManager.getInstance(context).initialize(projectId, object : InitializationResultListener {
            override fun onInitializationFinished(error: BDError?) { told = true }
        })
        SdkTestHost.idleUntil { told }
    }

    @After
    fun closeServer() {
        server?.close()
    }

    /**
     * Returns whatever the listener received before start returned. Null means no error was
     * reported.
     */
    private fun start(builder: TempoService.TempoBuilder): BDError? {
        var result: BDError? = null
        builder.start(context) { result = it }
        return result
    }

    /**
     * Supplies all three required builder values; notification id 7 is checked again once the
     * service runs in the foreground.
     */
    private fun startTempo(destinationId: String) =
        start(TempoService.builder().destinationId(destinationId).notification(Notification.Builder(context, "tempo").build()).notificationId(7))

    private val locationManager get() = context.getSystemService(LocationManager::class.java)

    /** A GPS fix at [time] (ms since the epoch). */
    private fun fix(time: Long, accuracy: Float = 10f) {
        // elapsedRealtimeNanos is derived from the same milliseconds as time, so both clocks
        // agree; time 3000 gives 3_000_000_000 ns.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -37.81; longitude = 144.96; this.accuracy = accuracy
            this.time = time; elapsedRealtimeNanos = TimeUnit.MILLISECONDS.toNanos(time)
        })
    }

    /** The server's Tempo lines once there are [count]. */
    private fun tempoLines(count: Int): List<String> {
        // A lambda rather than a value, so each call re-reads the server's lines, including those
        // appended while waiting.
        val lines = { server!!.lines.filter { it.startsWith("TEMPO") } }
        SdkTestHost.idleUntil { lines().size >= count }
        // Can return more than count lines if more have arrived.
        return lines()
    }

    private fun update(destination: String, status: Int) = "TEMPO type=tempo events=tempoUpdate destination=$destination reason=- status=$status"

    private fun stop(destination: String, reason: String, status: Int) = "TEMPO type=tempo events=tempoStop destination=$destination reason=$reason status=$status"

    @Test
    fun tempoPostsUpdatesInTheForegroundUntilTheAppStopsIt() {
        // The tests treat these values as seconds: fixes 3 s apart and a 600 s timeout, matching
        // the 600_000 ms fix in the expiry test.
        initialize("""{"tempoUpdateInterval": 3, "tempoTimeoutPeriod": 600}""")
        assertNull(startTempo("harbour-store"))
        assertTrue(TempoService.isRunning(context))
        // A second start while Tempo runs is refused with TempoAlreadyInProgressError.
        assertTrue(startTempo("harbour-store") is TempoAlreadyInProgressError)

        // Robolectric records started services without running them, so the test creates and
        // starts TempoTrackingService itself from the recorded intent.
        val intent = shadowOf(context).nextStartedService
        assertEquals(TempoTrackingService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(TempoTrackingService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        assertEquals(7, TempoService.foregroundNotificationId(context))

        // The first fix posts an update, which the server accepts with 200.
        fix(System.currentTimeMillis())
        assertEquals(listOf(update("harbour-store", 200)), tempoLines(1))

        // A successful stop returns null; the second stop below returns an error because nothing
        // is running.
        assertNull(TempoService.stop(context))
        assertFalse(TempoService.isRunning(context))
        assertEquals(TempoTrackingService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        // A stop the app requests is posted with reason stopped_by_app, and the receiver is not
        // told of it.
        assertEquals(stop("harbour-store", "stopped_by_app", 200), tempoLines(2)[1])
        // Tracking removes its location listener asynchronously, so the test waits for the list to
        // empty.
        SdkTestHost.idleUntil { shadowOf(locationManager).locationUpdateListeners.isEmpty() }
        assertNotNull(TempoService.stop(context))
        assertTrue(stops.isEmpty())
    }

    @Test
    fun startWithoutANotificationADestinationOrAnInitialisedSdkTellsTheListener() {
        // No initialize here, so no server is started and the SDK is not initialised.
        context = SdkTestHost.start()
        val notification = Notification.Builder(context, "tempo").build()
        // The checks come in this order: missing notification, then missing destination, then
        // uninitialised SDK.
        assertEquals("Foreground Notification is required to start Tempo", start(TempoService.builder().destinationId("harbour-store"))?.reason)
        assertEquals("DestinationId is required to start Tempo", start(TempoService.builder().notification(notification))?.reason)
        assertEquals("Initialize the SDK before starting Tempo", startTempo("harbour-store")?.reason)
        assertFalse(TempoService.isRunning(context))
    }

    @Test
    fun inaccurateAndTooEarlyFixesAreDroppedAndAFixPastTheTimeoutEndsTempo() {
        initialize("""{"tempoUpdateInterval": 3, "tempoTimeoutPeriod": 600}""")
        assertNull(startTempo("harbour-store"))
        val start = System.currentTimeMillis()
        // Trace with a 3 s interval: the fix at start posts. The fix at +1 s and the 500 m fix at
        // +2.5 s are dropped. The fix at +3 s posts. The fix at +600 s ends Tempo as expired.
        fix(start)
        // Waiting here makes sure the first fix is handled before the later ones arrive.
        tempoLines(1)
        fix(start + 1_000)
        fix(start + 2_500, accuracy = 500f)
        fix(start + 3_000)
        tempoLines(2)
        fix(start + 600_000)
        assertEquals(listOf(update("harbour-store", 200), update("harbour-store", 200), stop("harbour-store", "expired", 200)), tempoLines(3))
        // Expiry, unlike an app-requested stop, reaches the receiver, with the reason "Tempo
        // Expired".
        SdkTestHost.idleUntil { stops.isNotEmpty() }
        assertEquals("Tempo Expired", stops.single().reason)
        assertFalse(TempoService.isRunning(context))
    }

    @Test
    fun trackingEndsAfterTheTimeoutWithoutAnyFix() {
        // A one-second timeout with no fixes ends Tempo, so the stop is the only Tempo line.
        initialize("""{"tempoUpdateInterval": 3, "tempoTimeoutPeriod": 1}""")
        assertNull(startTempo("harbour-store"))
        assertEquals(listOf(stop("harbour-store", "expired", 200)), tempoLines(1))
        SdkTestHost.idleUntil { stops.isNotEmpty() }
        assertEquals("Tempo Expired", stops.single().reason)
        assertFalse(TempoService.isRunning(context))
    }

    @Test
    fun aDestinationTheServerDoesNotKnowEndsTempoAndTellsTheApp() {
        initialize("""{"tempoUpdateInterval": 3, "tempoTimeoutPeriod": 600}""")
        // Starting with an unknown destination succeeds locally; the rejection comes only when the
        // first update is posted.
        assertNull(startTempo("nowhere"))
        fix(System.currentTimeMillis())
        // The server answers 422, so the update line is followed by a stop with reason
        // invalid_destination_id.
        assertEquals(listOf(update("nowhere", 422), stop("nowhere", "invalid_destination_id", 422)), tempoLines(2))
        SdkTestHost.idleUntil { stops.isNotEmpty() }
        assertTrue(stops.single() is TempoInvalidDestinationIdError)
        assertFalse(TempoService.isRunning(context))
        // The service is stopped and its location listener removed, as with an app-requested stop.
        assertEquals(TempoTrackingService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        SdkTestHost.idleUntil { shadowOf(locationManager).locationUpdateListeners.isEmpty() }
    }
}
