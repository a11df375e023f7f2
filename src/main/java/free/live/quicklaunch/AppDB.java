/*
 * Keeps a lasting record of each known app in one SQLite table, holding values the platform does
 * not keep, such as last use, launch count and the favourite and visible flags. SQLiteOpenHelper
 * creates the table on first open and onUpgrade migrates older versions. Each write method opens
 * the writable database, applies its changes and closes it again, while getInstalledAppsDB reads
 * every row back into AppRecord objects in one of four sort orders. backupDB copies the database
 * file to external storage.
 */
package free.live.quicklaunch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/*
 App DB stores details of apps known about. The OS does not preserve some of the details, we just want to keep hold of
 them. For e.g. lastUsed date etc.
 */

@SuppressWarnings("WeakerAccess")
public class AppDB extends SQLiteOpenHelper {

    /**
     * File name passed to SQLiteOpenHelper; backupDB reuses it as the backup file name, and its
     * source path ends in the same name.
     */
    private static final String DATABASE_NAME = "apps";

    // keep the version number up to date, when changing DB structure, increase this value
    static final int DB_VERSION = 3;

    static final String APP_TBL = "appTbl";

    static final String APPNAME = "appName";
    static final String PNAME = "pName";
    static final String VERSION = "appVersion";
    static final String INSTALLED = "dateInstalled";
    static final String LASTUSED = "dateLastUsed";
    static final String TIMESUSED = "timesUsed";
    static final String FAVOURITE = "favourite";
    /**
     * The column is spelled "visable" in the schema while AppRecord uses visible; renaming the
     * constant would point at a column that existing databases do not have.
     */
    static final String VISABLE = "visable";
    static final String TAGS = "tags";
    /**
     * Added in version 3 by onUpgrade; uninstallDBItem sets it to 0 and onUpgrade sets it to 1 for
     * rows that already exist.
     */
    static final String ONDEVICE = "onDevice";

    /**
     * All select queries list the same columns and differ only in ORDER BY; getInstalledAppsDB
     * looks columns up by name, so their order in the list does not matter to it.
     */
    static final String SELECT_ALL = "SELECT _ID, " + APPNAME + ", pname, " + VERSION + ", "
            + INSTALLED + ", " + LASTUSED + ", " + TIMESUSED + ", " + FAVOURITE + ", " + VISABLE + ", " + TAGS + ", " + ONDEVICE + " FROM " + APP_TBL + " ORDER BY " + APPNAME;

    /**
     * Most recently used first.
     */
    static final String SELECT_ALL_DATE = "SELECT _ID, " + APPNAME + ", pname, " + VERSION + ", "
            + INSTALLED + ", " + LASTUSED + ", " + TIMESUSED + ", " + FAVOURITE + ", " + VISABLE + ", " + TAGS + ", " + ONDEVICE + " FROM " + APP_TBL + " ORDER BY " + LASTUSED + " DESC";

    /**
     * Highest launch count first.
     */
    static final String SELECT_ALL_USED = "SELECT _ID, " + APPNAME + ", pname, " + VERSION + ", "
            + INSTALLED + ", " + LASTUSED + ", " + TIMESUSED + ", " + FAVOURITE + ", " + VISABLE + ", " + TAGS + ", " + ONDEVICE + " FROM " + APP_TBL + " ORDER BY " + TIMESUSED + " DESC";

    /**
     * Newest install first.
     */
    static final String SELECT_ALL_INSTALLED = "SELECT _ID, " + APPNAME + ", pname, " + VERSION + ", "
            + INSTALLED + ", " + LASTUSED + ", " + TIMESUSED + ", " + FAVOURITE + ", " + VISABLE + ", " + TAGS + ", " + ONDEVICE + " FROM " + APP_TBL + " ORDER BY " + INSTALLED + " DESC";

    // same query as SELECT_ALL_INSTALLED
    static final String SELECT_ALL_NOTINSTALLED = "SELECT _ID, " + APPNAME + ", pname, " + VERSION + ", "
            + INSTALLED + ", " + LASTUSED + ", " + TIMESUSED + ", " + FAVOURITE + ", " + VISABLE + ", " + TAGS + ", " + ONDEVICE + " FROM " + APP_TBL + " ORDER BY " + INSTALLED + " DESC";


    public AppDB(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Dates and counts are INTEGER columns, and the two flags are INTEGER 0 or 1; _id is the
        // key updateStats matches on.
        final String CREATE_APPS_TABLE = "CREATE TABLE " + APP_TBL +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                APPNAME + " TEXT, " +
                PNAME + " TEXT, " +
                VERSION + " TEXT, " +
                INSTALLED + " INTEGER, " +
                LASTUSED + " INTEGER, " +
                TIMESUSED + " INTEGER, " +
                FAVOURITE + " INTEGER, " +
                VISABLE + " INTEGER, " +
                TAGS + " TEXT, " +
                ONDEVICE + " INTEGER); ";

        // Execute the query.
        db.execSQL(CREATE_APPS_TABLE);

    }

    @Override
    public void onOpen(SQLiteDatabase db) {

        super.onOpen(db);
        // Note: Any graceful handling of open DB errors should go here
    }

    /**
     * Drops the table and rebuilds it empty through onCreate, losing all stored stats; the caller
     * supplies an open writable database and keeps it open.
     */
    public void deleteDB(SQLiteDatabase db) {

        String query = "DROP TABLE IF EXISTS " + APP_TBL;
        db.execSQL(query);

        onCreate(db);

    }

    public void setOnDeviceVersion(String pName, int onDevice, String version) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(ONDEVICE, onDevice);
        values.put(VERSION, version);

        // Updates every row whose package name matches; an unknown name changes nothing.
        db.update(APP_TBL, values, PNAME + "=?", new String[]{pName});

        db.close();

    }

    public void updateStats(AppRecord appRecord) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Writes all six mutable columns at once, so a change to one flag also saves the record's
        // current last-used date, launch count, device state and version.
        values.put(LASTUSED, appRecord.dateLastUsed);
        values.put(TIMESUSED, appRecord.timesUsed);
        values.put(FAVOURITE, appRecord.favourite);
        values.put(ONDEVICE, appRecord.onDevice);
        values.put(VISABLE, appRecord.visible);
        values.put(VERSION, appRecord.versionName);

        // Matches by _id, so the record must carry the id it was loaded or inserted with; an id
        // with no row changes nothing.
        db.update(APP_TBL, values, "_id='" + appRecord.id + "'", null);

        db.close();

    }

    /*
        Set the OnDevice value of records to be 0 as the user has uninstalled their app
     */
    public int uninstallDBItem(ArrayList<String> pNames) {
        int uninstalled;

        SQLiteDatabase db = this.getWritableDatabase();

        // One update per package name, and a name with no row is passed over silently; rows are
        // kept rather than deleted, so usage history survives an uninstall.
        for (int i = 0; i < pNames.size(); i++) {
            String pNamesArray[] = {pNames.get(i)};
            ContentValues values = new ContentValues();
            values.put(ONDEVICE, "0");
            db.update(APP_TBL, values, PNAME + "=?", pNamesArray);
        }

        uninstalled = 0;

        db.close();

        return uninstalled;
    }

    public int deleteDBItem(ArrayList<String> pNames) {
        int deleted;

        SQLiteDatabase db = this.getWritableDatabase();

        for (int i = 0; i < pNames.size(); i++) {
            // Removes rows outright, unlike uninstallDBItem; if a package name appears in several
            // rows, all of them are deleted.
            db.delete(APP_TBL, PNAME + "=?", new String[]{pNames.get(i)});
        }

        deleted = 0;

        db.close();

        return deleted;
    }

    /*
        Load pname and appname etc into appTbl
     */
    public int addItems(ArrayList<AppRecord> appList) {

        int added;

        SQLiteDatabase db = this.getWritableDatabase();

        // Each record is inserted as a new row with no duplicate check, so adding the same package
        // twice gives two rows.
        for (int i = 0; i < appList.size(); i++) {

            ContentValues values = new ContentValues();
            values.put(APPNAME, appList.get(i).appname);
            values.put(PNAME, appList.get(i).pname);
            values.put(VERSION, appList.get(i).versionName);
            values.put(INSTALLED, appList.get(i).installed);
            values.put(LASTUSED, appList.get(i).dateLastUsed);
            values.put(TIMESUSED, appList.get(i).timesUsed);
            values.put(TAGS, appList.get(i).tags);
            values.put(ONDEVICE, appList.get(i).onDevice);

            // Flags are stored explicitly as 1 or 0 to match the != 0 test used when they are read
            // back.
            if (appList.get(i).visible) {
                values.put(VISABLE, 1);
            } else {
                values.put(VISABLE, 0);
            }

            if (appList.get(i).favourite) {
                values.put(FAVOURITE, 1);
            } else {
                values.put(FAVOURITE, 0);
            }

            // The new row id is stored on the record so later updateStats calls can find it;
            // insert returns -1 when the row could not be written.
            appList.get(i).id = db.insert(APP_TBL, null, values);

        }

        // return the number of records processed
        added = appList.size();

        db.close();

        return added;

    }

    /*
        Fetch all apps from db and return an ArrayList of AppRecord's
       */
    public ArrayList<AppRecord> getInstalledAppsDB(int orderBy) {

        Cursor cursor = null;

        // select all apps, sorted by the order command sent to this method
        SQLiteDatabase db = this.getReadableDatabase();

        // 0 sorts by name, 1 by launch count, 2 by last use and 3 by install date; for example,
        // orderBy 2 runs SELECT_ALL_DATE, most recent use first.
        switch (orderBy) {
            case 0:
                cursor = db.rawQuery(SELECT_ALL, null);
                break;
            case 1:
                cursor = db.rawQuery(SELECT_ALL_USED, null);
                break;
            case 2:
                cursor = db.rawQuery(SELECT_ALL_DATE, null);
                break;
            case 3:
                cursor = db.rawQuery(SELECT_ALL_INSTALLED, null);
                break;
            default:
                break;
        }

        // Column indexes are resolved once by name before the loop rather than for each row.
        int indexID = cursor.getColumnIndex("_id");
        int indexName = cursor.getColumnIndex(APPNAME);
        int indexPackage = cursor.getColumnIndex(PNAME);
        int indexVersion = cursor.getColumnIndex(VERSION);
        int indexInstalled = cursor.getColumnIndex(INSTALLED);
        int indexLastUsed = cursor.getColumnIndex(LASTUSED);
        int indexTimesUsed = cursor.getColumnIndex(TIMESUSED);
        int indexFavourite = cursor.getColumnIndex(FAVOURITE);
        int indexVisable = cursor.getColumnIndex(VISABLE);
        int indexTags = cursor.getColumnIndex(TAGS);
        int indexOnDevice = cursor.getColumnIndex(ONDEVICE);

        ArrayList<AppRecord> apps = new ArrayList<>();

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            AppRecord record = new AppRecord();

            record.id = cursor.getInt(indexID);
            record.appname = cursor.getString(indexName);
            record.pname = cursor.getString(indexPackage);
            record.versionName = cursor.getString(indexVersion);
            // The two date columns are read as text and parsed into long values.
            record.installed = Long.parseLong(cursor.getString(indexInstalled));
            record.dateLastUsed = Long.parseLong(cursor.getString(indexLastUsed));
            record.timesUsed = cursor.getInt(indexTimesUsed);
            record.tags = cursor.getString(indexTags);
            record.onDevice = cursor.getInt(indexOnDevice);

            // Any nonzero integer counts as true.
            record.visible = cursor.getInt(indexVisable) != 0;
            record.favourite = cursor.getInt(indexFavourite) != 0;

            apps.add(record);
            cursor.moveToNext();
        }
        // Make sure we close the cursor
        cursor.close();

        db.close();

        Log.i("CopyDBtoArray", "DB Copied");

        return apps;

    }

    // upgrade the database to the version specified in the constant DB_VERSION
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only the step from version 2 is handled: it adds onDevice with a default of 0, then sets
        // it to 1 on every existing row, marking every app already stored as on the device.
        if (oldVersion == 2 && newVersion > 2) {

            String newColumn = ONDEVICE;
            String newColumnType = "INTEGER";
            int defaultValue = 0;

            db.execSQL("ALTER TABLE " + APP_TBL + " ADD COLUMN " + newColumn
                    + " " + newColumnType + " DEFAULT " + defaultValue);

            ContentValues cv = new ContentValues();
            cv.put(ONDEVICE, 1);

            db.update(APP_TBL, cv, null, null);

            Log.i("dbUpdate", "from v2 to v3");
        }
    }

    /**
     * Copies the database file byte for byte into a quicklaunch folder on external storage; it
     * returns false when storage is not writable or when any exception is thrown, since exceptions
     * are swallowed here.
     */
    public static boolean backupDB() {

        boolean result = false;

        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // This path is relative to the platform data directory and names the app package
                // and the database file directly.
                String currentDBPath = "/data/free.live.quicklaunch/databases/apps";
                String backupDBPath = "/data/quicklaunch/";

                File backupFolder = new File(sd + backupDBPath);

                if (!backupFolder.exists()) {
                    backupFolder.mkdirs();
                }

                File currentDB = new File(data, currentDBPath);

                File backupDB = new File(sd, backupDBPath + DATABASE_NAME);

                if (currentDB.exists()) {
                    // Try-with-resources closes both channels even if the transfer throws;
                    // transferFrom copies src.size() bytes starting at position 0.
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                }
                result = true;
            }

        } catch (Exception ignored) {
        }

        return result;

    }

}
