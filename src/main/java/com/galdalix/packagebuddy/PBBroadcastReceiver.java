/*
 * Re-arms alarms and starts work in response to broadcasts. On boot it calls ScheduleManager when
 * any of the backup, sync or update interval preferences is set. The SET_ALARM action re-arms
 * alarms with a start-service flag taken from the intent, and the update and sync actions both
 * start UpdateService with a plain intent. After any non-null action, matched or not, the
 * home-screen widgets are refreshed.
 */
package com.galdalix.packagebuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdalix.packagebuddy.managers.ScheduleManager;
import com.galdalix.packagebuddy.widgets.WidgetProvider;
import com.galdalix.utilities.Logger;

/**
 * Handles boot and alarm broadcasts and decides which work to start
 */
public class PBBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Suffixes appended to Variables.PKG_NAME to form the full action strings compared in
     * onReceive.
     */
    public static final String UPDATE_PACKAGES = ".UPDATE_PACKAGES";
    public static final String SYNC_PACKAGES = ".SYNC_PACKAGES";
    private final String TAG = getClass().getSimpleName();

    private SharedPreferences m_prefs;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Get shared prefs
        m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The logging level is reset on every broadcast from enableLoggingPref: verbose when it is
        // enabled, errors only otherwise.
        Logger.setLevel(m_prefs.getBoolean("enableLoggingPref", false) ? Log.VERBOSE : Log.ERROR);

        if (intent.getAction() != null)
        {
            // Check it's an on boot event
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
            {
                Logger.d(TAG, "On boot completed found");
                // Interval preferences are stored as strings, and the default "-1" means unset. If
                // all three are -1, no alarm is set on boot.
                int backupAuto = Integer.parseInt(m_prefs.getString("backupTimePref", "-1"));
                int syncPref = Integer.parseInt(m_prefs.getString("syncIntervalPref", "-1"));
                int updatePref = Integer.parseInt(m_prefs.getString("updateIntervalPref", "-1"));

                // Set any alarm necessary
                if (backupAuto > -1 || syncPref > -1 || updatePref > -1)
                {
                    ScheduleManager.resetAlarm(context, PBBroadcastReceiver.class, false, true, false);
                }
            }
            // Alarm specific CALLS
            else if (intent.getAction().equals(Variables.PKG_NAME + "SET_ALARM"))
            {
                // The START_SERVICE extra is passed straight through as resetAlarm's third
                // argument, whereas the boot path always passes false there.
                boolean startService = intent.getExtras().getBoolean(Variables.PKG_NAME + "START_SERVICE");
                ScheduleManager.resetAlarm(context, PBBroadcastReceiver.class, startService, true, false);
                Logger.d(TAG, "Starting Service: " + startService);
            }
            else if (intent.getAction().equals(Variables.PKG_NAME + UPDATE_PACKAGES))
            {
                Logger.d(TAG, "Starting Service for Update");
                context.startService(new Intent(context, UpdateService.class));
            }
            else if (intent.getAction().equals(Variables.PKG_NAME + SYNC_PACKAGES))
            {
                Logger.d(TAG, "Starting Service for Sync");
                context.startService(new Intent(context, UpdateService.class));
            }

            // Refresh any widgets on the homescreen
            WidgetProvider.refresh(context);
        }
    }
}
