/*
 * A single activity lists the device's apps with usage statistics stored in a local database
 * through AppDB. On first run, when the app table is empty, GetAppList scans launcher activities
 * and CreateNewDB stores the results. On later runs the list is loaded from the database and
 * SyncAppList reconciles it with what is installed. appList always holds every record, and
 * getAppListFiltered copies the matching subset into appListFiltered and rebuilds the adapter.
 * Options menu items switch the filter or start a sync, and a long-press context menu shows info,
 * uninstalls, or opens the store listing.
 */
package free.live.quicklaunch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class AppList extends AppCompatActivity {

	/**
	 * These ids are shared by both menus. In the options menu they select the launchable,
	 * favourite and deleted filters. In the context menu they mean show info, uninstall and
	 * install.
	 */
	private static final int SHOW_ID = Menu.FIRST + 1;
	private static final int UNINSTALL_ID = Menu.FIRST + 2;
	private static final int INSTALL_ID = Menu.FIRST + 3;

	private ListView appListView;
	ArrayList<AppRecord> appList;
	ArrayList<AppRecord> appListFiltered;
	ArrayAdapter<AppRecord> adapter;
	EditText inputSearch;
	/**
	 * Filter code read by getAppListFiltered: 0 all on device, 1 launchable, 2 favourites, 3 no
	 * longer on device. It also decides which context menu entries are enabled.
	 */
	int filterType = 1;
	boolean getSysPackages = false;
	/**
	 * Passed to AppDB.getInstalledAppsDB to choose the sort order of the loaded list.
	 */
	int orderBy = 1;
	boolean launchMessage = true;
	/**
	 * Static and shared by GetAppList and SyncAppList; each task replaces it in onPreExecute and
	 * dismisses it in onPostExecute.
	 */
	static ProgressDialog progressDialog;
	boolean dBListReady = false;
	String divider = ": ";
	/**
	 * Set by the sync menu item and read by SyncAppList to also refresh the stored version of apps
	 * already known. Cleared when the sync finishes.
	 */
	boolean fullSync = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setIcon(R.mipmap.ic_launcher);
		}
		// Preferences are read before createAppArrayDB because loading and filtering use orderBy
		// and filterType.
		setPreferences();
		if (launchMessage) {
			showMessage(getString(R.string.launch_note));
		}
		createAppArrayDB();
	}

	private void setPreferences() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		launchMessage = prefs.getBoolean("show_launch_message", true);

		// Both preferences are stored as strings, so a non-numeric value makes parseInt throw
		// NumberFormatException.
		filterType = Integer.parseInt(Objects.requireNonNull(prefs.getString("default_filter", "1")));

		orderBy = Integer.parseInt(Objects.requireNonNull(prefs.getString("order_apps_by", "1")));
	}

	/**
	 * Builds a fresh list on every call, assigns it to appListFiltered, updates the stats line and
	 * rebinds the adapter. For example, with 10 records of which 7 are on the device and visible,
	 * filter 1 shows 7 rows and the stats line ends with the counts 7 and 10.
	 */
	private void getAppListFiltered(int flt) {
		ArrayList<AppRecord> fltrLst = new ArrayList<>();
		if (appListFiltered != null) {
			appListFiltered.clear();
		}
		fltrLst.clear();
		String stat = null;
		switch (flt) {
			// onDevice 0 marks a record whose app was removed. Filters 0–2 exclude those records,
			// and filter 3 shows only them.
			case 0: // all on the device
				for (int i = 0; i < appList.size(); i++) {
					if (appList.get(i).onDevice != 0) {
						fltrLst.add(appList.get(i));
					}
				}

				stat = getString(R.string.all);
				break;
			case 1: // launchable only
				for (int i = 0; i < appList.size(); i++) {
					if (appList.get(i).visible && appList.get(i).onDevice != 0) {
						fltrLst.add(appList.get(i));
					}
				}
				stat = getString(R.string.launchable);
				break;
			case 2: // favourites only
				for (int i = 0; i < appList.size(); i++) {
					if (appList.get(i).favourite && appList.get(i).onDevice != 0) {
						fltrLst.add(appList.get(i));
					}
				}
				stat = getString(R.string.favourite);
				break;
			case 3: // no longer on device
				for (int i = 0; i < appList.size(); i++) {
					if (appList.get(i).onDevice == 0) {
						fltrLst.add(appList.get(i));
					}
				}
				stat = getString(R.string.deleted);
				break;
		}
		appListFiltered = fltrLst;
		stat += " " + getString(R.string.items) + ": " + fltrLst.size() + "  | " + getString(R.string.total_items)
				+ ": " + appList.size();
		((TextView) findViewById(R.id.stats)).setText(stat);
		callAdapter();
	}

	/**
	 * Only the row count of appTbl is used. Zero rows means first run, so the installed apps are
	 * scanned. Otherwise the stored list is loaded and then synced with the device.
	 */
	private void createAppArrayDB() {
		AppDB appDB = new AppDB(this);
		SQLiteDatabase db = appDB.getReadableDatabase();

		String sql = "SELECT _ID, appName, pname, appVersion, dateInstalled,"
				+ " dateLastUsed, timesUsed, favourite, visable, tags, " + "onDevice FROM appTbl ORDER BY appName";

		Cursor cursor = db.rawQuery(sql, null);

		int num = cursor.getCount();
		appDB.close();
		cursor.close();

		if (num == 0) {
			// Runs asynchronously; appList stays null until GetAppList.onPostExecute assigns it.
			getInstalledApps();
		} else {
			// get list and sync appTbl
			getAppsDB();
			this.dBListReady = true;
			syncAppsList();
		}
	}

	/**
	 * Passes SyncAppList a separate list of package names, which the task consumes while matching.
	 * Any names left over are the apps no longer installed.
	 */
	private void syncAppsList() {
		ArrayList<String> pNameList = new ArrayList<>();
		for (int i = 0; i < appList.size(); i++) {
			pNameList.add(appList.get(i).pname);
		}
		SyncAppList sTbl = new SyncAppList();
		sTbl.execute(pNameList);
	}

	/**
	 * Linear search by package name; returns the first match or -1.
	 */
	private int findAppPosition(String pname) {
		int pos = -1;
		for (int i = 0; i < appList.size(); i++) {
			if (appList.get(i).pname.equals(pname)) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * Records a use: it stamps the current time as last used, increments the count, writes both
	 * through AppDB and refreshes the visible rows. Unknown packages are ignored.
	 */
	private void updateStats(String pname) {
		int pos = findAppPosition(pname);
		if (pos != -1) {
			Calendar cal = Calendar.getInstance();
			appList.get(pos).dateLastUsed = cal.getTimeInMillis();
			appList.get(pos).timesUsed += 1;
			AppDB appDB = new AppDB(this);
			appDB.updateStats(appList.get(pos));
			appDB.close();
			adapter.notifyDataSetChanged();
		}
	}

	private void callAdapter() {
		appListView = findViewById(R.id.list_view);
		appListView.requestFocus();
		// A new adapter is created over the current appListFiltered on every call, so the search
		// filter always applies to the latest subset.
		adapter = new AppAdapter(this, appListFiltered);
		boolean searchWatched = inputSearch != null;
		inputSearch = findViewById(R.id.inputSearch);
		appListView.setAdapter(adapter);
		registerForContextMenu(appListView);
		// A tap counts as a use before the launch is attempted, so the statistics change even when
		// the package has no launch intent.
		appListView.setOnItemClickListener((parent, view, position, id) -> {
			AppRecord c = (AppRecord) parent.getItemAtPosition(position);
			updateStats(c.pname);
			launchApp(c.appname, c.pname);
		});

		// Add text changed listener to filter-EditText, on the first call only: the one watcher
		// filters whichever adapter is current.
		if (searchWatched) {
			return;
		}
		inputSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.getFilter().filter(s); // Call back the Adapter with
												// current character to
												// Filter
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					appListView.clearTextFilter();
				}
			}
		});
	}

	void launchApp(String appname, String pname) {
		showMessage(getString(R.string.app_selected) + appname);
		Intent intent;
		PackageManager manager = this.getPackageManager();
		// getLaunchIntentForPackage returns null when the package has no launcher activity. In
		// that case only the toast above is shown.
		intent = manager.getLaunchIntentForPackage(pname);
		if (intent == null) {
			return;
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void showMessage(String msg) {
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, msg, duration);
		toast.show();
	}

	private String getAppPackageName(String appName) {
		String pn = null;
		for (int i = 0; i < appList.size(); i++) {
			if (appList.get(i).appname.equals(appName)) {
				pn = appList.get(i).pname;
			}
		}
		return pn;
	}

	/**
	 * Replaces appList with the database contents in orderBy order. Filtering runs only when rows
	 * exist, so an empty table leaves the displayed list untouched.
	 */
	private void getAppsDB() {
		AppDB appDB = new AppDB(this);
		if (appList != null) {
			appList.clear();
		}
		appList = appDB.getInstalledAppsDB(this.orderBy); // get the list
		appDB.close();
		if (appList.size() > 0)
			getAppListFiltered(filterType);
	}

	/**
	 * Hides the visible check box and tests whether thisApp is launchable
	 */
	public boolean launchable(String thisApp) {
		CheckBox appview = findViewById(R.id.visible);
		appview.setVisibility(View.GONE);
		Intent mIntent = getPackageManager().getLaunchIntentForPackage(thisApp);
		return mIntent != null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(1, Menu.FIRST, Menu.FIRST, R.string.show_all);
		menu.add(2, SHOW_ID, Menu.FIRST, R.string.show_lnch);
		menu.add(3, UNINSTALL_ID, Menu.FIRST, R.string.show_fav);
		menu.add(4, INSTALL_ID, Menu.FIRST, R.string.show_deleted);
		menu.add(5, Menu.FIRST + 4, Menu.FIRST, R.string.sync_list);
		menu.add(6, Menu.FIRST + 5, Menu.FIRST, R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Each filter item stores the code before refiltering, so onResume and the context
			// menu use the same filter.
			case Menu.FIRST: // ALL LIST
				filterType = 0;
				getAppListFiltered(filterType);
				return true;
			case SHOW_ID: // LAUNCHABLES LIST
				filterType = 1;
				getAppListFiltered(filterType);
				return true;
			case UNINSTALL_ID: // FAVOURITE LIST
				filterType = 2;
				getAppListFiltered(filterType);
				return true;
			case INSTALL_ID: // Deleted List
				filterType = 3;
				getAppListFiltered(filterType);
				return true;
			// A sync started from the menu is a full sync, which also rewrites the on-device flag
			// and version of known apps.
			case Menu.FIRST + 4:
				this.fullSync = true;
				syncAppsList();
				return true; // Sync app list
			case Menu.FIRST + 5:
				startSettings();
				return true; // Settings
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * appList is null while the first-run scan is still running, so refiltering waits until a list
	 * exists. Otherwise returning from settings or another app redraws the current filter.
	 */
	public void onResume() {
		super.onResume();
		if (appList != null) {
			getAppListFiltered(filterType);
		}
	}

	private void startSettings() {
		Intent settingsActivity = new Intent(getApplicationContext(), SettingsActivity.class);
		startActivity(settingsActivity);
	}

	private void getInstalledApps() {
		GetAppList pi = new GetAppList(this);
		pi.execute();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.app_menu);
		menu.add(1, SHOW_ID, 0, getString(R.string.show_app_info));
		menu.add(2, UNINSTALL_ID, 0, getString(R.string.app_uninstall));
		menu.add(3, INSTALL_ID, 0, getString(R.string.app_install));
		// Uninstall (group 2) is enabled on every view except the deleted list. Install (group 3)
		// is enabled only on the deleted list.
		if (filterType == 3) {
			menu.setGroupEnabled(2, false);
		} else {
			menu.setGroupEnabled(2, true);
		}
		if (filterType != 3) {
			menu.setGroupEnabled(3, false);
		} else {
			menu.setGroupEnabled(3, true);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		long id;
		AdapterView.AdapterContextMenuInfo info;
		switch (item.getItemId()) {
			case SHOW_ID:
				// The menu info's id is used as the index into the current adapter, which holds
				// the filtered list.
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				id = info.id;
				showAppDiag(id);
				return true;
			case UNINSTALL_ID:
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				id = info.id;
				uninstallApp(id);
				return true;
			case INSTALL_ID:
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				id = info.id;
				installApp(id);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Marks the record as on device, records a use, refreshes the list and then opens the store
	 * listing through a market: URI for the package.
	 */
	private void installApp(long id) {
		String pn = null;
		if (id > -1)
			pn = adapter.getItem((int) id).pname;

		if (pn != null) {
			int pos = findAppPosition(pn);
			appList.get(pos).onDevice = 1;
			updateStats(pn);
			showMessage(getString(R.string.install_message));
			getAppListFiltered(filterType);
			Intent intent = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("market://details?id=" + pn));
			startActivity(intent);
		}
	}

	private void uninstallApp(long id) {
		String pn = null;
		ArrayList<String> list = new ArrayList<>();
		AppDB adb = new AppDB(this);
		if (id > -1) {
			pn = adapter.getItem((int) id).pname;
			list.add(pn);
		}
		if (pn != null) {
			// ACTION_DELETE with a package: URI asks the system to uninstall the package.
			// startActivity returns at once, so the record and its database row are marked
			// off-device as soon as the request is sent.
			try {
				Intent intent = new Intent(Intent.ACTION_DELETE);
				intent.setData(Uri.parse("package:" + pn));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int pos = findAppPosition(pn);
			appList.get(pos).onDevice = 0;
			adb.uninstallDBItem(list);
			getAppListFiltered(filterType);
		}
	}

	/**
	 * Fills the info layout with the package name, version, install date, last-used date and use
	 * count, each prefixed with divider. The row tableRow6 is hidden.
	 */
	private void showAppDiag(long id) {
		if (id > -1) {
			AppRecord app = adapter.getItem((int) id);
			String pName = divider + app.pname;
			String vName = divider + app.versionName;
			String instD = divider + app.getInstallDate();
			String lastD = divider + app.getLastUsedDate();
			String timeUsed = divider + app.timesUsed;

			LayoutInflater factory = LayoutInflater.from(this);
			final View infoView = factory.inflate(R.layout.show_info, null);
			final TextView appPName = infoView.findViewById(R.id.packNameText);
			final TextView appVName = infoView.findViewById(R.id.appVersionText);
			final TextView appInstD = infoView.findViewById(R.id.appInstallText);
			final TextView appLUsed = infoView.findViewById(R.id.appLUsedText);
			final TextView appTUsed = infoView.findViewById(R.id.appTUsedText);
			TableRow tableRow = infoView.findViewById(R.id.tableRow6);

			appPName.setText(pName);
			appVName.setText(vName);
			appInstD.setText(instD);
			appLUsed.setText(lastD);
			appTUsed.setText(timeUsed);
			tableRow.setVisibility(View.GONE);

			new AlertDialog.Builder(this).setTitle(app.appname).setView(infoView)
					.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
					}).show();
		}
	}

	/**
	 * First-run scan. The constructor queries launcher activities on the creating thread, and that
	 * count sets the progress bar maximum. The background step then builds one AppRecord per
	 * resolvable package.
	 */
	private class GetAppList extends AsyncTask<Void, Integer, ArrayList<AppRecord>> {
		WeakReference<Context> mContext;
		WeakReference<PackageManager> pm;
		Intent mainIntent;
		List<ResolveInfo> packs;

		public GetAppList(Context context) {
			this.mContext = new WeakReference<>(context);
			mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			pm = new WeakReference<>(getPackageManager());
			packs = pm.get().queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(this.mContext.get());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMax(packs.size());
			progressDialog.setTitle("Set up");
			progressDialog.setMessage("Getting app info..");
			progressDialog.show();
		}

		@Override
		protected ArrayList<AppRecord> doInBackground(Void... params) {
			ArrayList<AppRecord> list = new ArrayList<>();
			PackageInfo p = null;
			for (int i = 0; i < packs.size(); i++) {
				AppRecord newInfo = new AppRecord();
				ResolveInfo packageInfo = packs.get(i);
				try {
					p = getPackageManager().getPackageInfo(packageInfo.activityInfo.packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					continue;
				}
				if (!getSysPackages && packageInfo.activityInfo.packageName == null) {
					continue;
				}
				newInfo.appname = packageInfo.activityInfo.loadLabel(getPackageManager()).toString();
				newInfo.pname = packageInfo.activityInfo.packageName;
				newInfo.versionName = p.versionName;
				newInfo.versionCode = p.versionCode;
				newInfo.icon = packageInfo.activityInfo.applicationInfo.loadIcon(getPackageManager());
				newInfo.installed = p.firstInstallTime;
				newInfo.onDevice = 1;
				list.add(newInfo);
				// Progress is the count done, so it reaches the bar maximum of packs.size().
				publishProgress(i + 1);
			}
			return list;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}

		/**
		 * Runs on the UI thread. It installs the scanned list as appList, starts CreateNewDB to
		 * store it in the background and shows the list without waiting for the write.
		 */
		@Override
		protected void onPostExecute(ArrayList<AppRecord> result) {

			Toast.makeText(getApplicationContext(), "App list obtained.", Toast.LENGTH_LONG).show();
			progressDialog.dismiss();
			if (appList != null) {
				appList.clear();
			}
			appList = result;
			CreateNewDB cDB = new CreateNewDB();
			cDB.execute(appList);
			getAppListFiltered(filterType);
			callAdapter();
		}

	}

	/**
	 * Reconciles the stored list with installed launcher apps. Each installed package found in the
	 * passed name list is removed from that list. Packages not found become new records, and the
	 * names left at the end are marked uninstalled. For example, with stored a, b, c and installed
	 * b, c, d, the task adds d and marks a.
	 */
	private class SyncAppList extends AsyncTask<ArrayList<String>, Integer, Void> {
		Context mContext;
		PackageManager pm = getPackageManager();
		Intent mainIntent;
		List<ResolveInfo> packs;

		public SyncAppList() {
			this.mContext = AppList.this;
		}

		@Override
		protected void onPreExecute() {
			mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The launcher query runs in onPreExecute, on the UI thread, before the background
			// loop reads packs.
			packs = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setTitle("Sync");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(ArrayList<String>... params) {
			ArrayList<AppRecord> list = new ArrayList<>();
			AppDB adb = new AppDB(mContext);
			PackageInfo p = null;
			for (int i = 0; i < packs.size(); i++) {
				ResolveInfo packageInfo = packs.get(i);
				if (!getSysPackages && packageInfo.activityInfo.packageName == null) {
					continue;
				}
				try {
					p = getPackageManager().getPackageInfo(packageInfo.activityInfo.packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					continue;
				}
				int pos = findAppPosition(params[0], packs.get(i).activityInfo.packageName);
				if (pos == -1) {
					// New app not in database
					AppRecord newInfo = new AppRecord();
					newInfo.appname = packageInfo.activityInfo.loadLabel(getPackageManager()).toString();
					newInfo.pname = packageInfo.activityInfo.packageName;
					newInfo.versionName = p.versionName;
					newInfo.versionCode = p.versionCode;
					newInfo.icon = packageInfo.activityInfo.applicationInfo.loadIcon(getPackageManager());
					newInfo.installed = p.firstInstallTime;
					newInfo.onDevice = 1;
					list.add(newInfo);
				} else {
					if (fullSync) {
						adb.setOnDeviceVersion(packageInfo.activityInfo.packageName, 1, p.versionName);
					}
					// Removing the match both shortens later searches and leaves only missing
					// packages in params[0] for uninstallDBItem.
					params[0].remove(pos); // App exists in database
				}
			}
			// New records are inserted before the leftovers are marked, and both writes share one
			// AppDB that is closed afterwards.
			adb.addItems(list);
			adb.uninstallDBItem(params[0]);
			adb.close();
			return null;
		}

		private int findAppPosition(ArrayList<String> params, String pname) {
			int pos = -1;
			for (int i = 0; i < params.size(); i++) {
				if (params.get(i).equals(pname)) {
					pos = i;
					break;
				}
			}
			return pos;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}

		/**
		 * Reloads appList from the database so that new and removed apps appear, then resets
		 * fullSync so the next automatic sync is partial.
		 */
		@Override
		protected void onPostExecute(Void result) {
			getAppsDB();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			dBListReady = true;
			progressDialog.dismiss();
			fullSync = false;
		}
	}

	/**
	 * Writes the first-run scan into the database in the background. dBListReady becomes true only
	 * after the insert returns.
	 */
	private class CreateNewDB extends AsyncTask<ArrayList<AppRecord>, Void, Void> {
		@Override
		protected Void doInBackground(ArrayList<AppRecord>... params) {
			// A shallow copy of the list is taken before it is handed to addItems.
			ArrayList<AppRecord> aList = new ArrayList<>(params[0]);
			AppDB adb = new AppDB(AppList.this);
			adb.addItems(aList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dBListReady = true;
		}
	}
}
