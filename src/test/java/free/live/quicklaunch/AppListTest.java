/*
 * Drives AppList end to end under Robolectric, with fake packages registered in the shadow package
 * manager and records seeded straight into AppDB. Helpers start the activity, find list rows by
 * app name, tap them, open the context menu and pick entries by title, and read records back
 * through AppDB. Each test then asserts the list contents, the stats line, toasts, started intents
 * and stored fields. Every start idles the main looper, because the scan and load work posts its
 * results there. AppList's own launcher entry, listed as QuickLaunch, also appears in counts.
 */
package free.live.quicklaunch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

	/**
	 * Registers a package with a launcher activity named pkg + ".Main" and the given label, so
	 * launcher queries report it with version "1.0" and the given install time.
	 */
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

	/**
	 * Derives the package name as "com.example." plus the lowercased name, so "Alpha" gets the
	 * same package that install("com.example.alpha", ...) registers, and the stored record and the
	 * fake package refer to the same app.
	 */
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

	/**
	 * Idling after setup delivers the results that the background load posted to the main looper;
	 * without it the adapter could still be empty.
	 */
	private AppList start() {
		AppList activity = Robolectric.buildActivity(AppList.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Child views are only the rows that are laid out, so each child index is shifted by the first
	 * visible position to reach the adapter item it shows.
	 */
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

	/**
	 * The context menu opens as an AlertDialog whose list adapter holds the MenuItems, so the
	 * latest dialog is read right after it is opened.
	 */
	private ListAdapter contextMenu(AppList activity, String name) {
		ListView list = activity.findViewById(R.id.list_view);
		list.showContextMenuForChild(row(activity, name));
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
	}

	private void chooseFromContextMenu(AppList activity, String name, int title) {
		ListAdapter items = contextMenu(activity, name);
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().equals(activity.getString(title))) {
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean[] enabled(ListAdapter items) {
		boolean[] enabled = new boolean[items.getCount()];
		for (int i = 0; i < enabled.length; i++) {
			enabled[i] = ((MenuItem) items.getItem(i)).isEnabled();
		}
		return enabled;
	}

	/**
	 * Names are sorted so that the filter tests check membership without depending on the list
	 * order.
	 */
	private List<String> shown(AppList activity) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < activity.adapter.getCount(); i++) {
			names.add(activity.adapter.getItem(i).appname);
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Polls for up to 500 × 10 ms (about five seconds), idling the main looper each time, until
	 * the adapter reaches the expected count, then asserts that count.
	 */
	private void search(AppList activity, String text, int shown) throws InterruptedException {
		activity.inputSearch.setText(text);
		// The adapter filters on a worker thread and hands the result to the main looper.
		for (int i = 0; i < 500 && activity.adapter.getCount() != shown; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(shown, activity.adapter.getCount());
	}

	/**
	 * Reads through order code 0 and fails if no record has that name.
	 */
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
		// The progress dialog reaching its maximum shows the first-run scan finished.
		assertEquals(AppList.progressDialog.getMax(), AppList.progressDialog.getProgress());
		int n = new AppDB(context).getInstalledAppsDB(0).size();
		// At least 2, not exactly 2, because the app's own launcher entry is scanned too.
		assertTrue(n >= 2);
		AppRecord alpha = stored("Alpha");
		assertEquals("com.example.alpha", alpha.pname);
		assertEquals("1.0", alpha.versionName);
		assertEquals(1000L, alpha.installed);
		assertEquals(1, alpha.onDevice);
		assertEquals("Launchable Items: " + n + "  | Total: " + n, stats(activity));
		assertEquals(n, activity.adapter.getCount());
	}

	@Test
	public void settingsChosenAreUsedByNextStart() {
		install("com.example.alpha", "Alpha", 1000L);
		install("com.example.beta", "Beta", 2000L);
		AppList activity = start();

		// Menu.FIRST + 5 opens settings; the values set there persist and are read by the next
		// start.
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
		// Order code 3 puts later installs first: Beta, installed at 2000, comes before Alpha at
		// 1000.
		assertEquals("Beta", next.adapter.getItem(0).appname);
		assertEquals("Alpha", next.adapter.getItem(1).appname);
	}

	@Test
	public void firstSessionChangesAreSaved() {
		install("com.example.alpha", "Alpha", 1000L);
		install("com.example.beta", "Beta", 2000L);
		AppList activity = start();

		// Taps and checkbox clicks during the first-run session must be written to the table even
		// though no rows existed before the scan.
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
		// Menu.FIRST + 3 switches to the deleted view, where both records show because their
		// onDevice is 0.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
		// The search leaves Bravo as the only row, at filtered position 0, while position 0 of the
		// unfiltered list is Alpha; the asserts below show the install acts on Bravo and leaves
		// Alpha unchanged.
		search(activity, "BRA", 1);

		chooseFromContextMenu(activity, "Bravo", R.string.app_install);

		assertEquals(1, stored("Bravo").onDevice);
		assertEquals(0, stored("Alpha").onDevice);
		assertTrue(ShadowToast.showedToast(context.getString(R.string.install_message)));
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.bravo", market.getDataString());
	}

	@Test
	public void laterRunLoadsInOrderAndSyncs() {
		// The stored pnames match the fake packages, so Alpha and Beta are found on the device,
		// Gone is not, and New has no record yet.
		store("Alpha", 2, false, true, 1);
		store("Beta", 5, false, true, 1);
		store("Gone", 9, false, true, 1);
		install("com.example.alpha", "Alpha", 1000L);
		install("com.example.beta", "Beta", 2000L);
		install("com.example.new", "New", 3000L);
		AppList activity = start();

		// With no order preference set, Beta (5 uses) comes before Alpha (2 uses).
		assertEquals("Beta", activity.adapter.getItem(0).appname);
		assertEquals("Alpha", activity.adapter.getItem(1).appname);
		assertTrue(shown(activity).contains("New"));
		assertFalse(shown(activity).contains("Gone"));
		assertEquals(1, stored("New").onDevice);
		assertEquals(0, stored("Gone").onDevice);
	}

	@Test
	public void filterViewsFollowTheMenu() {
		store("Shown", 0, false, true, 1);
		store("Hidden", 0, false, false, 1);
		store("Fav", 0, true, true, 1);
		// Gone is a favourite but off the device, so it appears only in the deleted view and not
		// among favourites; the total of 5 counts it along with the four on-device rows.
		store("Gone", 0, true, true, 0);
		install("com.example.shown", "Shown", 1000L);
		install("com.example.hidden", "Hidden", 1000L);
		install("com.example.fav", "Fav", 1000L);
		AppList activity = start();

		shadowOf(activity).clickMenuItem(Menu.FIRST);
		// The all view includes the hidden record, while the launchable view on the next step
		// drops it: 4 rows become 3.
		assertEquals(List.of("Fav", "Hidden", "QuickLaunch", "Shown"), shown(activity));
		assertEquals("All Items: 4  | Total: 5", stats(activity));
		shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
		assertEquals(List.of("Fav", "QuickLaunch", "Shown"), shown(activity));
		assertEquals("Launchable Items: 3  | Total: 5", stats(activity));
		shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
		assertEquals(List.of("Fav"), shown(activity));
		assertEquals("Favourites Items: 1  | Total: 5", stats(activity));
		shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
		assertEquals(List.of("Gone"), shown(activity));
		assertEquals("Deleted Items: 1  | Total: 5", stats(activity));
	}

	@Test
	public void searchNarrowsByNameInAnyCase() throws InterruptedException {
		install("com.example.camera", "Camera", 1000L);
		install("com.example.calendar", "Calendar", 1000L);
		install("com.example.clock", "Clock", 1000L);
		AppList activity = start();

		// "cAL" matches only Calendar in any case; Camera and Clock do not contain it, and
		// clearing the text restores all four rows, AppList's own entry included.
		search(activity, "cAL", 1);
		assertEquals("Calendar", activity.adapter.getItem(0).appname);
		search(activity, "", 4);
	}

	@Test
	public void laterRunTapLaunchesAndCounts() {
		store("Alpha", 2, false, true, 1);
		store("Gone", 0, false, true, 0);
		install("com.example.alpha", "Alpha", 1000L);
		AppList activity = start();

		tap(activity, "Alpha");
		assertTrue(ShadowToast.showedToast(context.getString(R.string.app_selected) + "Alpha"));
		// The in-memory list and the table both go from 2 to 3 uses.
		assertEquals(3, activity.appList.get(0).timesUsed);
		assertEquals(3, stored("Alpha").timesUsed);
		assertTrue(stored("Alpha").dateLastUsed > 0);
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.alpha.Main", launch.getComponent().getClassName());

		shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
		// Tapping a deleted row still counts the use (0 becomes 1) but starts no activity, because
		// the app is not on the device.
		tap(activity, "Gone");
		assertEquals(1, stored("Gone").timesUsed);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void checkBoxesSaveFlagsAndViewsFollow() {
		store("Alpha", 0, false, true, 1);
		install("com.example.alpha", "Alpha", 1000L);
		AppList activity = start();

		// The row is looked up again before each click, so each click goes to the view the list
		// shows at that moment.
		row(activity, "Alpha").findViewById(R.id.favourite).performClick();
		row(activity, "Alpha").findViewById(R.id.visible).performClick();

		assertTrue(stored("Alpha").favourite);
		assertFalse(stored("Alpha").visible);
		// The flags set by the checkboxes decide the views: Alpha is now shown among favourites
		// and missing from the launchable list.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
		assertEquals(List.of("Alpha"), shown(activity));
		shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
		assertFalse(shown(activity).contains("Alpha"));
	}

	@Test
	public void appInfoShowsTheDetails() {
		install("com.example.alpha", "Alpha", 1000L);
		AppList activity = start();

		chooseFromContextMenu(activity, "Alpha", R.string.show_app_info);

		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alpha", shadowOf(info).getTitle());
		AppRecord alpha = stored("Alpha");
		assertEquals(": com.example.alpha", text(info, R.id.packNameText));
		assertEquals(": 1.0", text(info, R.id.appVersionText));
		assertEquals(": " + alpha.getInstallDate(), text(info, R.id.appInstallText));
		// Alpha was never used, so the last-used field shows only the ": " prefix and the use
		// count shows 0.
		assertEquals(": ", text(info, R.id.appLUsedText));
		assertEquals(": 0", text(info, R.id.appTUsedText));
	}

	private String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void uninstallStartsTheScreenAndMarksDeleted() {
		install("com.example.alpha", "Alpha", 1000L);
		install("com.example.beta", "Beta", 2000L);
		AppList activity = start();

		chooseFromContextMenu(activity, "Alpha", R.string.app_uninstall);

		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.alpha", delete.getDataString());
		// The record is marked off the device as soon as the delete screen is started, without
		// waiting for the uninstall to finish.
		assertEquals(0, stored("Alpha").onDevice);
		assertFalse(shown(activity).contains("Alpha"));
		assertTrue(shown(activity).contains("Beta"));
	}

	@Test
	public void contextMenuOffersUninstallOrInstallByView() {
		store("Alpha", 0, false, true, 1);
		store("Gone", 0, false, true, 0);
		install("com.example.alpha", "Alpha", 1000L);
		AppList activity = start();

		// Which entry is disabled depends on the view: in the launchable view the third entry is
		// disabled, and in the deleted view the second.
		assertArrayEquals(new boolean[]{true, true, false}, enabled(contextMenu(activity, "Alpha")));
		shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
		assertArrayEquals(new boolean[]{true, false, true}, enabled(contextMenu(activity, "Gone")));
	}

	@Test
	public void syncListMarksStoredAppsOnDeviceAgain() {
		store("Alpha", 0, false, true, 0);
		install("com.example.alpha", "Alpha", 1000L);
		AppList activity = start();
		// A record already stored with onDevice 0 keeps that value through a normal start, even
		// though its package is installed; only the sync from Menu.FIRST + 4 sets it back to 1 and
		// refreshes its version.
		assertEquals(0, stored("Alpha").onDevice);

		shadowOf(activity).clickMenuItem(Menu.FIRST + 4);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, stored("Alpha").onDevice);
		assertEquals("1.0", stored("Alpha").versionName);
		assertTrue(shown(activity).contains("Alpha"));
	}
}
