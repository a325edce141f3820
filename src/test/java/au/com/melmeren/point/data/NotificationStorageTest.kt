/*
 * Tests dispatchNotification, retryStoredNotifications and the pending-event DAO against an
 * in-memory Room database and a local HTTP server. For each request the server records the
 * database's row count and the body, then answers with the current status, so a test can switch
 * between success and failure. Delivered notifications must be stored while they are posted and
 * gone afterwards. A failed delivery must stay stored and cause a schedule call on the worker
 * stub, and the retry then sends it with a raised retryCount. Pending fence and beacon events must
 * read back equal and be deletable.
 */
package au.com.melmeren.point.data

import androidx.room.Room
import au.com.melmeren.application.model.Proximity
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.application.model.indoor.BeaconType
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Location
import au.com.melmeren.model.geo.Point
import androidx.work.ListenableWorker
import au.com.melmeren.point.api.ServiceFactory
import au.com.melmeren.point.background.BackgroundWorker
import au.com.melmeren.point.background.retryStoredNotifications
import au.com.melmeren.point.model.DeviceInfo
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.NotificationZoneInfo
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.model.RealLocationDetails
import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.point.model.TriggerEventNotification
import au.com.melmeren.point.net.engine.AppInfo
import au.com.melmeren.point.net.engine.AppState
import au.com.melmeren.point.net.engine.ForegroundState
import au.com.melmeren.point.net.engine.LocationPermission
import au.com.melmeren.point.net.engine.Logger
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.Instant

@RunWith(RobolectricTestRunner::class)
class NotificationStorageTest {
    private lateinit var db: RainbowNotificationsDb
    private lateinit var server: HttpServer
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it.
     */
    @Volatile private var status = 200
    private val bodies = CopyOnWriteArrayList<String>()
    /**
     * Row counts taken inside the handler, i.e. while a request is still being answered.
     */
    private val rowsWhilePosting = CopyOnWriteArrayList<Int>()
    /**
     * Becomes true only if a dispatch calls schedule on the worker stub.
     */
    private var scheduled = false

    private val logger = object : Logger {
        override fun log(message: String, outputToConsole: Boolean, outputToFile: Boolean) {}
    }
    private val worker = object : BackgroundWorker {
        override fun schedule() { scheduled = true }
    }

    // Millisecond instants, as the database stores them, so loaded copies compare equal.
    private val now = Instant.ofEpochMilli(System.currentTimeMillis())
    private val appState = AppState(LocationPermission.ALWAYS, 80, null, ForegroundState.FOREGROUND, false)
    private val appInfo = AppInfo("au.com.example", "1.0", mapOf("k" to "v"), "21", "35", "35")
    private val zone = NotificationZoneInfo(UUID.randomUUID(), "Zone", mapOf("a" to "b"))

    private val location = RealLocationDetails(144.9, -37.8, 5f, now, 10.0, 3f, 90f, 1.5f)

    private fun fenceEntered() = TriggerEvent.FenceEnteredEvent(UUID.randomUUID(), "Fence", listOf(location), appState, now)

    private fun triggerNotification() = TriggerEventNotification(
        NotificationType.ENTRY, appInfo, listOf(fenceEntered()), UUID.randomUUID(), UUID.randomUUID(),
        submissionTime = now, triggerChainId = UUID.randomUUID(), zoneInfo = zone, retryCount = 0
    )

    @Before
    fun setUp() {
        // In-memory, so each test starts with no rows. Main-thread queries are allowed because
        // rowCount and the DAO calls run synchronously on test threads.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), RainbowNotificationsDb::class.java)
            .allowMainThreadQueries().build()
        // Port 0 lets the OS choose a free port; service() reads it back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                rowsWhilePosting += rowCount()
                bodies += exchange.requestBody.readBytes().decodeToString()
                // -1 means no response body. The status is read per request, so changing it
                // affects the next call.
                exchange.sendResponseHeaders(status, -1)
                exchange.close()
            }
            start()
        }
    }

    @After
    fun tearDown() {
        server.stop(0)
        db.close()
    }

    /**
     * A new client for each call, pointed at the local server's chosen port.
     */
    private fun service() = ServiceFactory.createNotificationService("http://127.0.0.1:${server.address.port}/")

    /** Rows in all of the database's own tables. */
    private fun rowCount(): Int {
        val sql = db.openHelper.readableDatabase
        // Excludes Android's metadata table, Room's bookkeeping table and SQLite's sequence table,
        // so an empty database counts 0 whatever its schema.
        val tables = sql.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN " +
            "('android_metadata', 'room_master_table', 'sqlite_sequence')").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        // Sums COUNT(*) over each listed table; e.g. one row in each of two tables gives 2.
        return tables.sumOf { table -> sql.query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getInt(0) } }
    }

    @Test
    fun deliveredNotificationsLeaveNoRows() = runBlocking {
        val lifecycle = LifecycleNotification(
            appInfo = appInfo, triggerEvents = listOf(TriggerEvent.SdkInitEvent(appState)),
            installRef = UUID.randomUUID(), deviceInfo = DeviceInfo(), projectId = UUID.randomUUID(), retryCount = 0
        )
        dispatchNotification(triggerNotification(), db.eventRepository(), service(), worker, logger)
        dispatchNotification(lifecycle, db.eventRepository(), service(), worker, logger)

        // Both notification kinds reached the server and were stored while posted (count above 0).
        // Each was removed after its 200, and no retry was scheduled.
        assertEquals(2, bodies.size)
        assertTrue(rowsWhilePosting.all { it > 0 })
        assertEquals(0, rowCount())
        assertFalse(scheduled)
    }

    @Test
    fun failedDeliveryIsKeptUntilTheRetrySendsIt() = runBlocking {
        val dao = db.eventRepository()
        val notification = triggerNotification()
        // A 500 makes delivery fail, so the row must stay and a retry must be scheduled.
        status = 500
        dispatchNotification(notification, dao, service(), worker, logger)

        assertTrue(scheduled)
        // The stored copy equals the original only because now holds whole milliseconds.
        assertEquals(listOf(notification), dao.getTriggerEventNotifications())

        status = 200
        // On success the retry deletes the row. The body shows retryCount raised from 0 to 1
        // before sending.
        assertEquals(ListenableWorker.Result.success(), retryStoredNotifications(dao, service(), logger))
        assertTrue(bodies.last().contains("\"retryCount\":1"))
        assertEquals(0, rowCount())
    }

    @Test
    fun pendingEventsAreStoredWithTheirLocationsAndDeletedByChainId() = runBlocking {
        val dao = db.eventRepository()
        val fence = Fence(name = "Shop", geometry = Circle(-37.81, 144.96, 50.0))
        val pending = PendingEvent.PendingFenceEvent(zone, UUID.randomUUID(), fence, listOf(fenceEntered()))
        // Stored as a new row, then read back equal with its trigger events and their locations.
        dao.updatePendingEvent(pending)
        assertEquals(listOf(pending), dao.getPendingFenceEvents())
        val beacon = Beacon(name = "Door", type = BeaconType.iBeacon, macAddress = "00:11:22:33:44:55", status = "active",
            location = Location().apply { point = Point(-37.81, 144.96) })
        val detected = TriggerEvent.BeaconDetectedEvent(UUID.randomUUID(), "Door", Proximity.Near, listOf(location), appState, now)
        val pendingBeacon = PendingEvent.PendingBeaconEvent(zone, UUID.randomUUID(), beacon, detected)
        dao.updatePendingEvent(pendingBeacon)
        assertEquals(listOf(pendingBeacon), dao.getPendingBeaconEvents())

        // The copy without entry events still deletes the row, so deletion does not need the whole
        // object to match.
        dao.deletePendingEvent(pending.copy(fenceEntryEvents = emptyList()))
        dao.deletePendingEvent(pendingBeacon)
        // Zero across all tables means the events' location rows were deleted with them.
        assertEquals(0, rowCount())
    }
}
