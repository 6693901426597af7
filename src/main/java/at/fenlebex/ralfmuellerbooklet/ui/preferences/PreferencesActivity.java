package at.fenlebex.ralfmuellerbooklet.ui.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import at.fenlebex.ralfmuellerbooklet.v2014.R;

/**
 * The settings screen. The preferences live in the default SharedPreferences, where
 * PrefsApplication reads them.
 */
public class PreferencesActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
