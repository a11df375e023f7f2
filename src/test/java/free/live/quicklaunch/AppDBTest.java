/*
 * Checks AppDB against a real SQLite file under Robolectric: one test builds a version-2 "apps"
 * database by hand and reads it back through AppDB, the other stores three records and reads them
 * back with each order code. Records go in through addItems and come out through
 * getInstalledAppsDB, so both tests cover the write and read paths together.
 */
package free.live.quicklaunch;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDBTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void upgradeFromVersionTwoPutsEveryRowOnDevice() {
		// The file is created before any AppDB opens it, so AppDB sees an existing version-2
		// database and must upgrade it rather than create a fresh one.
		File file = context.getDatabasePath("apps");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// This table has no onDevice column; the test expects reading after the upgrade to report
		// 1 for every old row.
		db.execSQL("CREATE TABLE appTbl (_id INTEGER PRIMARY KEY AUTOINCREMENT, appName TEXT, pName TEXT,"
				+ " appVersion TEXT, dateInstalled INTEGER, dateLastUsed INTEGER, timesUsed INTEGER,"
				+ " favourite INTEGER, visable INTEGER, tags TEXT)");
		for (String name : new String[]{"Alpha", "Beta"}) {
			ContentValues row = new ContentValues();
			row.put("appName", name);
			row.put("dateInstalled", 1);
			row.put("dateLastUsed", 0);
			db.insert("appTbl", null, row);
		}
		db.setVersion(2);
		db.close();

		ArrayList<AppRecord> apps = new AppDB(context).getInstalledAppsDB(0);

		assertEquals(2, apps.size());
		assertEquals(1, apps.get(0).onDevice);
		assertEquals(1, apps.get(1).onDevice);
	}

	@Test
	public void eachOrderCodeSortsItsOwnWay() {
		ArrayList<AppRecord> records = new ArrayList<>();
		// The three values differ in each field, so every order code gives a distinct sequence:
		// code 1 ranks timesUsed 3, 2, 1 (Bravo, Charlie, Alpha), code 2 ranks lastUsed 3, 2, 1
		// (Charlie, Alpha, Bravo), and code 3 ranks installed 3, 2, 1 (Charlie, Bravo, Alpha).
		records.add(record("Alpha", 1, 2, 1));
		records.add(record("Bravo", 3, 1, 2));
		records.add(record("Charlie", 2, 3, 3));
		AppDB appDB = new AppDB(context);
		appDB.addItems(records);

		// Code 0 sorts by name, so the result is Alpha, Bravo, Charlie.
		assertEquals(List.of("Alpha", "Bravo", "Charlie"), names(appDB, 0));
		assertEquals(List.of("Bravo", "Charlie", "Alpha"), names(appDB, 1));
		assertEquals(List.of("Charlie", "Alpha", "Bravo"), names(appDB, 2));
		assertEquals(List.of("Charlie", "Bravo", "Alpha"), names(appDB, 3));
	}

	private AppRecord record(String name, int timesUsed, long lastUsed, long installed) {
		AppRecord record = new AppRecord();
		record.appname = name;
		record.timesUsed = timesUsed;
		record.dateLastUsed = lastUsed;
		record.installed = installed;
		return record;
	}

	private List<String> names(AppDB appDB, int orderBy) {
		List<String> names = new ArrayList<>();
		for (AppRecord record : appDB.getInstalledAppsDB(orderBy)) {
			names.add(record.appname);
		}
		return names;
	}
}
