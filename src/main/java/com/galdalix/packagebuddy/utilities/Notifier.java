/*
 * Builds and posts the app's package-update notifications, picking the notification API by
 * platform level. buildNotification sends API 16 and later to sendNotification and older devices
 * to sendCompatNotification. Both read the default shared preferences for style, vibration, sound
 * and quiet hours, ask isQuietTime whether to hold back vibration and sound, and attach a one-shot
 * PendingIntent that opens Main. When asked, that intent carries extras naming a package id to
 * show. Only the API 16 path also expands the message into an inbox-style list.
 */
package com.galdalix.packagebuddy.utilities;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.utilities.Logger;

import java.util.Calendar;

public class Notifier {
	public static final String TAG = "Notifier";
	
	/**
	 * String key for preference
	 */
	public static String NOTIFY_PREF = "notifyPref";
	/**
	 * String key for preference
	 */
	public static String NOTIFY_STYLE_PREF = "notifyStylePref";
	/**
	 * String key for preference
	 */
	public static String NOTIFY_SOUND_PREF = "notifySoundPref";
	/**
	 * String key for preference
	 */
	public static String NOTIFY_VIBRATE_PREF = "notifyVibratePref";
	/**
	 * String key for preference
	 */
	public static String QUIET_PREF = "quietPref";
	/**
	 * String key for preference
	 */
	public static String QUIET_START_PREF = "quietStartPref";
	/**
	 * String key for preference
	 */
	public static String QUIET_END_PREF = "quietEndPref";
	
	/**
	 * Data passed via {@link PendingIntent} from {@link Notifier}
	 * and intercepted by {@link Main}
	 */
	public static String SHOW_PACKAGE_ID = Variables.PKG_NAME + ".showPackage";
	
	/**
	 * Data passed via {@link PendingIntent} from {@link Notifier}
	 * and intercepted by {@link Main}
	 */
	public static String SELECTED_PACKAGE_ID = Variables.PKG_NAME + ".selectedPackageID";
	
	/**
	 * Data passed via {@link PendingIntent} from {@link Notifier}
	 * and intercepted by {@link Main}
	 */
	public static String INTENT_TIME = Variables.PKG_NAME + ".intentTime";
	
	/**
	 * Data passed via {@link PendingIntent} from {@link Notifier}
	 * and intercepted by {@link Main}
	 */
	public static String ACTION_SHOW_ID = Variables.PKG_NAME + ".show";
	
	/**
	 * Used as both the ticker and the content title, so the caller's title never appears in the
	 * collapsed notification.
	 */
	public static String NOTIFY_TITLE = "Package Update";
	
	/**
	 * Devices above API level 10 get ic_notification as the small icon; older ones fall back to
	 * the app icon.
	 */
	public static int ICON_ID = 	Build.VERSION.SDK_INT > 10 
									? R.drawable.ic_notification 
									: R.drawable.packagebuddyicon;
	
	/**
	 * Single entry point; callers need not check the API level themselves.
	 */
	public static void buildNotification(Context context, String title, String msg, int notificationId, boolean showIntent, int showID){
		if (Build.VERSION.SDK_INT >= 16) {
			sendNotification(context, title, msg, notificationId, showIntent, showID);
		}
		else {
			sendCompatNotification(context, title, msg, notificationId, showIntent, showID);
		}
	}
	
	@TargetApi(16)
	public static void sendNotification(Context context, String title, String msg, int notificationId, boolean showIntent, int showID){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The style preference is stored as a string and parsed here, so a non-numeric stored
		// value throws NumberFormatException. Style 0 gives light and sound, 1 light only, 2 sound
		// only, and any other value neither.
		int notifyStylePref = Integer.parseInt(prefs.getString(Notifier.NOTIFY_STYLE_PREF,"0"));
		boolean notifyVibratePref = prefs.getBoolean(Notifier.NOTIFY_VIBRATE_PREF, false);

		// An empty message posts nothing at all.
		if (!msg.equals("")){
			Intent notifyIntent = new Intent(context, Main.class);
			// The action and extras are set only for show requests, so Main can tell a tap that
			// should open a package (id showID) from a plain launch.
			if (showIntent) {
				notifyIntent.putExtra(Notifier.SHOW_PACKAGE_ID, true);
				notifyIntent.putExtra(Notifier.SELECTED_PACKAGE_ID, showID);
				notifyIntent.putExtra(Notifier.INTENT_TIME, System.currentTimeMillis());
				notifyIntent.setAction(Notifier.ACTION_SHOW_ID);
			}
			// The notification id doubles as the request code, so each notification id gets its
			// own PendingIntent, and FLAG_ONE_SHOT lets it fire once.
			PendingIntent intent = PendingIntent.getActivity(context, notificationId, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
			Notification notification;
			
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentIntent(intent)
					.setSmallIcon(ICON_ID)
					.setTicker(NOTIFY_TITLE)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(NOTIFY_TITLE)
					.setContentText(msg);
			
			int defaults = 0;
			
			// The light is set even during quiet hours; only vibration and sound are suppressed
			// there.
			if (notifyStylePref == 0 || notifyStylePref == 1)  {
				builder.setLights(Color.BLUE, 200, 1000);
			}
			
			if (!Notifier.isQuietTime(prefs)) {
				if (notifyVibratePref) {
					defaults |= Notification.DEFAULT_VIBRATE;
					builder.setVibrate(new long[]{200,500,200,500});
				}
			}
			
			// setDefaults is called only when some default was chosen, here just vibration.
			if (defaults != 0) {
				builder.setDefaults(defaults);
			}
			
			if ( !Notifier.isQuietTime(prefs) &&
					(notifyStylePref == 0 || notifyStylePref == 2)) {
				// Defaults to the system notification sound URI when the user never chose one; an
				// empty stored string skips setSound so no sound is set.
				String notifySoundPref = prefs.getString(Notifier.NOTIFY_SOUND_PREF, "content://settings/system/notification_sound");
				
				if (!notifySoundPref.equals("")) {
					builder.setSound(Uri.parse(notifySoundPref));
				}
			}
			
			// The message must hold at least three parts joined by " - ", because the inbox lines
			// below read indexes 0 to 2.
			String[] lines = msg.split(" - ");
			
			// The expanded view shows the caller's title followed by the first three message
			// parts; any further parts are dropped.
			notification = new Notification.InboxStyle(builder)
										.addLine(title)
										.addLine(lines[0])
										.addLine(lines[1])
										.addLine(lines[2])
										.build();
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, notification);
		}
	}
	
	/**
	 * Same preference handling as sendNotification, built with the support library's
	 * NotificationCompat.Builder for devices below API 16.
	 */
	public static void sendCompatNotification(Context context, String title, String msg, int notificationId, boolean showIntent, int showID){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		int notifyStylePref = Integer.parseInt(prefs.getString(Notifier.NOTIFY_STYLE_PREF,"0"));
		boolean notifyVibratePref = prefs.getBoolean(Notifier.NOTIFY_VIBRATE_PREF, false);

		if (!msg.equals("")){
			Intent notifyIntent = new Intent(context, Main.class);
			if (showIntent) {
				notifyIntent.putExtra(Notifier.SHOW_PACKAGE_ID, true);
				notifyIntent.putExtra(Notifier.SELECTED_PACKAGE_ID, showID);
				notifyIntent.putExtra(Notifier.INTENT_TIME, System.currentTimeMillis());
				notifyIntent.setAction(Notifier.ACTION_SHOW_ID);
			}
			PendingIntent intent = PendingIntent.getActivity(context, notificationId, notifyIntent,PendingIntent.FLAG_ONE_SHOT);
			Notification notification;
			
			android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context);
			builder.setContentIntent(intent)
					.setSmallIcon(ICON_ID)
					.setTicker(NOTIFY_TITLE)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(NOTIFY_TITLE)
					.setContentText(msg);
			
			int defaults = 0;
			
			if (notifyStylePref == 0 || notifyStylePref == 1)  {
				builder.setLights(Color.BLUE, 200, 1000);
			}
			
			if (!Notifier.isQuietTime(prefs)) {
				if (notifyVibratePref) {
					defaults |= Notification.DEFAULT_VIBRATE;
					builder.setVibrate(new long[]{200,500,200,500});
				}
			}
			
			if (defaults != 0) {
				builder.setDefaults(defaults);
			}
			
			if ( !Notifier.isQuietTime(prefs) &&
					(notifyStylePref == 0 || notifyStylePref == 2)) {
				String notifySoundPref = prefs.getString(Notifier.NOTIFY_SOUND_PREF, "content://settings/system/notification_sound");
				
				if (!notifySoundPref.equals("")) {
					builder.setSound(Uri.parse(notifySoundPref));
				}
			}
			
			// No inbox style here; the notification shows the fixed title and the whole message as
			// its text.
			notification = builder.getNotification();


			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, notification);
		}
	}
	
	/**
	 * Check if the current time is in quiet hours.
	 * @param prefs
	 * @return true if quite time
	 */
	private static boolean isQuietTime(SharedPreferences prefs){
		boolean isQuite = false;

        // With quiet hours off, the result is always false and the hour settings are not read.
        if (prefs.getBoolean(QUIET_PREF, false)) {
			int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// Start and end are whole hours (0 to 23) stored as strings, defaulting to 22 and 8.
			int startQuite = Integer.parseInt(prefs.getString(QUIET_START_PREF, "22"));
			int endQuite = Integer.parseInt(prefs.getString(QUIET_END_PREF, "8"));

            // An end after the start means a window within one day: with start 1 and end 6, hour 3
            // is quiet and hour 6 is not.
            if (endQuite > startQuite) {
                isQuite = (currentHour >= startQuite && currentHour < endQuite) ? true
                        : false;
            } else {
                // Otherwise the window wraps past midnight: with start 22 and end 8, hour 23 or 2
                // is quiet while hour 12 is not. Equal start and end fall here too and count every
                // hour as quiet.
                isQuite = (currentHour < startQuite && currentHour >= endQuite) ? false
                        : true;

            }

            if (isQuite) {
                Logger.d(TAG, "Shhh, it's quiet time.");
            }
        }

		return isQuite;
	}
}
