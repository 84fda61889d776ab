package com.galdalix.packagebuddy;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.BackupManager;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.managers.NetworkManager;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.managers.SyncManager;
import com.galdalix.packagebuddy.managers.UpdateManager;
import com.galdalix.packagebuddy.utilities.Carrier;
import com.galdalix.packagebuddy.utilities.Notifier;
import com.galdalix.packagebuddy.utilities.PackageDB;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.packagebuddy.utilities.PackageResponse;
import com.galdalix.packagebuddy.widgets.WidgetProvider;
import com.galdalix.utilities.Logger;
import com.galdalix.utilities.Time;

@SuppressWarnings("deprecation")
public class UpdateService extends Service implements Runnable {
	private final String TAG = getClass().getSimpleName();

	private static final int	UNIFIED_NOTIFICATION	= 0;

	private PackageData			m_packageData;
	private PackageResponse		m_packageResponse;
	private Cursor				m_cursor;
	private SharedPreferences	m_prefs;

	private int					m_passes		= 0;
	private boolean				m_failedUpdate	= false;
	private Thread				m_thread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		m_prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// onStartCommand runs on the main thread, so the network and database work goes to its own
		// thread. A start while that thread still runs joins it: the fields above are shared, and
		// its stopSelf would end the service under a second run.
		if (m_thread == null || !m_thread.isAlive()) {
			m_thread = new Thread(this);
			m_thread.start();
		}

		// The intent is never read, so a restart by the system with a null intent still works.
		return Service.START_STICKY;
	}

	@Override
	public void run() {
		Logger.d(TAG, "started running");

		// stop keep alive on our HTTP requests
		System.setProperty("http.keepAlive", "false");

		NetworkManager.clearCache(this);
		NetworkManager.startCookieManager(this);
		CarrierManager.readCarrierList(this);
		Utilities.openDB(this);

		// Intervals are stored as strings; -1, which is also the default, turns the task off
		// unless pushPref is set.
		int backupIntervalPref = Integer.parseInt(m_prefs.getString("backupTimePref", "-1"));
		int syncIntervalPref = Integer.parseInt(m_prefs.getString("syncIntervalPref", "-1"));
		int updateIntervalPref = Integer.parseInt(m_prefs.getString("updateIntervalPref", "-1"));

		// Reset because the same instance can be started again.
		m_passes = 0;

		// The sync or an update may fail, so run through again
		// while it keeps failing, up to three passes in total
		do {
			Logger.d("Running through pass: " + m_passes);

			if (syncIntervalPref > -1 || m_prefs.getBoolean("pushPref", false)) {
				Logger.d("Syncing packages");
				// Assigned, not OR-ed, so each pass starts from the sync result; updatePackages
				// only adds ERROR failures on top of it.
				m_failedUpdate = !SyncManager.syncWithServer(this, null, false);
			}

			if (updateIntervalPref > -1 || m_prefs.getBoolean("pushPref", false)) {
				Logger.d("Updating packages");
				updatePackages();
			}

			if (backupIntervalPref > -1) {
				Logger.d("Backing up packages");
				BackupManager.backupData(this);
			}

			m_passes++;
		} while (m_passes < 3 && m_failedUpdate);

		// Done once after all passes, so the list and the widget show the final state.
		PackageManager.getInstance().buildPackages(this, BaseListFragment.SELECTED_PKG, false);

		WidgetProvider.refresh(this);
		Logger.d(TAG, "finished running");
		this.stopSelf();
	}

	private void updatePackages() {
		// One response object is reused for every package and every pass.
		if (m_packageResponse == null) m_packageResponse = new PackageResponse();

		int alertLevel = Integer.parseInt(m_prefs.getString("statusPref", "0"));
		int nofityType = Integer.parseInt(m_prefs.getString(Notifier.NOTIFY_PREF, "0"));
		int hourPref = Integer.parseInt(m_prefs.getString("hourPref", "0"));
		int datePref = Integer.parseInt(m_prefs.getString("datePref", "0"));

		int numMsgs = 0;
		String notifyMsg = "";
		int packageID = -1;

		StatusInfo lastStatusInfo = new StatusInfo();
		StatusInfo newStatusInfo = new StatusInfo();

		// On failure the database is reopened and the query tried once more; if that fails too, no
		// notification is sent and lastUpdatePref is left unchanged.
		try {
			// get all packages in the 'not archived' list
			m_cursor = Variables.PKG_DB.getAllPackages(PackageDB.FILTEROUT_ARCHIVE, null);
			m_cursor.moveToFirst();
		} catch (Exception e) {
			Logger.e(TAG, "Failed reading from database, attempting again.", e);

			try {
				// try opening it again, just in case it wasn't open
				Utilities.openDB(this);

				// get all packages in the 'not archived' list
				m_cursor = Variables.PKG_DB.getAllPackages(PackageDB.FILTEROUT_ARCHIVE, null);
				m_cursor.moveToFirst();
			} catch (Exception ex) {
				Logger.e(TAG, "Failed reading from database, exiting", e);
				return;
			}
		}

		// cycle through each package getting it's latest status
		for (int i = 0; i < m_cursor.getCount(); i++) {
			try {
				lastStatusInfo.reset();
				newStatusInfo.reset();

				// clear our m_packageResponse data because the object is reused
				m_packageResponse.reset();

				// get our current package data
				m_packageData = new PackageData(m_cursor);
				m_packageResponse.setPackageData(m_packageData);

				// The cursor advances before any update work, so an exception for one package
				// still moves on to the next row.
				m_cursor.moveToNext();

				Logger.d(TAG, "Setting up to check " + m_packageData.getRealTracknum()
						+ " " + m_packageData.getCarrier());

				boolean needsVerify = false;
				boolean delivered = false;

				// skip packages whose carrier requires verification
				Carrier carrier = CarrierManager.MAP_CARRIERS.get(m_packageData.getCarrier());
				// A carrier missing from the map is not treated as needing verification.
				if (carrier != null && carrier.needsVerify()) needsVerify = true;

				// delivered packages don't need updating
				if (m_packageData.getStatusCode() == PackageData.DELIVERED_ID) delivered = true;

				// is it time to check for an update? (have we waited long enough?)
				// also must be not delivered and not needing verification
				if (UpdateManager.shouldUpdate(this, m_packageData) && !delivered && !needsVerify) {
					Logger.d(TAG, "Checking for updates on " + m_packageData.getRealTracknum()
							+ " " + m_packageData.getCarrier());

					UpdateManager.parseData(this, m_packageResponse);

					// get the current last status
					lastStatusInfo = getDttmFromStatus(lastStatusInfo, hourPref, datePref);

					// update
					m_packageResponse = UpdateManager.getPackageUpdate(this, m_packageResponse, false, true,
							false, false);

					// get the new last status, if the original check updated anything
					newStatusInfo = getDttmFromStatus(newStatusInfo, hourPref, datePref);

					// check to see if we need to try again next pass
					m_failedUpdate |= m_packageResponse.getReturnCode() == UpdateManager.ERROR;

					Logger.d(TAG, "lastDTTM=" + lastStatusInfo.dttm + ", newDTTM="
							+ newStatusInfo.dttm + ", lastStatus=" + lastStatusInfo.status
							+ ", newStatus=" + newStatusInfo.status);

					// accept updates with a higher status code,
					// or a newer timestamp with a different status
					if (((newStatusInfo.code > lastStatusInfo.code)
							|| (newStatusInfo.dttm > lastStatusInfo.dttm) && (!newStatusInfo.status
							.equals(lastStatusInfo.status)))) {
						// update the package with new info
						UpdateManager.updateDatabase(this, m_packageResponse, null,
								m_packageResponse.getStatusCode(), false);

						// build notification message if precondition is met
						if (newStatusInfo.dttm > lastStatusInfo.dttm && !newStatusInfo.status.equals(lastStatusInfo.status)) {
							boolean statusDelivered = alertLevel == 1 && newStatusInfo.code == 2;
							// Status is lowercased, so this matches regardless of the carrier's
							// casing.
							boolean statusOFD = alertLevel == 2 && newStatusInfo.status.contains("for delivery");
							boolean statusBoth = alertLevel == 3
									&& (newStatusInfo.code == 2 || newStatusInfo.status.contains("for delivery"));

							// alertLevel 0 notifies for every change; 1 to 3 narrow it down.
							if (alertLevel == 0 || statusDelivered || statusOFD || statusBoth) {
								Logger.d(TAG, "Creating notification");
								if (nofityType == 0) {
									// build information for one notification
									// keep track of last package ID if only one message,
									// it might be clicked, then
									packageID = m_packageData.getID();
									notifyMsg += buildSingleNotify(m_packageData.getDescription(),
											m_packageData.getRealTracknum(), newStatusInfo.status, true);
								} else {
									Notifier.buildNotification(
											this,
											(m_packageData.getDescription().equals("") ? m_packageData
													.getRealTracknum() : m_packageData.getDescription()),
											buildSingleNotify(m_packageData.getDescription(),
													m_packageData.getRealTracknum(), newStatusInfo.status, false),
											m_packageData.getID() + 777, true, m_packageData.getID());
								}

								numMsgs++;
							}
						}
					}
				} else if (!delivered) {
					// Always save the DTTM last update
					m_packageData.setDTTM(System.currentTimeMillis());
					Variables.PKG_DB.updatePackage(m_packageData);
				}
			} catch (Exception e) {
				Logger.e(TAG, "Error getting update", e);
			}
		}

		// Notify with all changes
		if (nofityType == 0) {
			// The unified notification uses ID 777, and per-package ones use package ID plus 777.
			if (numMsgs > 1) Notifier.buildNotification(this, "Package Updates", notifyMsg,
					UNIFIED_NOTIFICATION + 777, false, -1);
			else if (numMsgs == 1) Notifier.buildNotification(this, "Package Updates",
					notifyMsg, UNIFIED_NOTIFICATION + 777, true, packageID);
		}

		// clean up after getting new data
		if (m_cursor != null) m_cursor.close();

		// Only reached when the package query succeeded.
		m_prefs.edit().putLong("lastUpdatePref", System.currentTimeMillis()).commit();
	}

	/**
	 * Uses the first history entry. A newer secondary carrier replaces only dttm and status, and
	 * code always comes from carrier 1. An exception keeps whatever was already set.
	 */
	private StatusInfo getDttmFromStatus(StatusInfo statusInfo, int hourPref, int datePref) {
		try {
			// get the date/time of the current update
			statusInfo.dttm = Time.convertToTimestamp(m_packageResponse.getCarrier1Data().getDate(0, 0),
					m_packageResponse.getCarrier1Data().getTime(0, 0));
			statusInfo.status = m_packageResponse.getCarrier1Data().getLatestStatus(hourPref, datePref).toLowerCase();
			statusInfo.code = m_packageResponse.getCarrier1Data().getStatusCode();

			// check if we also have a secondary carrier, use the date/time/status of the newest
			if (m_packageResponse.getCarrier2Data() != null) {
				Logger.d(TAG, "Checking secondary carrier.");
				long tmpDTTM2 = Time.convertToTimestamp(m_packageResponse.getCarrier2Data().getDate(0, 0),
						m_packageResponse.getCarrier2Data().getTime(0, 0));

				Logger.d(TAG, "Carier 1 time=" + statusInfo.dttm + ", Carrier2 time=" + tmpDTTM2);
				if (tmpDTTM2 > statusInfo.dttm) {
					Logger.d(TAG, "Using secondary carrier.");
					statusInfo.dttm = tmpDTTM2;
					statusInfo.status = m_packageResponse.getCarrier2Data().getLatestStatus(hourPref, datePref).toLowerCase();
				}
			}
		} catch (Exception e) {
			// missing or unparsable update data leaves the defaults
		}

		return statusInfo;
	}

	/**
	 * Example: description "Shoes", status "out for delivery" gives "Package: Shoes\nout for
	 * delivery\n\n" in multi mode. An empty description falls back to the tracking number.
	 */
	private String buildSingleNotify(String description, String tracknum, String lastStatus,
			boolean isMultiMsg) {
		String notifyMsg = "";

		if (isMultiMsg) notifyMsg += (description.equals("") ? "Package: " + tracknum + "\n"
				: "Package: " + description + "\n");

		notifyMsg += lastStatus + "\n\n";

		return notifyMsg;
	}

	/**
	 * The defaults (-1 timestamp, empty status, code 0) stand for no data.
	 */
	private class StatusInfo {
		public String	status;
		public long		dttm;
		public int		code;

		public StatusInfo() {
			status = "";
			dttm = -1;
			code = 0;
		}

		public void reset() {
			status = "";
			dttm = -1;
			code = 0;
		}
	}
}
