/*
 * Asks WidgetProvider to refresh by setting a wake-up alarm for the current time that broadcasts
 * an intent with the "<PKG_NAME>.updateWidget" flag.
 */
package com.galdalix.packagebuddy.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.widgets.WidgetProvider;

import java.util.Calendar;

public class WidgetManager {
	
	public static void refreshWidget(Context context){
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.putExtra(Variables.PKG_NAME + ".updateWidget", true);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Adding zero seconds leaves the alarm at the present moment, so the broadcast fires at
		// once.
		cal.add(Calendar.SECOND, 0);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
	}
}
