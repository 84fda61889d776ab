package com.galdalix.packagebuddy.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.SettingsDetailFragment;

/**
 * <p>This fragment is responsible for the list of preferences.
 * It takes the user to the corresponding preference tab of the {@link SettingsDetailFragment}.
 * 
 * <p><strong>Important: </strong>For proper support there should be a fragment with ID 
 * "view_fragment" in the layout.
 */
public class SettingsListFragment extends PreferenceListFragment {
	private Preference visualPrefP, infoPrefP, savePrefP, updatePrefP;

	/**
	 * Sets the XML ID for list of choices.
	 * 
	 * @see R.xml#settings_list
	 */
	public SettingsListFragment() {
		xmlId = R.xml.settings_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		visualPrefP = findPreference("visualSettingsPref");
		infoPrefP = findPreference("infoSettingsPref");
		savePrefP = findPreference("saveSettingsPref");
		updatePrefP = findPreference("updateSettingsPref");

		// Register listeners
		infoPrefP.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SettingsDetailFragment v = ((SettingsDetailFragment) getFragmentManager()
						.findFragmentById(R.id.view_fragment));
				if (v != null)
					v.setCurrentTab(0);
				return true;
			}
		});
		visualPrefP.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SettingsDetailFragment v = ((SettingsDetailFragment) getFragmentManager()
						.findFragmentById(R.id.view_fragment));
				if (v != null)
					v.setCurrentTab(1);
				return true;
			}
		});
		savePrefP.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SettingsDetailFragment v = ((SettingsDetailFragment) getFragmentManager()
						.findFragmentById(R.id.view_fragment));
				if (v != null)
					v.setCurrentTab(2);
				return true;
			}
		});
		updatePrefP.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SettingsDetailFragment v = ((SettingsDetailFragment) getFragmentManager()
						.findFragmentById(R.id.view_fragment));
				if (v != null)
					v.setCurrentTab(3);
				return true;
			}
		});
	}
}
