/*
 * Defines the Room database holding notification, event and pending-event records, plus one lazily
 * built instance per process. getDatabase builds it on first call with the version 1 to 2
 * migration, runs DatabaseInitializer on it before publishing, and returns the same object
 * afterwards. resetAllData empties every table through that instance.
 */
package au.com.melmeren.point.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import au.com.melmeren.point.data.dbmodel.AppInfoEntity
import au.com.melmeren.point.data.dbmodel.AppStateEntity
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity
import au.com.melmeren.point.data.dbmodel.LocationDetailsRecord
import au.com.melmeren.point.data.dbmodel.PendingBeaconRecord
import au.com.melmeren.point.data.dbmodel.PendingFenceRecord
import au.com.melmeren.point.data.dbmodel.TriggerNotificationRecord
import au.com.melmeren.point.data.dbmodel.ZoneInfoRecord
import au.com.melmeren.point.net.engine.DatabaseInitializer

/**
 * Room creates one table per listed entity; any schema change to these entities needs a version
 * bump and a migration, otherwise the fallback below wipes stored data.
 */
@Database(
        entities = [
            TriggerNotificationRecord::class,
            LifecycleNotificationEventEntity::class,
            AppInfoEntity::class,
            DeviceInfoEntity::class,
            ZoneInfoRecord::class,
            FenceEnteredEntity::class,
            FenceExitedEntity::class,
            BeaconDetectedEntity::class,
            BeaconLostEntity::class,
            LifecycleEventEntity::class,
            AppStateEntity::class,
            LocationDetailsRecord::class,
            PendingFenceRecord::class,
            PendingBeaconRecord::class
        ],
        version = 2
)
/**
 * Converters registered here apply database-wide; InstantConverter, for example, lets any Instant
 * field be stored as a nullable epoch-millisecond INTEGER.
 */
@TypeConverters(
        InstantConverter::class,
        UuidConverter::class,
        MapConverter::class,
        SpatialObjectConverter::class
)
/**
 * Room generates the concrete subclass; callers obtain the instance from getDatabase.
 */
internal abstract class RainbowNotificationsDb : RoomDatabase() {

    abstract fun eventRepository(): EventRepository

    companion object {

        /**
         * Volatile makes the assignment visible across threads, which the unlocked first check in
         * getDatabase relies on.
         */
        @Volatile
        private var INSTANCE: RainbowNotificationsDb? = null
        private val MIGRATION_1_2 = MigrationV1ToV2()

        /**
         * If no migration path leads from the file's version to 2, fallbackToDestructiveMigration
         * drops and recreates every table instead of failing, losing stored rows.
         */
        private fun buildDatabase(context: Context): RainbowNotificationsDb {
            return Room.databaseBuilder(
                    context,
                    RainbowNotificationsDb::class.java, "rainbow_notifications_db")
                    .addMigrations(MIGRATION_1_2)
                    .fallbackToDestructiveMigration()
                    .build()
        }

        @JvmStatic
        fun getDatabase(context: Context): RainbowNotificationsDb {
            // Double-checked locking: the outer check skips the lock once built, and the inner one
            // stops a thread that waited on the lock from building a second instance.
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        // Initialization runs only when the instance is first built in this
                        // process, and before it is published, so no thread sees the database
                        // before it has been handed to the initializer.
                        INSTANCE = buildDatabase(context).also { DatabaseInitializer().initialize(context, it) }
                    }
                }
            }
            // If buildDatabase or the initializer throws, the assignment never happens and
            // INSTANCE stays null, so a later call retries the build.
            return INSTANCE!!
        }
    }

    /**
     * Recreates app_state with the declared columns and a primary key on appStateId, copies the
     * rows, swaps the tables, then adds foregroundServiceEnabled.
     */
    class MigrationV1ToV2 : Migration(1, 2) {

        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("""CREATE TABLE app_state2(correspondingTriggerId INTEGER NOT NULL, 
            locationPermission TEXT NOT NULL, batteryLevel INTEGER NOT NULL, lastRuleUpdate INTEGER, 
viewState TEXT NOT NULL, appStateId INTEGER NOT NULL, 
PRIMARY KEY (appStateId))""")
            // Every listed column must exist in the version 1 table and hold no NULL in the NOT
            // NULL columns, or the statement fails and the migration throws; the copy has to
            // precede the DROP or the rows are lost.
            database.execSQL("""INSERT INTO app_state2 (correspondingTriggerId, locationPermission, batteryLevel, lastRuleUpdate, viewState, appStateId) 
            SELECT correspondingTriggerId, locationPermission, batteryLevel, lastRuleUpdate, viewState, appStateId 
FROM app_state""")
            database.execSQL("DROP TABLE app_state")
            // The rename gives the new table the name the entity maps to, so Room's schema check
            // after migration finds app_state.
            database.execSQL("ALTER TABLE app_state2 RENAME TO app_state")
            // Version 1 had no foregroundServiceEnabled; the entity defaults it to 0 (false).
            database.execSQL("ALTER TABLE app_state ADD COLUMN foregroundServiceEnabled INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Deletes all rows but keeps the schema; when no instance exists, getDatabase builds one,
     * running the initializer, first. Room's clearAllTables refuses to run on the main thread.
     */
    fun resetAllData(context: Context) {
        when (INSTANCE) {
            null -> getDatabase(context).clearAllTables()
            else -> INSTANCE!!.clearAllTables()
        }
    }
}
