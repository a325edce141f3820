/*
 * Defines the SQLite schema for the engine's local store. It has four tables: a device identifier,
 * cached log entries with a type, disabled zone ids, and zones with the time each was crossed.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the version passed in is
 * higher than the file's.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper for creating and updating the internal datastore
 */
class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so running them on a file that already holds some of
        // the tables leaves those tables and their rows untouched.
        String bluedotCreateSQL = "CREATE TABLE IF NOT EXISTS " +
                "table_bluedotid" + "(" +
                "bluedotid" + " TEXT" +
                ")";

        String dataStoreSQL = "CREATE TABLE IF NOT EXISTS " +
                "table_datalog_cache" +
                "(ROWID TEXT PRIMARY KEY," +
                "datalog" + " TEXT," +
                "logtype" + " INT" +
                ")";

        String disableZonesSQL = "CREATE TABLE IF NOT EXISTS " +
                "table_disabled_zones" +
                "(zone_id TEXT PRIMARY KEY)";

        String mrtZonesSQL = "CREATE TABLE IF NOT EXISTS " +
                "table_mrt_zones" +
                "(zone_id TEXT PRIMARY KEY, time_crossed INTEGER)";

        db.execSQL(bluedotCreateSQL);
        db.execSQL(dataStoreSQL);
        db.execSQL(disableZonesSQL);
        db.execSQL(mrtZonesSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade only adds tables that are missing; nothing is dropped or altered, so existing
        // tables keep their rows and columns.
        onCreate(db);
    }
}
