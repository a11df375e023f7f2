package free.live.quicklaunch;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the preferences that AppList reads when it starts: show_launch_message, default_filter
 * and order_apps_by, in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
