/*
 * Keeps the engine's persistent state in a single SQLite database opened once through
 * DatabaseHelper: the device identifier, disabled zone ids, and zones with the time each was
 * crossed. One instance is shared. The identifier and disabled-zone methods run under its lock,
 * while the crossed-zone methods do not take it. When opening fails, database stays null and an
 * error broadcast goes to the app's own receivers; reads then return empty, null or false results
 * and writes do nothing. Errors are swallowed, except that addDisabledZone and storeMrtZone throw
 * DataStoreException when the write returns -1.
 */
package au.com.melmeren.point.net.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import au.com.melmeren.point.BDPersistenceError;
import au.com.melmeren.point.DiskFullError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Manages writing and reading of data from the internal datastore
 */
class LocalDataStore {
    private SQLiteDatabase database;
    static LocalDataStore instance;
    private final Object lock = new Object();
    /**
     * Holds the raw insert result of the latest addDisabledZone write; being static, it is shared
     * by any instance.
     */
    private static int lastInsertResult;

    private LocalDataStore(Context context) {
        try {
            // The file name and version decide whether SQLiteOpenHelper creates or upgrades the
            // schema; getWritableDatabase opens the file and runs that step.
            DatabaseHelper dbHelper = new DatabaseHelper(context, "bluedot.db",
                    null, DatabaseConfig.DATABASE_VERSION);
            database = dbHelper.getWritableDatabase();
            //Enable write-ahead logging
            if (database != null) {
                // Write-ahead logging lets SQLite readers proceed while a write is in progress.
                database.enableWriteAheadLogging();
            }

        } catch(SQLiteFullException e) {

            // A full disk gets its own error type; database stays null, so later calls act on no
            // data.
            broadcastError(context, new DiskFullError(), BluedotServiceReceiver.ACTION_BLUEDOT_SERVICE);

        } catch (Exception e) {

            final String errorMessage = "Unable to create data manager: " + e.getLocalizedMessage();

            // Any other failure is reported with its message and not rethrown, so getInstance
            // still stores the instance even without a database.
            broadcastError(context, new BDPersistenceError(errorMessage, true), BluedotServiceReceiver.ACTION_BLUEDOT_SERVICE);
        }
    }

    /**
     * Synchronizing on the class lets only one caller build the instance; the context passed first
     * is the one used.
     */
    public static LocalDataStore getInstance(Context context) {

        synchronized (LocalDataStore.class) {
            if (instance == null)
                instance = new LocalDataStore(context);
            return instance;
        }
    }

    /**
     * Returns every disabled zone id in the order the query yields them, or an empty list when the
     * database is missing or the query fails.
     */
    ArrayList<String> getDisabledZoneIds(){

        synchronized (lock) {
            ArrayList<String> disabled = new ArrayList<String>();

            Cursor cursor = null;

            try {


                     if (database != null) {
                            cursor = database.rawQuery("SELECT * FROM table_disabled_zones", null);
                            if (cursor != null && cursor.getCount() > 0) {
                                if (cursor.moveToFirst()) {
                                    do {
                                        String zoneId = cursor.getString(cursor.getColumnIndex("zone_id"));
                                        disabled.add(zoneId);
                                    } while (cursor.moveToNext());
                                }
                            }
                        }

                } catch (Exception e) {
                } finally {

                    if (cursor != null) {
                        cursor.close();
                    }

        }
                return disabled;
        }
        }

    /**
     * Maps each zone id to its crossing time, keeping the row order through the LinkedHashMap; an
     * error prints a stack trace and returns whatever was read so far.
     */
    Map<String, Long> getMrtZones(){
        Map<String, Long> mrtMap = new LinkedHashMap<String, Long>();

        Cursor cursor = null;

        try {


            if (database != null) {
                cursor = database.rawQuery("SELECT * FROM table_mrt_zones", null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            String zoneId = cursor.getString(cursor.getColumnIndex("zone_id"));
                            long timeCrossed = cursor.getLong(cursor.getColumnIndex("time_crossed"));
                            mrtMap.put(zoneId, timeCrossed);
                        } while (cursor.moveToNext());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null) {
                cursor.close();
            }


        }
        return mrtMap;
    }

    /**
     * Stores a BlueDotPoint device identifier
     * @param bluedotId The BlueDotPoint device identifier
     */
    public void storeBluedotId(String bluedotId){

        synchronized (lock) {

            ContentValues values = new ContentValues();
            values.put("bluedotid", bluedotId);

            try {
                if (database != null && database.isOpen()) {
                    // insert adds a new row on every call, so repeated calls leave several
                    // identifiers, and getBluedotId reads only the row the cursor puts first.
                    database.insert("table_bluedotid", null, values);
                }

            } catch (Exception e) {

            }
        }
    }

    void addDisabledZone(String zoneId) throws DataStoreException{

        synchronized (lock) {
            // Checking first keeps each id stored once; the lock is reentrant, so calling
            // isZoneDisabled from inside it does not block.
            if (isZoneDisabled(zoneId))
                return;
            ContentValues values = new ContentValues();
            values.put("zone_id", zoneId);

            if (database != null && database.isOpen()) {
                // insert returns -1 when the row could not be written, which becomes a
                // DataStoreException; with no open database the call returns quietly.
                lastInsertResult = (int) database.insert("table_disabled_zones", null, values);
                if (lastInsertResult == -1)
                    throw new DataStoreException("Unable to store data");
            }

        }
    }


    public void broadcastError(Context context, BDError error, String broadcastName) {
        Intent intent = new Intent(broadcastName);
        intent.putExtra(BluedotServiceReceiver.EXTRA_SERVICE_ERROR, error);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);


    }


    /**
     * Retrieves the stored BlueDotPoint device identifier
     * @return The stored BlueDotPoint device identifier, or null if none is stored
     */
    public String getBluedotId(){


        synchronized (lock) {
            String bluedotid = null;
            String query = "SELECT * FROM table_bluedotid";
            Cursor cursor = null;

            try {
                if (database != null) {

                    cursor = database.rawQuery(query, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        // Only the first row is read; with no rows the identifier stays null.
                        cursor.moveToFirst();
                        bluedotid = cursor.getString(cursor.getColumnIndex("bluedotid"));
                    }
                }


            } catch (Exception e) {

            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            }

            return bluedotid;
        }
    }

    int clearDisabledZones(){

        int returnVal = 0;
        synchronized (lock) {

            try {

                if (database != null && database.isOpen()) {
                    // A null where clause deletes every row; the result is whatever delete
                    // reports, and 0 when the database is unavailable or the delete fails.
                    returnVal = database.delete("table_disabled_zones", null, null);

                }

            } catch (Exception e) {
            }
        }
        return returnVal;

    }

    int clearMrtZones(){

        int returnVal = 0;
            try {

                if (database != null && database.isOpen()) {
                    returnVal = database.delete("table_mrt_zones", null, null);

                }

            } catch (Exception e) {
            }

        return returnVal;

    }

    int removeDisabledZone(String zoneId){

        synchronized (lock) {

            int returnVal = 0;

            try {

                if (database != null && database.isOpen()) {
                    // The zone id is bound as a parameter; the count is 0 when the id was not
                    // disabled.
                    returnVal = database.delete("table_disabled_zones", "zone_id = ?", new String[]{zoneId});

                }

            } catch (Exception e) {
            }
            return returnVal;
        }
    }

    int removeMrtZone(String zoneId){


        int returnVal = 0;

        try {

            if (database != null && database.isOpen()) {
                returnVal = database.delete("table_mrt_zones", "zone_id = ?", new String[]{zoneId});

            }

        } catch (Exception e) {
        }
        return returnVal;


    }

    boolean isZoneDisabled(String zoneId) {

        synchronized (lock) {
            Cursor cursor = null;
            boolean isDisabled = false;

            try {

                // A missing database makes this call throw, and the catch below turns that into
                // false, as it does for any query error.
                cursor = database.rawQuery("SELECT * FROM table_disabled_zones WHERE zone_id=?", new String[]{zoneId});
                if (cursor != null && cursor.getCount() > 0) {
                    isDisabled = true;
                }


            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return isDisabled;
        }
    }

    void storeMrtZone(String zoneId, long timeCrossed) throws DataStoreException{


            ContentValues values = new ContentValues();
            values.put("zone_id", zoneId);
            // replace inserts the row or overwrites the one with the same zone_id primary key, so
            // storing a zone again updates its time.
            values.put("time_crossed", timeCrossed);

            if (database != null && database.isOpen()) {
                // A local result: this method runs outside the lock, where the shared one could be
                // overwritten between the write and the check.
                long replaceResult = database.replace("table_mrt_zones", null, values);
                if (replaceResult == -1) throw new DataStoreException("Unable to store mrt data");
            }

        }
    }
