/*
 * Shows the settings screen from R.xml.settings and reloads myconfig whenever a preference
 * changes, listening only while the fragment is resumed. A click on the keybanner entry swaps the
 * detail container's content for the key banner editor; any other click gets the default handling.
 */
package dk.jalvilio.tn5250i;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * Edits the settings that myconfig.load_registry reads; a change reaches myconfig at once.
 */
public class Settingsfragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		// Removed before super.onPause, so no change reaches the listener after the fragment has
		// paused.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The whole configuration is reloaded whichever key changed; the key itself is not looked
		// at.
		myconfig.load_registry(getActivity(), false);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if ("keybanner".equals(preference.getKey())) {
			getFragmentManager().beginTransaction()
					.replace(R.id.connect_detail_container, new keybannerfragment()).commit();
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
