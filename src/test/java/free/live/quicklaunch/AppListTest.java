package free.live.quicklaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Background work of the app's tasks runs in the calling thread; results still go
		// through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void install(String pkg, String label, long installed) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.firstInstallTime = installed;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(context.getPackageManager()).installPackage(info);
		shadowOf(context.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	private void store(String name, int timesUsed, boolean favourite, boolean visible, int onDevice) {
		AppRecord record = new AppRecord();
		record.appname = name;
		record.pname = "com.example." + name.toLowerCase();
		record.timesUsed = timesUsed;
		record.favourite = favourite;
		record.visible = visible;
		record.onDevice = onDevice;
		new AppDB(context).addItems(new ArrayList<>(Collections.singletonList(record)));
	}

	private AppList start() {
		AppList activity = Robolectric.buildActivity(AppList.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private View row(AppList activity, String name) {
		ListView list = activity.findViewById(R.id.list_view);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (activity.adapter.getItem(list.getFirstVisiblePosition() + i).appname.equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not shown");
	}

	private void tap(AppList activity, String name) {
		ListView list = activity.findViewById(R.id.list_view);
		View row = row(activity, name);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private void chooseFromContextMenu(AppList activity, String name, int title) {
		ListView list = activity.findViewById(R.id.list_view);
		list.showContextMenuForChild(row(activity, name));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().equals(activity.getString(title))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void search(AppList activity, String text, int shown) throws InterruptedException {
		activity.inputSearch.setText(text);
		// The adapter filters on a worker thread and hands the result to the main looper.
		for (int i = 0; i < 300 && activity.adapter.getCount() != shown; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(shown, activity.adapter.getCount());
	}

	private AppRecord stored(String name) {
		for (AppRecord record : new AppDB(context).getInstalledAppsDB(0)) {
			if (record.appname.equals(name)) {
				return record;
			}
		}
		throw new AssertionError(name + " not stored");
	}

	private String stats(AppList activity) {
		return ((TextView) activity.findViewById(R.id.stats)).getText().toString();
	}

	@Test
	public void firstRunScansLauncherAppsIntoTable() {
		install("com.example.alpha", "Alpha", 1000L);
		install("com.example.beta", "Beta", 2000L);
		AppList activity = start();

		assertTrue(ShadowToast.showedToast(context.getString(R.string.launch_note)));
		assertEquals(AppList.dialogMarker.getMax(), AppList.dialogMarker.getProgress());
		ArrayList<AppRecord> stored = new AppDB(context).getInstalledAppsDB(0);
		int n = stored.size();
		assertTrue(n >= 2);
		assertEquals("Alpha", stored.get(0).appname);
		assertEquals("com.example.alpha", stored.get(0).pname);
		assertEquals("1.0", stored.get(0).versionName);
		assertEquals(1000L, stored.get(0).installed);
		assertEquals(1, stored.get(0).onDevice);
		assertEquals("Launchable Items: " + n + "  | Total: " + n, stats(activity));
		assertEquals(n, activity.adapter.getCount());
	}

	@Test
	public void settingsChosenAreUsedByNextStart() {
		install("com.example.alpha", "Alpha", 1000L);
		install("com.example.beta", "Beta", 2000L);
		AppList activity = start();

		shadowOf(activity).clickMenuItem(Menu.FIRST + 5);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
		assertTrue(((CheckBoxPreference) settings.findPreference("show_launch_message")).isChecked());
		((ListPreference) settings.findPreference("default_filter")).setValue("0");
		((ListPreference) settings.findPreference("order_apps_by")).setValue("3");

		AppList next = start();
		int n = next.adapter.getCount();
		assertEquals("All Items: " + n + "  | Total: " + n, stats(next));
		assertEquals("Beta", next.adapter.getItem(0).appname);
		assertEquals("Alpha", next.adapter.getItem(1).appname);
	}

	@Test
	public void firstSessionChangesAreSaved() {
		install("com.example.alpha", "Alpha", 1000L);
		install("com.example.beta", "Beta", 2000L);
		AppList activity = start();

		tap(activity, "Alpha");
		row(activity, "Beta").findViewById(R.id.favourite).performClick();

		AppRecord alpha = stored("Alpha");
		assertEquals(1, alpha.timesUsed);
		assertTrue(alpha.dateLastUsed > 0);
		assertTrue(stored("Beta").favourite);
	}

	@Test
	public void installActsOnTheRowShownWhileSearching() throws InterruptedException {
		store("Alpha", 0, false, true, 0);
		store("Bravo", 0, false, true, 0);
		AppList activity = start();
		shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
		search(activity, "BRA", 1);

		chooseFromContextMenu(activity, "Bravo", R.string.app_install);

		assertEquals(1, stored("Bravo").onDevice);
		assertEquals(0, stored("Alpha").onDevice);
		assertTrue(ShadowToast.showedToast(context.getString(R.string.install_message)));
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.bravo", market.getDataString());
	}
}
