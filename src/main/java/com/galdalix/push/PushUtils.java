/*
 * Sends two kinds of broadcasts for the push code: displayMessage delivers a text at once to any
 * listener for DISPLAY_MESSAGE_ACTION, while sendBroadcast hands an action to PBBroadcastReceiver
 * through an immediate wake-up alarm.
 */
package com.galdalix.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galdalix.packagebuddy.PBBroadcastReceiver;
import com.galdalix.packagebuddy.Variables;

import java.util.Calendar;

public final class PushUtils {
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String SERVER_URL = "https://app.pushserver.example/v2/pcm/";
	public static final String DISPLAY_MESSAGE_ACTION =
			"com.galdalix.packagebuddy.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";
    
	// Notifies UI to display a message.
    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
    
    public static void sendBroadcast(Context context, String action) {
    	Intent intent = new Intent(context, PBBroadcastReceiver.class);
		intent.setAction(Variables.PKG_NAME + action);
		// Request code 0 and an equal intent mean repeated calls with the same action reuse one
		// PendingIntent, so a newer alarm replaces a pending one for that action.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Adding zero seconds keeps the trigger at the current time, so the alarm fires at once;
		// RTC_WAKEUP lets it wake the device.
		cal.add(Calendar.SECOND, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }
}
