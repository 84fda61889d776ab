/*
 * Builds the update, sync, push and notification page of the settings screen. onCreate looks up
 * the rows, copies the update and sync intervals into Settings' prev/new pairs and attaches
 * listeners; reset then sets each row's enabled state from loggedInPref, pushPref, the product
 * version and prevUpdateInterval. updateChangeListener repeats reset's notification-row logic
 * using the newly chosen interval, so the page reacts before the value is saved. Clicking the push
 * row drives GCM registration or unregistration; the server registration runs in an AsyncTask that
 * onDestroy cancels.
 */
package com.galdalix.packagebuddy.settings;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.galdalix.base.BaseActivity;
import com.galdalix.base.BaseDynamicFragment;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Settings;
import com.galdalix.packagebuddy.utilities.Notifier;
import com.galdalix.push.AlertDialogManager;
import com.galdalix.push.ConnectionDetector;
import com.galdalix.push.gcm.GCMManager;
import com.galdalix.utilities.Logger;

public class PreferenceUpdateListFragment extends PreferenceListFragment implements BaseDynamicFragment
{
	private final			String						TAG					= this.getClass().getSimpleName();
	public static final		String						SYNC_INTERVAL_PREF	= "syncIntervalPref";
	public static final		String						PUSH_PREF			= "pushPref";
	private					SharedPreferences 			m_prefs 			= null;
	private					ListPreference				updateIntervalPrefL	= null;
	private					ListPreference				syncIntervalPrefL	= null;
	private					CheckBoxPreference			pushPrefCB			= null;
	private					ListPreference				statusPrefL			= null;
	private					ListPreference				notifyPrefL			= null;
	private					ListPreference				notifyStylePrefL	= null;
	private					RingtonePreference			notifySoundPrefP	= null;
	private					CheckBoxPreference			notifyVibratePrefCB	= null;
	private					CheckBoxPreference			quietPrefCB			= null;
	private					ListPreference				quietStartPrefL		= null;
	private					ListPreference				quietEndPrefL		= null;
	private					ConnectionDetector 			cd;
	private 				AsyncTask<Void, Void, Void> mRegisterTask 		= null;

	private					AlertDialogManager 			alert = new AlertDialogManager();

	public PreferenceUpdateListFragment()
	{
		// Puts this page's preference XML resource id into the inherited field before any
		// lifecycle callback runs.
		super.xmlId = R.xml.update_preferences;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the app's shared preferences
		m_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		updateIntervalPrefL = (ListPreference) findPreference("updateIntervalPref");
		syncIntervalPrefL = (ListPreference) findPreference(SYNC_INTERVAL_PREF);
		pushPrefCB = (CheckBoxPreference) findPreference(PUSH_PREF);
		statusPrefL = (ListPreference) findPreference("statusPref");
		notifyPrefL = (ListPreference) findPreference(Notifier.NOTIFY_PREF);
		notifyStylePrefL = (ListPreference) findPreference(Notifier.NOTIFY_STYLE_PREF);
		notifySoundPrefP = (RingtonePreference) findPreference(Notifier.NOTIFY_SOUND_PREF);
		notifyVibratePrefCB = (CheckBoxPreference) findPreference(Notifier.NOTIFY_VIBRATE_PREF);
		// prev and new start equal; updateChangeListener changes only the new value.
		Settings.prevUpdateInterval = Integer.parseInt(updateIntervalPrefL.getValue());
		Settings.newUpdateInterval = Settings.prevUpdateInterval;
		updateIntervalPrefL.setOnPreferenceChangeListener(updateChangeListener);
		syncIntervalPrefL.setOnPreferenceChangeListener(syncChangeListener);
		pushPrefCB.setOnPreferenceClickListener(pushPrefListener);

		// Same prev/new pairing for the sync interval, which syncChangeListener later updates.
		Settings.prevSyncInterval = Integer.parseInt(syncIntervalPrefL.getValue());
		Settings.newSyncInterval = Settings.prevSyncInterval;

		quietPrefCB = (CheckBoxPreference) findPreference(Notifier.QUIET_PREF);
		quietStartPrefL = (ListPreference) findPreference(Notifier.QUIET_START_PREF);
		quietEndPrefL = (ListPreference) findPreference(Notifier.QUIET_END_PREF);
		quietPrefCB.setOnPreferenceClickListener(quietPrefListener);
		// Sets the enabled states once the rows are found; onCreateView repeats this after the
		// view is built.
		update();
	}
	@Override
	public void onDestroy()
	{
		if(mRegisterTask != null)
		{
			// cancel(true) also interrupts the background registration if it is still running.
			mRegisterTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View v;
		v = super.onCreateView(inflater, container, savedInstanceState);
		update();
		return v;
	}

	public void update()
	{
		reset();
	}

	public void reset()
	{
		if(m_prefs != null)
		{
			int curVersion = BaseActivity.getProductVersion(TAG);
			boolean loginEnable = m_prefs.getBoolean("loggedInPref", false);
			boolean pushPref = m_prefs.getBoolean(PUSH_PREF, false);
			// For example, with prevUpdateInterval -1 and pushPref false, every notification row
			// below is disabled; with an interval of 30, they are all enabled.
			boolean updateEnable = (Settings.prevUpdateInterval > -1) || pushPref; 

			if(!loginEnable)
			{
				// Logging out forces the push checkbox off.
				pushPrefCB.setChecked(false);
			}
			// Push notifications are always disabled here.
			pushPrefCB.setEnabled(false);
			// Since the push row was just disabled, isEnabled is false and the update-interval
			// list is always enabled.
			updateIntervalPrefL.setEnabled(!pushPref || !pushPrefCB.isEnabled());
			// Sync needs a login, a product version above 0 and push unchecked.
			syncIntervalPrefL.setEnabled(loginEnable && curVersion > 0 && !pushPrefCB.isChecked());
			if(!loginEnable)
			{
				// Logged-out users get the sync interval forced to "-1".
				syncIntervalPrefL.setValue("-1");
			}
			statusPrefL.setEnabled(updateEnable);
			notifyPrefL.setEnabled(updateEnable);
			notifyStylePrefL.setEnabled(updateEnable);
			notifySoundPrefP.setEnabled(updateEnable);
			notifyVibratePrefCB.setEnabled(updateEnable);
			quietPrefCB.setEnabled(updateEnable);
			// Quiet start and end need both notifications enabled and the quiet checkbox ticked.
			quietStartPrefL.setEnabled(updateEnable && quietPrefCB.isChecked());
			quietEndPrefL.setEnabled(updateEnable && quietPrefCB.isChecked());
		}
	}

	private Preference.OnPreferenceClickListener pushPrefListener = new Preference.OnPreferenceClickListener()
	{
		// Returns false when there is no connection; otherwise, after refreshing Settings, returns
		// true.
		public boolean onPreferenceClick(Preference preference)
		{
			boolean ret = false;
			cd = new ConnectionDetector(getActivity());
			// Check if Internet present
			if (!cd.isConnectingToInternet())
			{
				// Internet Connection is not present
				alert.showAlertDialog(getActivity(), "Internet Connection Error",
						"Please connect to working Internet connection", false);
			}
			else
			{
				// Make sure the device has the proper dependencies.
				GCMRegistrar.checkDevice(getActivity());

				// Make sure the manifest was properly set.
				GCMRegistrar.checkManifest(getActivity());
				
				final String regId = GCMRegistrar.getRegistrationId(getActivity());
				// An empty registration id means the device has not yet registered with GCM, so it
				// registers first.
				if (regId.equals(""))
				{
					// Not registered yet, register the device with GCM.
					Toast.makeText(getActivity(), "Registering SENDER_ID with GCM", Toast.LENGTH_LONG).show();
					GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
				}
				else
				{
				   // Device is already registered on GCM, check server.
					if(!pushPrefCB.isChecked())
					{
						// Unregisters when the checkbox is unchecked.
						GCMManager.unregister(getActivity(), regId);
					}
					else if (GCMRegistrar.isRegisteredOnServer(getActivity()))
					{
						// Skips registration.
						Logger.d("Already registered with GCM");
						Toast.makeText(getActivity(), "Already registered with GCM", Toast.LENGTH_SHORT).show();
					} 
					else
					{
						// Try to register again, but not on the UI thread.
						// It's also necessary to cancel the thread onDestroy(),
						// hence the use of AsyncTask instead of a raw thread.
						mRegisterTask = new AsyncTask<Void, Void, Void>()
						{
							@Override
							protected Void doInBackground(Void... params)
							{
								// Reads the user hash and email on the worker thread just before
								// registering.
								String userHash = m_prefs.getString("userHashPref", "");
								String userEmail = m_prefs.getString("userEmailPref", "");
								GCMManager.register(getActivity(), userHash, userEmail, "packagebuddy", regId);
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result)
							{
								// Cleared so onDestroy does not cancel a task that has already
								// finished.
								mRegisterTask = null;
								if(GCMRegistrar.isRegisteredOnServer(getActivity()))
								{
									Toast.makeText(getActivity(), "Registered for push notifications.", Toast.LENGTH_SHORT).show();
								}
							}
							
						};
						mRegisterTask.execute(null, null, null);
					}
				}
				((Settings)getActivity()).update();
				// Settings.update has just refreshed the pages, and the click is reported as
				// handled.
				ret = true;
			}

			return ret;
		}
	};

	/**
	 * Mirrors reset's notification logic but uses the newly chosen interval; picking "-1" with
	 * pushPref false disables every notification row.
	 */
	private Preference.OnPreferenceChangeListener updateChangeListener = new Preference.OnPreferenceChangeListener()
	{
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			Settings.newUpdateInterval = Integer.parseInt((String) newValue);
			boolean updateEnable = (Settings.newUpdateInterval > -1) || m_prefs.getBoolean(PUSH_PREF, false);
			statusPrefL.setEnabled(updateEnable);
			notifyPrefL.setEnabled(updateEnable);
			notifyStylePrefL.setEnabled(updateEnable);
			notifySoundPrefP.setEnabled(updateEnable);
			notifyVibratePrefCB.setEnabled(updateEnable);
			quietPrefCB.setEnabled(updateEnable);
			quietStartPrefL.setEnabled(updateEnable && quietPrefCB.isChecked());
			quietEndPrefL.setEnabled(updateEnable && quietPrefCB.isChecked());
			
			return true;
		}
	};

	private Preference.OnPreferenceChangeListener syncChangeListener = new Preference.OnPreferenceChangeListener()
	{
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Only records the new value; no rows change.
			Settings.newSyncInterval = Integer.parseInt((String) newValue);
			return true;
		}
	};

	private Preference.OnPreferenceClickListener quietPrefListener = new Preference.OnPreferenceClickListener()
	{
		public boolean onPreferenceClick(Preference preference)
		{
			// Reads the checkbox after the click has toggled it, so the time lists follow the new
			// state.
			quietStartPrefL.setEnabled(quietPrefCB.isChecked());
			quietEndPrefL.setEnabled(quietPrefCB.isChecked());
			return true;
		}
	};

	/**
	 * Never consumes a touch, whatever the offset.
	 */
	public boolean dispatchTouchEvent(MotionEvent event, int xOffset)
	{
		return false;
	}
}
