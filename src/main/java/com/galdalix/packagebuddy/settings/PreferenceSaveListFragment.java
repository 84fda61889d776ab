/*
 * Builds the account and data-management page of the settings screen: it loads the preference rows
 * from an XML resource, attaches click and change listeners in onCreate, and refreshes the
 * login-dependent rows in reset on every resume and whenever update is called. The backup interval
 * is parsed into Settings' prev/new pair, and the value -1 disables the backup-location list. The
 * clear-data and force-sync actions run on worker threads, and each reports back through a Handler
 * so that dialogs and toasts are touched on the thread that owns the Handler. Save and load pass
 * file names to BackupManager; loading lists the files found in a fixed directory on external
 * storage.
 */
package com.galdalix.packagebuddy.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Toast;

import com.galdalix.base.BaseActivity;
import com.galdalix.base.BaseDynamicFragment;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Settings;
import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.BackupManager;
import com.galdalix.packagebuddy.managers.LoginManager;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.managers.SyncManager;
import com.galdalix.utilities.Dialogs;
import com.galdalix.utilities.FileIOManager;
import com.galdalix.utilities.Logger;

import java.io.File;

/**
 * Implements BaseDynamicFragment, but its touch hook never consumes events.
 */
public class PreferenceSaveListFragment extends PreferenceListFragment implements BaseDynamicFragment
{
	/**
	 * Passed to BaseActivity.getProductVersion on every reset.
	 */
	private final			String						TAG					= this.getClass().getSimpleName();
	public static final		String						LOGIN_PREF			= "loginPref";
	public static final		String						MANAGE_ALIAS_PREF	= "manageAliasPref";
	public static final		String						CLEAR_DATA_PREF		= "clearDataPref";
	public static final		String						SAVE_DATA_PREF		= "saveDataPref";
	public static final		String						LOAD_DATA_PREF		= "loadDataPref";
	public static final		String						ALIAS_PREF			= "aliasPref";
	public static final		String						FORCE_SYNC_PREF 	= "forceSyncPref";
	public static final		String						LAST_SYNC_TIMESTAMP_PREF	= "lastSyncTimestampPref";
	/**
	 * Holds the cursor from the clear-data query so the catch block can close it if a later step
	 * throws.
	 */
	private					Cursor						m_curPackages		= null;
	private					LoginManager 				m_loginMgr 			= null;
	private					SharedPreferences 			m_prefs 			= null;
	private					boolean 					m_isLoggedIn 		= false;
	/**
	 * Shared by the clear-data worker, which advances it, and the handler, which dismisses it on
	 * LIST_COMPLETE.
	 */
	private					ProgressDialog 				pd 					= null;
	private					Preference					loginPrefP			= null;
	private					Preference					manageAliasPrefP	= null;
	private					Preference					clearPrefP			= null;
	private					Preference					savePrefP			= null;
	private					Preference					loadPrefP			= null;
	private					Preference					forceSyncPrefP		= null;
	private					ListPreference				backupTimePrefL		= null;
	private 				ListPreference 				backupSavePrefL		= null;
	private					AlertDialog.Builder 	 	saveAlert			= null;
	/**
	 * Kept in a field so the save button's listener reads whatever text is in the box when the
	 * button is pressed.
	 */
	private					EditText 					input;

	public PreferenceSaveListFragment()
	{
		// Puts the preference XML resource id into the inherited field when the fragment is
		// constructed, before any lifecycle callback runs.
		super.xmlId = R.xml.save_preferences;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the app's shared preferences
		m_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// findPreference returns null for a key missing from the XML, and the listener calls below
		// would then throw; the two ListPreference casts also fail if the XML declares another
		// type.
		loginPrefP = findPreference(LOGIN_PREF);
		manageAliasPrefP = findPreference(MANAGE_ALIAS_PREF);
		clearPrefP = findPreference(CLEAR_DATA_PREF);
		savePrefP = findPreference(SAVE_DATA_PREF);
		loadPrefP = findPreference(LOAD_DATA_PREF);
		forceSyncPrefP = findPreference(FORCE_SYNC_PREF);
		backupTimePrefL = (ListPreference) findPreference("backupTimePref");
		backupSavePrefL = (ListPreference) findPreference("backupSavePref");
		backupTimePrefL.setOnPreferenceChangeListener(backupChangeListener);
		manageAliasPrefP.setOnPreferenceClickListener(manageAliasPrefListener);
		savePrefP.setOnPreferenceClickListener(savePrefListener);
		loadPrefP.setOnPreferenceClickListener(loadPrefListener);
		clearPrefP.setOnPreferenceClickListener(clearPrefListener);
		forceSyncPrefP.setOnPreferenceClickListener(forceSyncPrefListener);

		// For example, a stored value of "-1" gives prevBackupInterval -1 and disables
		// backupSavePref, while "24" enables it. newBackupInterval starts equal to prev, so the
		// two differ only after backupChangeListener records a new choice.
		Settings.prevBackupInterval = Integer.parseInt(backupTimePrefL.getValue());
		Settings.newBackupInterval = Settings.prevBackupInterval;
		backupSavePrefL.setEnabled(Settings.prevBackupInterval > -1);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume builds a new LoginManager and attaches its listener to the login row;
		// onDestroy cleans whichever instance is current.
		m_loginMgr = new LoginManager(getActivity());
		if(loginPrefP != null)
		{
			loginPrefP.setOnPreferenceClickListener(m_loginMgr.loginListener);
		}
		// Runs after the listener is attached, so returning from a login flow shows the current
		// state.
		reset(); 
	}

	@Override
	public void onDestroy()
	{
		if(m_loginMgr != null)
		{
			m_loginMgr.clean();
		}
		m_loginMgr = null;
		m_curPackages = null;
		super.onDestroy();
	}

	/**
	 * Rereads loggedInPref on every call rather than caching it. Account rows also require a
	 * product version above 0; for example, when logged in with version 0, the alias, sync and
	 * login rows are all disabled. The m_prefs check skips any call made before onCreate.
	 */
	public void reset()
	{
		if(m_prefs != null)
		{
			int curVersion = BaseActivity.getProductVersion(TAG);

			m_isLoggedIn = m_prefs.getBoolean("loggedInPref", false);
			manageAliasPrefP.setEnabled(m_isLoggedIn && curVersion > 0);
			forceSyncPrefP.setEnabled(m_isLoggedIn && curVersion > 0);
			loginPrefP.setEnabled(curVersion > 0);
			if(m_isLoggedIn)
			{
				loginPrefP.setTitle(R.string.title_logout);
				loginPrefP.setSummary(m_prefs.getString("userEmailPref", ""));
			}
			else
			{
				loginPrefP.setTitle(R.string.title_login);
				loginPrefP.setSummary(R.string.msg_login);
			}
		}
	}

	/**
	 * Called through Settings.update after a login or logout, so the page shows the new state.
	 */
	public void update()
	{
		reset();
	}

	/**
	 * ListPreference hands over the new value as a String; returning true lets it be stored.
	 * Picking "-1" stores -1 in newBackupInterval and disables the save-location list.
	 */
	private Preference.OnPreferenceChangeListener backupChangeListener = new Preference.OnPreferenceChangeListener()
	{
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			Settings.newBackupInterval = Integer.parseInt((String) newValue);
			backupSavePrefL.setEnabled(Settings.newBackupInterval> -1);

			return true;
		}
	};

	private Preference.OnPreferenceClickListener manageAliasPrefListener = new Preference.OnPreferenceClickListener()
	{
		public boolean onPreferenceClick(Preference preference)
		{
			Intent aliasIntent = new Intent(getActivity(), ManageAliases.class);
			startActivity(aliasIntent);
			return true;
		}
	};

	/**
	 * The network sync runs off the main thread; only the result code crosses back through the
	 * handler, which shows the toast.
	 */
	private Preference.OnPreferenceClickListener forceSyncPrefListener = new Preference.OnPreferenceClickListener()
	{
		public boolean onPreferenceClick(Preference preference)
		{
			Thread syncThread = new Thread()
			{
				public void run()
				{
					boolean syncRet = SyncManager.syncWithServer(getActivity(), null, true);
					handler.sendEmptyMessage(syncRet ? SYNC_SUCCESS : SYNC_FAILED);
				}
			};
			syncThread.start();
			return true;
		}
	};
	
	/**
	 * The box defaults to "tracking_list" and ".xml" is appended, so pressing save without editing
	 * writes "tracking_list.xml".
	 */
	private Preference.OnPreferenceClickListener savePrefListener = new Preference.OnPreferenceClickListener()
	{
		public boolean onPreferenceClick(Preference preference)
		{
			input = new EditText(getActivity());
			input.setText("tracking_list");
			saveAlert = Dialogs.createAlert(getActivity(), R.string.title_filename, R.string.msg_filename_enter);
			saveAlert.setView(input);
			saveAlert.setNegativeButton(R.string.alert_cancel, null);
			saveAlert.setPositiveButton(R.string.alert_save, 
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							BackupManager.save(input.getText().toString() + ".xml", getActivity(), false);
						}
					}
					);
			saveAlert.show();
			return true;
		}
	};

	private Preference.OnPreferenceClickListener loadPrefListener = new Preference.OnPreferenceClickListener()
	{
		public boolean onPreferenceClick(Preference preference)
		{
			// When getFiles returns null, the dialog shows only the no-files title and a cancel
			// button.
			final CharSequence[] files = FileIOManager.getFiles(getActivity(), 
				new File(Environment.getExternalStorageDirectory() + "/Android/data/com.galdalix.packagebuddy.backup/").listFiles());
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setNegativeButton(R.string.alert_cancel, null);

			if(files != null)
			{
				builder.setTitle(R.string.msg_filename_select);
				builder.setSingleChoiceItems(files, -1, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The index "which" selects a name in files, and the full path is rebuilt
						// from the same directory string used for the listing.
						String file = Environment.getExternalStorageDirectory() + "/Android/data/com.galdalix.packagebuddy.backup/" + String.valueOf(files[which]);
						BackupManager.load(file, getActivity());
						dialog.cancel();
					}
				});
			}
			else
			{
				builder.setTitle(R.string.error_no_files);
			}

			AlertDialog alert = builder.create();
			alert.show();            
			return true;
		}
	};

	private Preference.OnPreferenceClickListener clearPrefListener = new Preference.OnPreferenceClickListener()
	{
		public boolean onPreferenceClick(Preference preference)
		{
			// This local builder shadows the saveAlert field used by the save dialog.
			AlertDialog.Builder saveAlert = Dialogs.createAlert(getActivity(), R.string.title_clear_data, R.string.msg_clear_data);
			saveAlert.setNegativeButton(R.string.alert_no, null);
			saveAlert.setPositiveButton(R.string.alert_yes, 
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							try
							{
								// Opens the database before Variables.PKG_DB is queried.
								Utilities.openDB(getActivity());
								pd = Dialogs.createProgressBar(getActivity(), pd, R.string.title_removing_data, R.string.msg_removing_data, 0, 1, false);
								pd.show();
								m_curPackages = Variables.PKG_DB.getAllPackages(null, null);
								// The maximum is set to the row count after the query; with 12
								// packages the bar reaches 12 after one increment per deleted row.
								pd.setMax(m_curPackages.getCount());
								// The worker keeps its own cursor and context, as onDestroy drops
								// the field and detaches the fragment.
								final Cursor packages = m_curPackages;
								final Context context = getActivity();
								Thread thread = new Thread()
								{
									public void run()
									{
										// Deletes each row by the id in column 0. The cursor is
										// closed only after the loop, and the dialog is dismissed
										// only after the commands, the last-sync timestamp (reset
										// to -1), the selected package and the package list have
										// all been updated.
										while(packages.moveToNext())
										{
											Variables.PKG_DB.deletePackage(packages.getInt(0));
											pd.incrementProgressBy(1);
										}

										SyncManager.clearCommands();
										packages.close();
										PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(
											LAST_SYNC_TIMESTAMP_PREF, -1).commit();
										BaseListFragment.SELECTED_PKG = null;
										PackageManager.getInstance().buildPackages(context, null, false);
										handler.sendEmptyMessage(LIST_COMPLETE);
									}
								};
								thread.start();
							}
							catch(Exception e)
							{
								// Closes the cursor only when the query succeeded before the
								// failure.
								if(m_curPackages != null)
								{
									m_curPackages.close();
								}
								Logger.e("Error removing packages from DB", e);
							}
						}
					}
					);
			saveAlert.show();
			return true;
		}
	};

	/**
	 * Distinct what-codes that let handleMessage tell the clear-data result apart from the two
	 * sync outcomes.
	 */
	public static final int LIST_COMPLETE = 1;
	public static final int SYNC_SUCCESS = -1;
	public static final int SYNC_FAILED = 0;
	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that constructs the fragment.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == LIST_COMPLETE)
			{
				if(pd != null && pd.isShowing())
				{
					pd.dismiss();
				}
			}
			else if(msg.what == SYNC_SUCCESS)
			{
				Toast.makeText(getActivity(), "Sync completed.", Toast.LENGTH_LONG).show();
			}
			else if(msg.what == SYNC_FAILED)
			{
				Toast.makeText(getActivity(), "Sync failed.", Toast.LENGTH_LONG).show();
			}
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
