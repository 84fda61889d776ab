/*
 * Schedules or cancels one wake-up alarm that broadcasts an alert intent to a caller-chosen
 * receiver, and starts or stops UpdateService along with it. resetAlarm reads three interval
 * preferences stored as numeric strings. It then either sets one alarm whose delay comes from the
 * shorter of the update and sync options, or cancels the alarm and stops the service. Either way
 * it sets the shared ScheduleManager.m_isAlarmAlive flag to match.
 */
package com.galdalix.packagebuddy.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdalix.packagebuddy.managers.ScheduleManager;
import com.galdalix.packagebuddy.UpdateService;
import com.galdalix.packagebuddy.Variables;

import java.util.Calendar;

public class Scheduler {
	public static void resetAlarm(Context ctx, Class<?> receiver, boolean _start, boolean alarmInit, boolean refresh)
	{
		Context context = ctx;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (_start) context.startService(new Intent(context, UpdateService.class));
		Intent alarmIntent = new Intent(context, receiver);
		alarmIntent.putExtra(Variables.PKG_NAME + ".alert", true);
		alarmIntent.setAction(Variables.PKG_NAME + ".alert");
		// The same receiver, action and ALARM_ID give the same PendingIntent on every call, so the
		// cancel calls below remove an alarm set by an earlier call; FLAG_UPDATE_CURRENT refreshes
		// its extras.
		PendingIntent sender = PendingIntent.getBroadcast(context, ScheduleManager.ALARM_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// Unset preferences default to -1, meaning off; a stored value that is not an integer
		// makes parseInt throw NumberFormatException.
		int backupTime = Integer.parseInt(sp.getString(Variables.BACKUP_TIME_PREF, "-1"));
		int syncInterval = Integer.parseInt(sp.getString(Variables.SYNC_INTERVAL_PREF, "-1"));
		int updateInterval = Integer.parseInt(sp.getString(Variables.UPDATE_INTERVAL_PREF, "-1"));

		// backupTime only enables scheduling here; it never affects the delay.
		if (alarmInit && (backupTime > -1 || syncInterval > -1 || updateInterval > -1 ))
		{
			am.cancel(sender);

			// The shorter of the update and sync intervals decides the next alarm
			int updateOpt = 6, syncOpt = 6;
			if (updateInterval>-1) updateOpt = Math.max(updateInterval, 0);
			if (syncInterval>-1) syncOpt = Math.max(syncInterval, 0);

			// An unset option counts as 6, which falls to the 24-hour default; e.g. update 2 with
			// sync unset gives min(2, 6) = 2, an alarm in 1 hour.
			int time = Math.min(updateOpt, syncOpt);
			String s = "";

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());

			switch (time)
			{
			case(0):
				calendar.add(Calendar.MINUTE, 5);
				s = "Updating packages in 5 minutes.";
				break;
			case(1):
				calendar.add(Calendar.MINUTE, 30);
				s = "Updating packages in 30 minutes.";
				break;
			case(2):
				calendar.add(Calendar.HOUR, 1);
				s = "Updating packages in 1 hour.";
				break;
			case(3):
				calendar.add(Calendar.HOUR, 3);
				s = "Updating packages in 3 hours.";
				break;
			case(4):
				calendar.add(Calendar.HOUR, 6);
				s = "Updating packages in 6 hours.";
				break;
			case(5):
				calendar.add(Calendar.HOUR, 12);
				s = "Updating packages in 12 hours.";
				break;
			default:
				calendar.add(Calendar.HOUR, 24);
				s = "Updating packages in 24 hours.";
			}

			
			ScheduleManager.m_isAlarmAlive = true;
			// set schedules a single alarm; another call to resetAlarm is needed to schedule the
			// next one.
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
			Log.d("PackageBuddyScheduler", s);
		}
		else
		{
			ScheduleManager.m_isAlarmAlive = false;
			am.cancel(sender);
			context.stopService(new Intent(context, UpdateService.class));
		}
	}
}
