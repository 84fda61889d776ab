/*
 * Schedules or cancels one repeating wake-up broadcast to the given receiver class, and starts or
 * stops UpdateService alongside it. The alarm's period comes from interval preferences. Every
 * PendingIntent here is built from the same request code and the same intent, so cancelling, the
 * existence check and rescheduling all address one alarm. m_isAlarmAlive records the last decision
 * so other code can read it.
 */
package com.galdalix.packagebuddy.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galdalix.packagebuddy.UpdateService;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.utilities.Logger;

import java.util.Calendar;

/**
 * This class manages the background alarms (reset, syncs, etc.)
 *
 */
public class ScheduleManager {
    /**
     * Both constants are suffixes appended to Variables.PKG_NAME: START_SERVICE forms a boolean
     * extra and SET_ALARM forms the intent action.
     */
    private static final String TAG = "ScheduleManager";
    public static final String SET_ALARM = "SET_ALARM";
    public static final String START_SERVICE = "START_SERVICE";

    /**
     * Set false when the alarm is cancelled and true when one is scheduled; it is left unchanged
     * when an existing alarm is kept.
     */
    public static boolean m_isAlarmAlive = false; // flag for alarm status

    /**
     * All three getBroadcast calls must pass this same request code to refer to the same alarm.
     */
    public static final int ALARM_ID = 7727;

    /**
     * This function resets the alarms for the background
     * service for track updates
     *
     */
    public static void resetAlarm(Context context, Class<?> cls, boolean startService, boolean createAlarm, boolean recreateIfActive) {
        // startService launches UpdateService at once whatever else happens; createAlarm false
        // forces cancellation; recreateIfActive reschedules even when an alarm already exists.
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);

        // start the service if requested.
        if(startService) {
            Intent serviceIntent = new Intent(context, UpdateService.class);
            context.startService(serviceIntent);
            Logger.d(TAG, "Starting service");
        }

        // Get alarm manager
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Create intent
        Intent intent = new Intent(context,cls);
        intent.putExtra(Variables.PKG_NAME + START_SERVICE, true);
        intent.setAction(Variables.PKG_NAME+SET_ALARM);
        boolean useCloudPush = prefs.getBoolean("pushPref", false);
        // Intervals are stored as strings and parsed here; "-1" means off, and a non-numeric value
        // makes parseInt throw out of this method. With push enabled, sync and update are forced
        // off, so only the backup interval can keep the alarm.
        int backupInterval = Integer.parseInt(prefs.getString("backupTimePref", "-1"));
        int syncInterval = useCloudPush ? -1 : Integer.parseInt(prefs.getString("syncIntervalPref", "-1"));
        int updateInterval = useCloudPush ? -1 : Integer.parseInt(prefs.getString("updateIntervalPref", "-1"));


        // cancel the alarm if no alarm is requested or all intervals are off
        if(!createAlarm || (backupInterval <= -1 && updateInterval <= -1 && syncInterval <= -1)) {
            m_isAlarmAlive = false;
            // FLAG_UPDATE_CURRENT yields a PendingIntent equal to the scheduled one, which
            // AlarmManager.cancel needs in order to match it.
            PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(sender);
            // Cancelled too, so the FLAG_NO_CREATE check below no longer finds it once alarms are
            // turned on again.
            sender.cancel();
            context.stopService(new Intent(context, UpdateService.class));
            Logger.d(TAG, "Stopping service");
        }
        else {
            boolean shouldReset = true;

            // check to see if an alarm is alive, in order to prevent re-setting it
            PendingIntent alarmPIntent;
            // FLAG_NO_CREATE returns null instead of creating one, so null means no matching
            // PendingIntent currently exists.
            alarmPIntent = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_NO_CREATE);
            shouldReset = alarmPIntent == null;

            // If no alarm is alive, OR if a restart of an active alarm is requested then restart
            if(shouldReset || recreateIfActive) {
                String msg = "";
                PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // An interval that is off maps to index 6 (24 hours), and the shorter of the two
                // wins. Example: update 2, sync -1 gives indices 2 and 6, min 2, so one hour. With
                // push on, both are 6, giving 24 hours.
                int updateIntervalIndex = updateInterval > -1 ? Math.max(updateInterval, 0) : 6;
                int syncIntervalIndex = syncInterval > -1 ? Math.max(syncInterval, 0) : 6;

                int intervalIndex = Math.min(updateIntervalIndex, syncIntervalIndex);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                long interval;
                // The first trigger is one full interval after now, not immediately.
                switch(intervalIndex) {
                case 0:
                    calendar.add(Calendar.MINUTE, 5);
                    interval = 1000 * 60 * 5; // 5 minutes
                    msg = "Starting service in 5 minutes.";
                    break;
                case 1:
                    calendar.add(Calendar.MINUTE, 30);
                    interval = 1000 * 60 * 30; // 30 minutes
                    msg = "Starting service in 30 minutes.";
                    break;
                case 2:
                    calendar.add(Calendar.HOUR, 1);
                    interval = 1000 * 60 * 60; // 1 hour
                    msg = "Starting service in 1 hour.";
                    break;
                case 3:
                    calendar.add(Calendar.HOUR, 3);
                    interval = 1000 * 60 * 60 * 3; // 3 hours
                    msg = "Starting service in 3 hours.";
                    break;
                case 4:
                    calendar.add(Calendar.HOUR, 6);
                    interval = 1000 * 60 * 60 * 6; // 6 hours
                    msg = "Starting service in 6 hours.";
                    break;
                case 5:
                    calendar.add(Calendar.HOUR, 12);
                    interval = 1000 * 60 * 60 * 12; // 12 hours
                    msg = "Starting service in 12 hours.";
                    break;
                // Index 6 and any larger value fall through to the 24-hour period.
                case 6:
                    // no break
                default:
                    calendar.add(Calendar.HOUR, 24);
                    interval = 1000 * 60 * 60 * 24; // 24 hours
                    msg = "Starting service in 24 hours.";
                    break;
                }

                m_isAlarmAlive = true;
                // RTC_WAKEUP uses wall-clock time and wakes the device; scheduling the same
                // PendingIntent again replaces the earlier alarm.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, sender);
                Logger.d(TAG, msg);
            }
            else {
                Logger.d(TAG, "Alarm is already active");
            }
        }
    }

}
