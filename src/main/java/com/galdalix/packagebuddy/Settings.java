/*
 * Holds the settings screen: it snapshots the stored preferences on resume and compares them with
 * the stored values on pause, then sends every changed key to SyncManager as one string built by
 * PreferenceManager.buildJSON. The layout is either a swipeable single pane with four preference
 * tabs or a tablet layout that hosts SettingsDetailFragment, with a fallback to the single pane if
 * the tablet layout fails. Backup, sync and update intervals are read once in onCreate and again
 * in onPause, and the alarm is rescheduled only when one of them differs. A theme change flags
 * Main to redraw.
 */
package com.galdalix.packagebuddy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.view.MenuItem;
import com.galdalix.base.BaseTabActivity;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.managers.PreferenceManager;
import com.galdalix.packagebuddy.managers.ScheduleManager;
import com.galdalix.packagebuddy.managers.SyncManager;
import com.galdalix.packagebuddy.settings.PreferenceInfoListFragment;
import com.galdalix.packagebuddy.settings.PreferenceSaveListFragment;
import com.galdalix.packagebuddy.settings.PreferenceUpdateListFragment;
import com.galdalix.packagebuddy.settings.PreferenceVisualListFragment;
import com.galdalix.packagebuddy.structures.OnPreferenceAttachedListener;
import com.galdalix.packagebuddy.structures.PackageAdapter;
import com.galdalix.packagebuddy.utilities.Notifier;
import com.galdalix.swipeytabs.SwipeyTabs;
import com.galdalix.swipeytabs.SwipeyTabsPagerAdapter;
import com.galdalix.swipeytabs.SwipeyViewPager;

/**
 * A settings class for updating user settings.
 */
public class Settings extends BaseTabActivity implements
		OnPreferenceAttachedListener, Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	// Preference types
	public static final int TYPE_STRING = 0;
	/**
	 * Type codes passed as the last argument of PreferenceManager.buildJSON; this class only uses
	 * TYPE_STRING and TYPE_BOOLEAN, and sends booleans as Boolean.toString text.
	 */
	public static final int TYPE_INT = 1;
	public static final int TYPE_LONG = 2;
	public static final int TYPE_FLOAT = 3;
	public static final int TYPE_BOOLEAN = 4;

	/**
	 * Snapshot fields filled in onResume and compared in onPause. The initial values only matter
	 * until the first onResume overwrites them.
	 */
	private String m_themePref = "0", m_backupTimePref = "0",
			m_backupSavePref = "0", m_syncIntervalPref = "1";
	private boolean m_scannerPref = false, m_showTracknumPref = true,
			m_favCarrierPref = true;

	private String m_autodetectPref = "0";

	private boolean m_showHistoryPref = true, m_showSentPref = false,
			m_showReceivedPref = false, m_showSendPref = false,
			m_showReceivePref = false, m_sortEtaPref = true;
	private String m_deliveredPref = "1";

	private boolean m_sendRecPref = true, m_refreshPref = false,
			m_refreshColorPref = false, m_textSizePref = false,
			m_etaPref = true;
	private String m_hourPref = "0", m_datePref = "0", m_updatePref = "-1",
			m_statusPref = "0";

	private String m_notifyPref = "0", m_notifyStylePref = "0",
			m_notifySoundPref = "content://settings/system/notification_sound";
	private boolean m_notifyVibratePref = false, m_quietPref = false;
	private String m_quietStartPref = "8", m_quietEndPref = "22";

	/**
	 * One flag per tracked carrier, indexed like CarrierManager.carrierData, sized in onResume.
	 */
	private boolean[] m_carrierPref = null;

	/**
	 * The prev values are captured once in onCreate and the new values in each onPause; comparing
	 * the two pairs decides whether the schedule alarm is reset.
	 */
	public static int prevBackupInterval = -1, newBackupInterval = -1,
			prevSyncInterval = -1, newSyncInterval = -1, prevUpdateInterval = -1,
			newUpdateInterval = -1;

	/**
	 * Create new instance of class. Gets save preferences.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get intent data
		m_index = getIntent().getIntExtra("tab", 0);
		
		// Interval snapshots taken once per creation rather than per resume, so changes from
		// several visits while the activity lives are all measured against the values at creation.
		prevBackupInterval = Integer.parseInt(m_prefs.getString(
				"backupTimePref", "0"));
		prevSyncInterval = Integer.parseInt(m_prefs.getString(
				"syncIntervalPref", "-1"));
		prevUpdateInterval = Integer.parseInt(m_prefs.getString(
				"updateIntervalPref", "-1"));
		
		// Must run after m_index is read, because both layouts open on that tab.
		buildUI();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();

		// Each resume refreshes the snapshot, so onPause only reports changes made since the
		// latest resume. The defaults here match the ones used in the onPause comparisons, so an
		// unset key never counts as changed.
		m_themePref = m_prefs.getString(Variables.THEME_PREF, "0");
		m_backupTimePref = m_prefs.getString("backupTimePref",
				"0");
		m_backupSavePref = m_prefs
				.getString("backupSavePref", "0");
		m_syncIntervalPref = m_prefs.getString(
				"syncIntervalPref", "-1");
		m_scannerPref = m_prefs.getBoolean("scannerPref",
				false);
		m_showTracknumPref = m_prefs.getBoolean(
				PackageAdapter.SHOW_TRACKNUM_PREF, true);

		m_autodetectPref = m_prefs.getString("autodetectPref",
				"0");
		m_favCarrierPref = m_prefs.getBoolean(
				"favCarrierPref", true);

		m_showHistoryPref = m_prefs.getBoolean(
				"showHistoryPref", true);
		m_showSentPref = m_prefs.getBoolean("showSentPref", false);
		m_showReceivedPref = m_prefs.getBoolean("showReceivedPref",
				false);
		m_showSendPref = m_prefs.getBoolean("showSendPref", false);
		m_showReceivePref = m_prefs.getBoolean("showReceivePref",
				false);
		m_sortEtaPref = m_prefs.getBoolean("sortByETAPref", true);
		m_deliveredPref = m_prefs.getString(PackageManager.DELIVERED_PREF,
				"1");

		m_sendRecPref = m_prefs.getBoolean(PackageAdapter.SEND_REC_PREF, true);
		m_refreshPref = m_prefs.getBoolean(PackageAdapter.REFRESH_PREF, false);
		m_refreshColorPref = m_prefs.getBoolean(
				PackageAdapter.REFRESH_COLOR_PREF, false);
		m_textSizePref = m_prefs.getBoolean(PackageAdapter.TEXT_SIZE_PREF,
				false);
		m_etaPref = m_prefs.getBoolean(PackageAdapter.ETA_PREF, true);
		m_hourPref = m_prefs.getString("hourPref", "0");
		m_datePref = m_prefs.getString("datePref", "0");

		m_updatePref = m_prefs.getString("updateIntervalPref",
				"-1");
		m_notifyPref = m_prefs.getString(Notifier.NOTIFY_PREF, "0");
		m_statusPref = m_prefs.getString("statusPref", "0");
		m_notifyStylePref = m_prefs.getString(Notifier.NOTIFY_STYLE_PREF, "0");
		m_notifySoundPref = m_prefs.getString(Notifier.NOTIFY_SOUND_PREF,
				"content://settings/system/notification_sound");
		m_notifyVibratePref = m_prefs.getBoolean(Notifier.NOTIFY_VIBRATE_PREF,
				false);

		m_quietPref = m_prefs.getBoolean(Notifier.QUIET_PREF, false);
		m_quietStartPref = m_prefs.getString(Notifier.QUIET_START_PREF, "8");
		m_quietEndPref = m_prefs.getString(Notifier.QUIET_END_PREF, "22");

		// The last three carrier entries are not tracked
		m_carrierPref = new boolean[CarrierManager.carrierData.length - 3];
		// Reads one stored flag per carrier under the key given by that carrier's getPeference().
		for (int i = 0; i < CarrierManager.carrierData.length - 3; i++) {
			m_carrierPref[i] = m_prefs.getBoolean(
					CarrierManager.carrierData[i].getPeference(), false);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		// Re-reads the three intervals. For example, backupTimePref "0" at creation and "24" now
		// makes newBackupInterval differ from prevBackupInterval, which triggers the alarm reset
		// below.
		newBackupInterval = Integer.parseInt(m_prefs.getString(
				"backupTimePref", "0"));
		newSyncInterval = Integer.parseInt(m_prefs.getString(
				"syncIntervalPref", "-1"));
		newUpdateInterval = Integer.parseInt(m_prefs.getString(
				"updateIntervalPref", "-1"));
		
		if(newBackupInterval != prevBackupInterval || newSyncInterval != prevSyncInterval || newUpdateInterval != prevUpdateInterval) {
			// Update alarm if changed
			ScheduleManager.resetAlarm(this,
					PBBroadcastReceiver.class, false, true, true);
		}

		// Compared before the sync diff so the redraw flag is set even when nothing else changed.
		String theme = m_prefs.getString(Variables.THEME_PREF, "0");

		// Set only when the theme changed since the last resume, so a later pause keeps an earlier
		// true until Main redraws.
		if (!m_themePref.equals(theme))
			Main.setRedrawUI(true);

		// Each changed key passes this builder through PreferenceManager.buildJSON, and the
		// returned builder replaces it, so every entry accumulates into one string.
		StringBuilder stringBuild = new StringBuilder();

		// Example: the theme was "0" at resume and is now "1", so the key THEME_PREF with value
		// "1" is added as TYPE_STRING.
		if (!m_themePref.equals(m_prefs.getString(Variables.THEME_PREF, "0"))) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					Variables.THEME_PREF,
					m_prefs.getString(Variables.THEME_PREF, "0"), TYPE_STRING);
		}

		if (!m_backupTimePref.equals(m_prefs.getString(
				"backupTimePref", "0"))) {
			stringBuild = PreferenceManager
					.buildJSON(this, stringBuild,
							"backupTimePref",
							m_prefs.getString("backupTimePref",
									"0"), TYPE_STRING);
		}

		if (!m_backupSavePref.equals(m_prefs.getString(
				"backupSavePref", "0"))) {
			stringBuild = PreferenceManager
					.buildJSON(this, stringBuild,
							"backupSavePref",
							m_prefs.getString("backupSavePref",
									"0"), TYPE_STRING);
		}

		if (!m_syncIntervalPref.equals(m_prefs.getString(
				"syncIntervalPref", "-1"))) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					"syncIntervalPref",
					m_prefs.getString("syncIntervalPref",
							"1"), TYPE_STRING);
		}

		// Boolean preferences follow the same pattern: differ from the snapshot, then append the
		// current value as "true" or "false".
		if (m_scannerPref != m_prefs.getBoolean(
				"scannerPref", false)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					"scannerPref",
					Boolean.toString(m_prefs.getBoolean(
							"scannerPref", false)),
					TYPE_BOOLEAN);
		}

		if (m_showTracknumPref != m_prefs.getBoolean(
				PackageAdapter.SHOW_TRACKNUM_PREF, true)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					PackageAdapter.SHOW_TRACKNUM_PREF,
					Boolean.toString(m_prefs.getBoolean(
							PackageAdapter.SHOW_TRACKNUM_PREF, true)),
					TYPE_BOOLEAN);
		}

		if (!m_autodetectPref.equals(m_prefs.getString(
				"autodetectPref", "0"))) {
			stringBuild = PreferenceManager
					.buildJSON(this, stringBuild,
							"autodetectPref",
							m_prefs.getString("autodetectPref",
									"0"), TYPE_STRING);
		}

		if (m_favCarrierPref != m_prefs.getBoolean(
				"favCarrierPref", true)) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					"favCarrierPref", Boolean.toString(m_prefs
							.getBoolean("favCarrierPref",
									true)), TYPE_BOOLEAN);
		}

		if (m_showHistoryPref != m_prefs.getBoolean(
				"showHistoryPref", true)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					"showHistoryPref",
					Boolean.toString(m_prefs.getBoolean(
							"showHistoryPref", true)),
					TYPE_BOOLEAN);
		}

		if (m_showSentPref != m_prefs
				.getBoolean("showSentPref", false)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					"showSentPref",
					Boolean.toString(m_prefs.getBoolean(
							"showSentPref", false)), TYPE_BOOLEAN);
		}

		if (m_showReceivedPref != m_prefs.getBoolean(
				"showReceivedPref", false)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					"showReceivedPref",
					Boolean.toString(m_prefs.getBoolean(
							"showReceivedPref", false)),
					TYPE_BOOLEAN);
		}

		if (m_showSendPref != m_prefs.getBoolean("showSendPref",
				false)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					"showSendPref",
					Boolean.toString(m_prefs.getBoolean(
							"showSendPref", false)), TYPE_BOOLEAN);
		}

		if (m_showReceivePref != m_prefs.getBoolean(
				"showReceivePref", false)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					"showReceivePref",
					Boolean.toString(m_prefs.getBoolean(
							"showReceivePref", false)),
					TYPE_BOOLEAN);
		}

		if (m_sortEtaPref != m_prefs.getBoolean("sortByETAPref",
				true)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					"sortByETAPref",
					Boolean.toString(m_prefs.getBoolean(
							"sortByETAPref", true)), TYPE_BOOLEAN);
		}

		if (!m_deliveredPref.equals(m_prefs.getString(
				PackageManager.DELIVERED_PREF, "1"))) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					PackageManager.DELIVERED_PREF, m_prefs.getString(
							PackageManager.DELIVERED_PREF, "1"), TYPE_STRING);
		}

		if (m_sendRecPref != m_prefs.getBoolean(
				PackageAdapter.SEND_REC_PREF,
				true)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					PackageAdapter.SEND_REC_PREF,
					Boolean.toString(m_prefs.getBoolean(
							PackageAdapter.SEND_REC_PREF, true)),
					TYPE_BOOLEAN);
		}

		if (m_refreshPref != m_prefs.getBoolean(PackageAdapter.REFRESH_PREF,
				false)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					PackageAdapter.REFRESH_PREF,
					Boolean.toString(m_prefs.getBoolean(
							PackageAdapter.REFRESH_PREF, false)), TYPE_BOOLEAN);
		}

		if (m_refreshColorPref != m_prefs.getBoolean(
				PackageAdapter.REFRESH_COLOR_PREF, false)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					PackageAdapter.REFRESH_COLOR_PREF,
					Boolean.toString(m_prefs.getBoolean(
							PackageAdapter.REFRESH_COLOR_PREF, false)),
					TYPE_BOOLEAN);
		}

		if (m_textSizePref != m_prefs.getBoolean(
				PackageAdapter.TEXT_SIZE_PREF, false)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					PackageAdapter.TEXT_SIZE_PREF,
					Boolean.toString(m_prefs.getBoolean(
							PackageAdapter.TEXT_SIZE_PREF, false)),
					TYPE_BOOLEAN);
		}

		// Same test as m_etaPref != stored value. If the snapshot is true and the stored value is
		// false, then !true == false holds and the key is appended; if the stored value is also
		// true, false == true fails.
		if (!m_etaPref == m_prefs.getBoolean(PackageAdapter.ETA_PREF, true)) {
			stringBuild = PreferenceManager.buildJSON(
					this,
					stringBuild,
					PackageAdapter.ETA_PREF,
					Boolean.toString(m_prefs.getBoolean(PackageAdapter.ETA_PREF,
							true)), TYPE_BOOLEAN);
		}

		if (!m_hourPref.equals(m_prefs.getString("hourPref",
				"0"))) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					"hourPref",
					m_prefs.getString("hourPref", "0"),
					TYPE_STRING);
		}

		if (!m_datePref.equals(m_prefs.getString("datePref",
				"0"))) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					"datePref",
					m_prefs.getString("datePref", "0"),
					TYPE_STRING);
		}

		if (!m_updatePref.equals(m_prefs.getString(
				"updateIntervalPref", "-1"))) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					"updateIntervalPref",
					m_prefs.getString("updateIntervalPref",
							"-1"), TYPE_STRING);
		}

		if (!m_notifyPref.equals(m_prefs.getString(Notifier.NOTIFY_PREF, "0"))) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					Notifier.NOTIFY_PREF,
					m_prefs.getString(Notifier.NOTIFY_PREF, "0"),
					TYPE_STRING);
		}

		if (!m_statusPref.equals(m_prefs
				.getString("statusPref", "0"))) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					"statusPref",
					m_prefs.getString("statusPref", "0"), TYPE_STRING);
		}

		if (!m_notifyStylePref.equals(m_prefs.getString(
				Notifier.NOTIFY_STYLE_PREF, "0"))) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					Notifier.NOTIFY_STYLE_PREF,
					m_prefs.getString(Notifier.NOTIFY_STYLE_PREF, "0"),
					TYPE_STRING);
		}

		// The sound preference is compared as its URI string. The ringtone picker result below can
		// store an empty string here.
		if (!m_notifySoundPref
				.equals(m_prefs
						.getString(Notifier.NOTIFY_SOUND_PREF,
								"content://settings/system/notification_sound"))) {
			stringBuild = PreferenceManager
					.buildJSON(
							this,
							stringBuild,
							Notifier.NOTIFY_SOUND_PREF,
							m_prefs.getString(
									Notifier.NOTIFY_SOUND_PREF,
									"content://settings/system/notification_sound"),
							TYPE_STRING);
		}

		// Same test as m_notifyVibratePref != stored value. If the snapshot is false, (false ?
		// false : true) is true, so the key is appended only when the stored value is now true.
		if ((m_notifyVibratePref ? false : true) == m_prefs.getBoolean(
				Notifier.NOTIFY_VIBRATE_PREF, false)) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					Notifier.NOTIFY_VIBRATE_PREF,
					Boolean.toString(m_prefs.getBoolean(
							Notifier.NOTIFY_VIBRATE_PREF, false)),
					TYPE_BOOLEAN);
		}

		if (m_quietPref != m_prefs.getBoolean(Notifier.QUIET_PREF, false)) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					Notifier.QUIET_PREF,
					Boolean.toString(m_prefs.getBoolean(Notifier.QUIET_PREF,
							false)), TYPE_BOOLEAN);
		}

		if (!m_quietStartPref.equals(m_prefs.getString(
				Notifier.QUIET_START_PREF, "8"))) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					Notifier.QUIET_START_PREF,
					m_prefs.getString(Notifier.QUIET_START_PREF, "8"),
					TYPE_STRING);
		}

		if (!m_quietEndPref.equals(m_prefs
				.getString(Notifier.QUIET_END_PREF, "22"))) {
			stringBuild = PreferenceManager.buildJSON(this, stringBuild,
					Notifier.QUIET_END_PREF,
					m_prefs.getString(Notifier.QUIET_END_PREF, "22"),
					TYPE_STRING);
		}

		// Any exception thrown while scanning carriers ends the loop silently; entries already
		// appended are still synced.
		try {
			for (int i = 0; i < CarrierManager.carrierData.length
					- 3; i++) {
				// Iterates the same range as onResume, so index i lines up with m_carrierPref[i].
				if (m_carrierPref[i] != m_prefs.getBoolean(
						CarrierManager.carrierData[i].getPeference(),
						false)) {
					stringBuild = PreferenceManager.buildJSON(this,
							stringBuild,
							CarrierManager.carrierData[i].getPeference(),
							Boolean.toString(m_prefs.getBoolean(
									CarrierManager.carrierData[i]
											.getPeference(), false)),
							TYPE_BOOLEAN);
				}
			}
		} catch (Exception ex) {
		}

		// An empty string means no branch above appended anything, so no sync call is made.
		String check = stringBuild.toString();

		if (!check.equals("")) {
			SyncManager.syncSetting(this, check);
		}

		// The superclass is paused only after the diff and sync are done.
		super.onPause();
	}

	/**
	 * Refreshes the settings views, including the detail pane on tablets.
	 */
	public void update() {
		// In the tablet layout buildSinglePane is not run, so this adapter may be unset; the
		// detail fragment is refreshed instead.
		if (m_adapter != null) {
			m_adapter.notifyDataSetChanged();
		}
		
		if (isTablet()) {
			// Casts whatever fragment sits in view_fragment to SettingsDetailFragment, whose
			// update resets each of its tabs.
			SettingsDetailFragment detail = (SettingsDetailFragment) getSupportFragmentManager()
					.findFragmentById(R.id.view_fragment);
			if (detail != null) {
				detail.update();
			}
		}
	}
	
	/**
	 * Overriden method from base. Used for customizing action bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home closes the screen; the item is still passed on to the superclass.
			finish();
			break;
		}
				
		return super.onOptionsItemSelected(item);
	}
	
	public void buildUI() {
		// On tablets the two-pane layout is tried first. Any exception while inflating it or
		// finding the detail fragment falls back to the single-pane layout.
		if(isTablet()) {
			try {
				setContentView(R.layout.activity_settings_tablet);

				SettingsDetailFragment detail = (SettingsDetailFragment) getSupportFragmentManager()
						.findFragmentById(R.id.view_fragment);
				if (detail != null) {
					// Passes the tab requested through the intent to the detail fragment.
					detail.setCurrentTab(m_index);
				}	
			} catch (Exception e) {
				buildSinglePane();
			}
		} else {
			buildSinglePane();
		}
		
		// Runs for both layouts after the content view is set.
		buildAds(false);
	}
	
	private void buildSinglePane() {
		setContentView(R.layout.activity_settings);
		
		m_viewPager = (SwipeyViewPager) findViewById(R.id.settingsViewPager);
		m_tabs = (SwipeyTabs) findViewById(R.id.swipeytabs);

		// The tab order here (Information, Visual, Account/Data, Updating) fixes which page
		// m_index selects, e.g. 3 opens Updating.
		m_adapter = new SwipeyTabsPagerAdapter(this, getSupportFragmentManager(),
				m_viewPager);
		
		// Add tabs
		m_adapter.addTab("Information", PreferenceInfoListFragment.class,
				null);
		m_adapter.addTab("Visual", PreferenceVisualListFragment.class,
				null);
		m_adapter.addTab("Account/Data", PreferenceSaveListFragment.class,
				null);
		m_adapter.addTab("Updating", PreferenceUpdateListFragment.class,
				null);

		m_tabs.setAdapter(m_adapter);
		m_viewPager.setAdapter(m_adapter);
		// The tab strip listens to page changes so it follows swipes.
		m_viewPager.setOnPageChangeListener(m_tabs);

		m_viewPager.setCurrentItem(m_index);
	}

	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
		
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Accepts every change, so the framework stores each new value as given; syncing happens
		// later in onPause.
		return true;	
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		// Reports every click as handled.
		return true;
	}

	/*
	 * Stores the ringtone picked for notifications.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 100 that carry data are handled. A null picked URI is
		// stored as an empty string, and the key is written to the default shared preferences
		// under NOTIFY_SOUND_PREF.
		if (requestCode == 100 && data != null) {
			Uri ringtone = (Uri) data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			SharedPreferences.Editor editor = android.preference.PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			editor.putString(Notifier.NOTIFY_SOUND_PREF, ringtone != null ? ringtone
					.toString() : "");
			// commit writes synchronously, so the new value is stored before this method returns.
			editor.commit();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
