/*
 * Drives the app's background work under Robolectric: broadcasts, alarms and service starts are
 * queued by the code under test and then delivered by hand. The helper alarms picks the pending
 * alarms aimed at one receiver and fire delivers them. The helper run creates and starts the next
 * service of a class that the app started. The helper stored reads the database back, keyed by
 * tracking number, for the assertions. Each test follows the same order: send the broadcast, idle,
 * deliver the alarms that follow, run the started service and wait for it to stop, then check the
 * database, notifications, widget or alarms.
 */
package com.galdalix.packagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.BackupManager;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.managers.ScheduleManager;
import com.galdalix.packagebuddy.utilities.Notifier;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.packagebuddy.widgets.WidgetProvider;
import com.galdalix.push.adm.ADMMessageHandler;
import com.galdalix.push.gcm.GCMIntentService;

import stubserver.Store;

/**
 * The alarm, receiver, service, notification, widget and push jobs, each delivered as Robolectric delivers them
 */
public class BackgroundTest extends AppTest {
	/**
	 * A tracking number shared by several tests. After an update pass, the stub server's events
	 * for it give a status starting with "Processed through Sort Facility".
	 */
	private static final String BOOK = "9400110200881234567890";

	private AlarmManager alarmManager() {
		return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	}

	/** The pending alarms aimed at the receiver */
	private List<ScheduledAlarm> alarms(Class<?> receiver) {
		// Alarms are matched by the class name of the component in each alarm's saved
		// PendingIntent, and their scheduled order is kept. An empty list means nothing is armed
		// for that receiver.
		List<ScheduledAlarm> out = new ArrayList<>();
		for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
				out.add(a);
		return out;
	}

	/** Delivers the receiver's alarms as the system does when they are due */
	private void fire(Class<?> receiver) {
		// The matching alarms are collected before the loop, so alarms armed while these are
		// delivered wait for the next call. idle() then runs whatever the receivers posted.
		ShadowAlarmManager am = shadowOf(alarmManager());
		for (ScheduledAlarm a : alarms(receiver))
			am.fireAlarm(a);
		idle();
	}

	/** Creates and starts the service the app started, as the system does */
	private <T extends Service> T run(Class<T> cls) {
		// Started services are taken from the queue in order. Intents without a component, or for
		// another class, are skipped and consumed. If the queue runs out before a match, the
		// assertion fails and names the class.
		Intent i;
		do {
			i = shadowOf(ctx).getNextStartedService();
			assertNotNull(cls.getSimpleName() + " was not started", i);
		} while (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName()));
		// The found intent goes both to the controller and to onStartCommand, with flags 0 and
		// start id 1, as a first start.
		return Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
	}

	private void runUpdateService() {
		// The service stopping itself marks the end of its pass, so the assertions after this call
		// read what it wrote.
		UpdateService service = run(UpdateService.class);
		waitUntil(() -> shadowOf(service).isStoppedBySelf());
	}

	/** The stored packages by tracking number */
	private Map<String, PackageData> stored() {
		// When two rows share a real tracking number, the later one overwrites the earlier in the
		// map. The cursor is closed before returning.
		Map<String, PackageData> out = new HashMap<>();
		Cursor c = Variables.PKG_DB.getAllPackages(null, null);
		while (c.moveToNext()) {
			PackageData p = new PackageData(c);
			out.put(p.getRealTracknum(), p);
		}
		c.close();
		return out;
	}

	@Test
	public void bootArmsTheAlarmWhoseServiceSyncsUpdatesBacksUpAndRefreshesTheWidget() {
		grant("galdalix.pb.pro");
		Store.Account user = server.m_store.addAccount("Tess", "tess@example.com", "secret");
		// The logged-in account holds one package that exists only on the server, so the sync must
		// bring it down with its description.
		server.m_store.addPackage(user, "fedex", "02931503799192766595", "From the cloud");
		// Intervals are stored as strings. Setting each one to "-1" further down leaves no alarm
		// armed.
		prefs.edit().putBoolean("loggedInPref", true).putInt("userIDPref", user.m_id).putString("userHashPref", user.m_hash)
				.putString("userEmailPref", user.m_email).putString("updateIntervalPref", "3")
				.putString("syncIntervalPref", "1").putString("backupTimePref", "0").commit();
		storePackage("usps", BOOK, "Book", 0, "", true, false);

		// Boot completion is the only trigger. The alarm checked next is armed in answer to it.
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		//Syncing every 30 minutes comes before updating every 3 hours
		assertEquals(30 * 60 * 1000L, alarms(PBBroadcastReceiver.class).get(0).interval);
		// Delivering the alarm leads to the update service being started and, as the cancel below
		// shows, a widget refresh being armed.
		fire(PBBroadcastReceiver.class);
		//The receiver refreshed the widget itself; the service must do it again when done
		alarmManager().cancel(alarms(WidgetProvider.class).get(0).operation);
		runUpdateService();

		Map<String, PackageData> pkgs = stored();
		// In the same pass, the cloud package arrives with its server description, and both it and
		// the locally stored BOOK take their status from the stub carrier data.
		assertEquals("From the cloud", pkgs.get("02931503799192766595").getDescription());
		assertTrue(pkgs.get("02931503799192766595").getStatus().startsWith("Tendered to the postal service"));
		assertTrue(pkgs.get(BOOK).getStatus().startsWith("Processed through Sort Facility"));
		// A backup time of "0" made this pass write the backup file under external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory() + BackupManager.DIR_PATH + "tracking_list_bkp.xml").exists());
		// The earlier widget alarm was cancelled, so seeing exactly one again proves that the
		// service armed its own refresh when done.
		assertEquals(1, alarms(WidgetProvider.class).size());

		prefs.edit().putString("updateIntervalPref", "-1").putString("syncIntervalPref", "-1")
				.putString("backupTimePref", "-1").commit();
		// With every interval off, resetting leaves no alarm at all for the receiver.
		ScheduleManager.resetAlarm(ctx, PBBroadcastReceiver.class, false, true, true);
		assertTrue(alarms(PBBroadcastReceiver.class).isEmpty());
		//Turned on again, the next start sets the alarm anew
		prefs.edit().putString("updateIntervalPref", "3").commit();
		// One interval switched back on is enough to arm a single alarm again.
		ScheduleManager.resetAlarm(ctx, PBBroadcastReceiver.class, false, true, false);
		assertEquals(1, alarms(PBBroadcastReceiver.class).size());
	}

	@Test
	public void statusChangeNotifiesQuietlyAndOpensMainOnThePackageOnce() {
		// A stub shipment whose only event is out for delivery, so an update pass gives this
		// package that status. BOOK's new status is a different kind.
		Store.Shipment out = new Store.Shipment();
		out.m_carrier = "ups";
		out.m_tracknum = "1Z999AA10000000001";
		out.m_statusCode = 1;
		out.m_events.add(new String[] { "2013-03-07", "08:05", "Out For Delivery", "Austin", "TX", "", "US", "", "" });
		server.m_store.m_shipments.add(out);
		storePackage("usps", BOOK, "Book", 0, "", true, false);
		PackageData shoes = storePackage("ups", out.m_tracknum, "Shoes", 0, "", true, false);
		// Quiet hours run from this hour to the next. The modulo keeps the end within 0 to 23, so
		// at hour 23 the window is 23 to 0 and still covers now.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		//Per package, only "out for delivery", vibrating but in quiet hours now
		prefs.edit().putString("updateIntervalPref", "2").putString("statusPref", "2").putString("notifyPref", "1")
				.putBoolean("notifyVibratePref", true).putBoolean("quietPref", true)
				.putString("quietStartPref", "" + hour).putString("quietEndPref", "" + (hour + 1) % 24).commit();

		// The explicit update action goes to the receiver, which starts the service that
		// runUpdateService then delivers.
		ctx.sendBroadcast(new Intent(ctx, PBBroadcastReceiver.class).setAction(Variables.PKG_NAME + PBBroadcastReceiver.UPDATE_PACKAGES));
		idle();
		runUpdateService();

		ShadowNotificationManager nm = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
		// BOOK changes too, but its new status is not the kind chosen, so only the
		// out-for-delivery package notifies.
		assertEquals(1, nm.size());
		// Each notification is posted under its package's database ID plus 777, which is how the
		// test finds the one for a given package.
		Notification n = nm.getNotification(shoes.getID() + 777);
		// Quiet hours strip both sound and vibration, even though vibration is switched on.
		assertNull(n.sound);
		assertNull(n.vibrate);
		//Only "delivered": a package the next pass finds delivered
		PackageData boots = storePackage("ups", "1Z999AA10123456784", "Boots", 0, "", true, false);
		prefs.edit().putString("statusPref", "1").commit();
		ctx.sendBroadcast(new Intent(ctx, PBBroadcastReceiver.class).setAction(Variables.PKG_NAME + PBBroadcastReceiver.UPDATE_PACKAGES));
		idle();
		runUpdateService();
		assertNotNull(nm.getNotification(boots.getID() + 777));

		// Main is built from the notification's content intent, just as the system would launch
		// it.
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
		Fragment list = main.get().getSupportFragmentManager().findFragmentByTag("listTabs");
		// The intent selects the notified package and hides the list, so that package's details
		// show.
		assertEquals(shoes.getID(), BaseListFragment.SELECTED_PKG.getID());
		assertTrue(list.isHidden());
		// Going back, then pausing and resuming, must not reopen the package from the same launch
		// intent. The list stays visible.
		main.get().onBackPressed();
		main.pause().resume();
		assertFalse(list.isHidden());
	}

	@Test
	public void widgetShowsUpgradeNoneOrTheActivePackagesWithPrevAndNext() throws Exception {
		// The current widget page is static and outlives a test, so it is reset to make the first
		// package the one shown.
		setStatic(WidgetProvider.class, "m_curPackage", 0);
		AppWidgetManager wm = AppWidgetManager.getInstance(ctx);
		// Without pro, the widget only offers the upgrade.
		int id = shadowOf(wm).createWidget(WidgetProvider.class, R.layout.widget_none);
		assertTrue(texts(shadowOf(wm).getViewFor(id)).contains("Upgrade to Pro to see your packages here."));

		grant("galdalix.pb.pro");
		// With pro and an empty database, the widget shows the tap-to-open message.
		PackageManager.getInstance().buildPackagesThreadWidget(ctx);
		waitUntil(() -> widget(id).contains("No active packages. Tap to open Package Buddy."));
		storePackage("usps", BOOK, "Book", 1, "Processed - Denver, CO - 03/06/2013 9:45 AM", true, false);
		PackageData shoes = storePackage("ups", "1Z999AA10123456784", "Shoes", 1, "Arrival Scan - Atlanta, GA - 03/04/2013 10:40 PM", true, false);
		// Two active packages give the widget two pages. Shoes shows first, the right arrow steps
		// to Book and the left arrow steps back.
		PackageManager.getInstance().buildPackagesAndRefreshWidget(ctx);
		waitUntil(() -> widget(id).contains("Shoes"));
		shadowOf(wm).getViewFor(id).findViewById(R.id.ivRight).performClick();
		assertTrue(widget(id).contains("Book"));
		shadowOf(wm).getViewFor(id).findViewById(R.id.ivLeft).performClick();
		assertTrue(widget(id).contains("Shoes"));

		// Tapping the content opens Main, with the ID of the package on show as the
		// selected-package extra.
		shadowOf(wm).getViewFor(id).findViewById(R.id.content).performClick();
		Intent open = shadowOf(ctx).getNextStartedActivity();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		assertEquals(shoes.getID(), open.getIntExtra(Notifier.SELECTED_PACKAGE_ID, -1));
	}

	/** The widget's texts once its pending refreshes are delivered */
	private List<String> widget(int id) {
		// Refreshes reach the widget as WidgetProvider alarms, so each call delivers them before
		// reading the texts. The waits above repeat this until the text appears.
		fire(WidgetProvider.class);
		return texts(shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id));
	}

	@Test
	public void deliveredPackagesOlderThanTheSettingAreArchivedAtStart() {
		// Traced with a limit of 2 days: Old (delivered 3 days ago) is archived and Recent
		// (delivered 1 day ago) stays. Moving stays despite its age, because status code 1 is not
		// delivered.
		prefs.edit().putString("deliveredPref", "2").commit();
		long day = 86400000L, now = System.currentTimeMillis();
		updated(storePackage("ups", "1Z999AA10123456784", "Old", 2, "Delivered", true, false), now - 3 * day);
		updated(storePackage("usps", BOOK, "Recent", 2, "Delivered", true, false), now - day);
		updated(storePackage("fedex", "02931503799192766595", "Moving", 1, "In transit", true, false), now - 3 * day);

		// Starting Main is the only step between storing the packages and checking them, so the
		// archive pass runs as Main starts.
		startMain();
		Map<String, PackageData> pkgs = stored();
		assertTrue(pkgs.get("1Z999AA10123456784").isArchived());
		assertFalse(pkgs.get(BOOK).isArchived());
		assertFalse(pkgs.get("02931503799192766595").isArchived());
	}

	/**
	 * Overwrites the last-update time the package was stored with and writes it back, which sets
	 * its age.
	 */
	private static void updated(PackageData p, long time) {
		p.setDTTM(time);
		Variables.PKG_DB.updatePackage(p);
	}

	@Test
	public void pushMessagesStartTheUpdateAndShowTheirText() {
		prefs.edit().putBoolean("pushPref", true).commit();
		storePackage("usps", BOOK, "Book", 0, "", true, false);
		// The message does not update the packages at once: the intent service it starts leads to
		// a receiver alarm, and delivering that alarm starts the update.
		ctx.sendBroadcast(gcm().putExtra("msg", "UPDATE_PACKAGES"));
		idle();
		run(GCMIntentService.class);
		waitUntil(() -> !alarms(PBBroadcastReceiver.class).isEmpty());
		fire(PBBroadcastReceiver.class);
		runUpdateService();
		assertTrue(stored().get(BOOK).getStatus().startsWith("Processed through Sort Facility"));

		startMain();
		// A deleted-messages notice carries its count, here 3, into the toast text.
		ctx.sendBroadcast(gcm().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
		idle();
		run(GCMIntentService.class);
		waitUntil(() -> "New Message: The server deleted 3 pending messages.".equals(ShadowToast.getTextOfLatestToast()));

		// The ADM receive action, addressed to this package, carrying a sync request.
		ctx.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(ctx.getPackageName())
				.putExtra("msg", "SYNC_PACKAGES"));
		idle();
		run(ADMMessageHandler.class);
		waitUntil(() -> {
			// Only an alarm whose saved intent has the sync action ends the wait. An update alarm
			// left over from earlier would not.
			for (ScheduledAlarm a : alarms(PBBroadcastReceiver.class))
				if ((Variables.PKG_NAME + PBBroadcastReceiver.SYNC_PACKAGES).equals(shadowOf(a.operation).getSavedIntent().getAction()))
					return true;
			return false;
		});
	}

	private Intent gcm() {
		// setPackage limits the broadcast to this app's own receivers.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(ctx.getPackageName());
	}
}
