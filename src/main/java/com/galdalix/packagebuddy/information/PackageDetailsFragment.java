/*
 * Shows one package's tracking details as a pull-to-refresh list. Every update copies the
 * PackageResponse from PackageInfoFragment's static field, builds summary and event row maps from
 * the first carrier's data set (with the second carrier's set appended to it first), and stacks
 * them under header views in a MergeAdapter. The visibility of rlMain, pbGet and tvMsg switches
 * the screen between a loading or no-package message, the details list and an error message.
 * Refreshing goes through Main.updatePackage and asks for confirmation first when the package is
 * delivered. Negative response status codes are turned into error messages, and in some cases a
 * bug report is sent from a background thread.
 */
package com.galdalix.packagebuddy.information;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galdalix.base.BaseActivity;
import com.galdalix.base.BaseInfoFragment;
import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.PackageInfoFragment;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.NetworkManager;
import com.galdalix.packagebuddy.structures.PackageEventsAdapter;
import com.galdalix.packagebuddy.structures.PackageSummaryAdapter;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.packagebuddy.utilities.PackageResponse;
import com.galdalix.utilities.Dialogs;
import com.galdalix.utilities.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class PackageDetailsFragment extends BaseInfoFragment {
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Copied from PackageInfoFragment.m_packageResponse on each update; it stays null until the
	 * first update.
	 */
	public PackageResponse m_packageResponse = null;

	/**
	 * Inflated once with no parent in onCreateView and added again to each new MergeAdapter that
	 * createLists builds.
	 */
	private View summaryHeader = null;
	private View carrierHeader = null;
	private View carrier2Header = null;
	/**
	 * One map per list row, read through the keys "col_1" and "col_2" set up in createLists;
	 * mapEvents2 feeds the optional second-carrier section.
	 */
	private List<HashMap<String, String>> mapSummary = null;
	private List<HashMap<String, String>> mapEvents = null;
	private List<HashMap<String, String>> mapEvents2 = null;
	private PullToRefreshListView m_listView = null;
	private ProgressBar pbGet = null;
	private RelativeLayout rlMain = null;
	private TextView tvMsg = null;
	private TextView tvLabel = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.package_info, container, false);

		// Assume it will never be null
		m_listView = (PullToRefreshListView) m_view.findViewById(R.id.listview);

		rlMain = (RelativeLayout) m_view.findViewById(R.id.rlMain);
		tvMsg = (TextView) m_view.findViewById(R.id.tvMsg);
		tvLabel = (TextView) m_view.findViewById(R.id.tvLabel);
		pbGet = (ProgressBar) m_view.findViewById(R.id.pbGet);
		rlMain.setVisibility(View.GONE);
		// In dual pane the details_no_package message appears without a spinner; in single pane
		// the details_loading message appears with the spinner.
		pbGet.setVisibility(BaseActivity.isDualPane() ? View.GONE : View.VISIBLE);
		tvMsg.setVisibility(View.VISIBLE);
		tvMsg.setText(BaseActivity.isDualPane() ? R.string.details_no_package : R.string.details_loading);
		summaryHeader = inflater.inflate(R.layout.package_info_sum_header, null, false);
		carrierHeader = inflater.inflate(R.layout.package_info_carrier_header, null, false);
		carrier2Header = inflater.inflate(R.layout.package_info_carrier2_header,
				null, false);
		m_listView.setShowIndicator(false);
		// The pull gesture does the same thing as refreshListener.
		m_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshInformation();
			}
		});
		// Initialize without displaying errors
		update(false, false);
		return m_view;
	}

	@Override
	public void reset() {
		// If the views are not yet inflated, the exception is ignored and the screen is left as it
		// is.
		try {
			rlMain.setVisibility(View.GONE);
			pbGet.setVisibility(BaseActivity.isDualPane() ? View.GONE : View.VISIBLE);
			tvMsg.setVisibility(View.VISIBLE);
			tvMsg.setText(BaseActivity.isDualPane() ? R.string.details_no_package : R.string.details_loading);
		} catch (Exception e) {
		}
	}

	private void refreshInformation() {
		// Stops the pull indicator at once; the reload itself is requested from Main.
		m_listView.onRefreshComplete();
		// A delivered package needs a "Yes" before refreshing, and "No" only closes the dialog.
		// Any other status, or no response at all, refreshes right away.
		if (m_packageResponse != null
				&& m_packageResponse.getStatusCode() == PackageData.DELIVERED_ID) {
			AlertDialog.Builder saveAlert = Dialogs.createAlert(getActivity(),
					R.string.title_refresh, R.string.msg_details_refresh);
			saveAlert.setNegativeButton(R.string.alert_no, null);
			saveAlert.setPositiveButton(R.string.alert_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							((Main) getActivity()).updatePackage(true, true);
						}
					});
			saveAlert.show();
		} else {
			((Main) getActivity()).updatePackage(true, true);
		}
	}

	@Override
	public void update() {
		update(true, true);
	}

	/**
	 * displayErrors controls whether the error state is checked after loading. update is passed on
	 * to Main.updatePackage only when no data is held yet.
	 */
	public void update(boolean displayErrors, boolean update) {
		// Each path starts from the loading or no-package state.
		reset();
		m_packageResponse = PackageInfoFragment.m_packageResponse;
		if (getActivity() != null) {
			try {
				if (m_packageResponse != null
						&& m_packageResponse.getPackageData() != null) {
					loadPackageDetails(true);
					// Runs after the list is built, so an error state can hide the list again.
					if (displayErrors) {
						displayErrors();
					}
					if (m_listView != null) {
						m_listView.onRefreshComplete();
						// The label is cleared first and set only when the saved time is a
						// positive millisecond value.
						m_listView.setLastUpdatedLabel("");
						if (m_packageResponse != null
								&& m_packageResponse.getPackageData() != null
								&& m_packageResponse.getPackageData().getDTTM() > 0) {
							String s = "MMM dd, yyyy hh:mm:ss a";
							// An hourPref of "0" gives a 12-hour clock with AM/PM, and any other
							// integer gives a 24-hour clock. A non-numeric value throws and lands
							// in the catch below.
							if (Integer.parseInt(m_prefs.getString("hourPref", "0")) != 0) {
								s = "MMM dd, yyyy HH:mm:ss";
							}
							SimpleDateFormat sdfDate = new SimpleDateFormat(s);
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(m_packageResponse
									.getPackageData().getDTTM());
							m_listView.setLastUpdatedLabel(sdfDate.format(cal
									.getTime()));
						}
					}
				} else if (BaseListFragment.SELECTED_PKG != null) {
					((Main) getActivity()).updatePackage(false, update);
				} else {
					// With no data but a selected package, Main is asked to fetch it instead; this
					// toast appears only when there is neither.
					Logger.d(TAG,
							"Unable to load the package's details. SELECTED_PKG is null.");
					Toast.makeText(getActivity(), R.string.details_unable, Toast.LENGTH_SHORT)
							.show();
				}

			} catch (Exception e) {
				Logger.e(TAG, "Error loading package details", e);
			}

		} else {
			// getActivity() is null when the fragment is not attached.
			Logger.e(TAG, "Error loading package details. Activity is null");
		}
	}

	private void loadPackageDetails(boolean updateDatabase) {
		try {
			// Without package data or first-carrier data there is nothing to build rows from, so
			// only the details_unable message is shown.
			if (m_packageResponse.getPackageData() == null
					|| m_packageResponse.getCarrier1Data() == null) {
				Logger.d(TAG, "No carrier information");
				pbGet.setVisibility(View.GONE);
				tvMsg.setText(R.string.details_unable);
			} else {
				// Get the users time prefs
				int hourPref = Integer.parseInt(m_prefs.getString("hourPref", "0"));
				int datePref = Integer.parseInt(m_prefs.getString("datePref", "0"));

				// The second carrier's data is merged into the first carrier's set, so every row
				// map below is read from that one set.
				if (m_packageResponse.getCarrier2Data() != null) {
					m_packageResponse.getCarrier1Data().appendDataSet(
							m_packageResponse.getCarrier2Data());
				}
				// carrier2Name stays "" when there is no second carrier.
				String carrier1Name = m_packageResponse.getCarrier1().getName();
				String carrier2Name = "";
				if (m_packageResponse.getCarrier2() != null) {
					carrier2Name = m_packageResponse.getCarrier2().getName();
				}

				String tracknum = m_packageResponse.getPackageData().getRealTracknum();

				// Set the summary data
				mapSummary = m_packageResponse.getCarrier1Data()
						.getSummaryData(carrier1Name, carrier2Name, tracknum, 
								hourPref, datePref);

				// Get the events data
				mapEvents = m_packageResponse.getCarrier1Data().getEventData(0, "", hourPref, datePref);
				mapEvents2 = m_packageResponse.getCarrier1Data().getEventData(1, "", hourPref, datePref);

				// A null summary map keeps the message state and never builds the list.
				if (mapSummary != null) {
					// Update the interface with the data
					createLists();
					tvMsg.setVisibility(View.GONE);
					pbGet.setVisibility(View.GONE);
					rlMain.setVisibility(View.VISIBLE);
				} else {
					Logger.d(TAG, "No summary map");
					pbGet.setVisibility(View.GONE);
					tvMsg.setText(R.string.details_unable);
				}

			}

			// This runs on both branches above; the description label is shown only when the
			// description is non-empty.
			tvLabel.setText("");
			tvLabel.setVisibility(View.GONE);
			if (!m_packageResponse.getPackageData().getDescription()
					.equals("")) {
				tvLabel.setText(m_packageResponse.getPackageData()
						.getDescription());
				tvLabel.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			// Any failure while loading leaves the details_unable message with the spinner hidden.
			Logger.e(TAG, "Exception found", e);
			pbGet.setVisibility(View.GONE);
			tvMsg.setText(R.string.details_unable);
		}
	}

	private void createLists() {
		// Map key col_1 goes to item1 and col_2 to item2 in all three adapters.
		String[] from = { "col_1", "col_2" };
		int[] to = { R.id.item1, R.id.item2 };
		PackageSummaryAdapter adapterSummary = new PackageSummaryAdapter(
				getActivity(), mapSummary, R.layout.gridview_package_summary,
				from, to);
		adapterSummary
				.init(m_packageResponse.getCarrier1Data(),
						m_packageResponse.getPackageData().getStatusCode());

		// Set the events adapater
		PackageEventsAdapter carrierAdapter = new PackageEventsAdapter(
				getActivity(), mapEvents, R.layout.gridview_package_events,
				from, to);
		carrierAdapter.init(m_packageResponse.getCarrier1Data(), m_packageResponse.getPackageData().getStatusCode());

		// Set color the summary header
		TextView tvSummaryLabel = (TextView) summaryHeader
				.findViewById(R.id.tvSummaryLabel);
		// The mask keeps the RGB bits and ANDs the alpha byte with 0xcc. For example, opaque
		// 0xff336699 becomes 0xcc336699, so alpha drops from 255 to 204.
		tvSummaryLabel.setBackgroundColor(m_packageResponse.getCarrier1Data()
				.getBackgroundColor() & 0xccffffff);
		tvSummaryLabel.setTextColor(m_packageResponse.getCarrier1Data()
				.getTitleTextColor());

		// Row order is the summary header and rows, then the second-carrier header and rows when
		// present, then the main carrier header and rows.
		MergeAdapter masterAdapter = new MergeAdapter();
		masterAdapter.addView(summaryHeader);
		masterAdapter.addAdapter(adapterSummary);

		if (mapEvents2 != null) {
			PackageEventsAdapter carrier2Adapter = new PackageEventsAdapter(
					getActivity(), mapEvents2,
					R.layout.gridview_package_events, from, to);
			carrier2Adapter.init(m_packageResponse.getCarrier2Data(),
					m_packageResponse.getPackageData().getStatusCode());

			masterAdapter.addView(carrier2Header);
			masterAdapter.addAdapter(carrier2Adapter);
		}

		masterAdapter.addView(carrierHeader);
		masterAdapter.addAdapter(carrierAdapter);

		// Assign the adapter to the list
		m_listView.setAdapter(masterAdapter);
	}

	/**
	 * Public hook for a refresh control; it behaves like the pull gesture.
	 */
	public View.OnClickListener refreshListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			refreshInformation();
		}
	};

	private void displayErrors() {
		// Only codes below 1 count as errors. -1 gives no data, -2 invalid, -3 no connection and
		// -4 bad response; 0 and other codes keep error_default.
		if (m_packageResponse.getStatusCode() < 1) {
			rlMain.setVisibility(View.GONE);
			pbGet.setVisibility(View.GONE);
			tvMsg.setVisibility(View.VISIBLE);
			tvMsg.setText(R.string.details_error);

			// Error occurred. Could be connection, could be bad carrier
			// response. First check to
			// see if there is a package status code if not connection or send
			// bug.
			int alertMsg = R.string.error_default;
			switch (m_packageResponse.getStatusCode()) {
			case -4:
				alertMsg = R.string.error_bad_response;
				break;
			case -2:
				alertMsg = R.string.error_invalid;
				break;
			case -1:
				alertMsg = R.string.error_no_data;
				break;
			case -3:
				alertMsg = R.string.error_no_conn;
				break;
			default:
				break;
			}

			// The substring checks run only for -4. A match keeps the bad-response message and
			// sends no bug report. Otherwise a bug report is sent if online, and if offline the
			// message becomes no connection.
			if (m_packageResponse.getStatusCode() == -4
					&& (m_packageResponse
							.getErrorMessage()
							.contains("Transport endpoint is not connected")
							|| m_packageResponse
									.getErrorMessage()
									.contains(
											"Connection reset by peer")
							|| m_packageResponse
									.getErrorMessage()
									.contains(
											"BufferedInputStream is closed")
							|| m_packageResponse
									.getErrorMessage()
									.contains(
											"Connection timed out")
							|| m_packageResponse
									.getErrorMessage()
									.contains("Free Web Hosting")
							|| m_packageResponse
									.getErrorMessage()
									.contains("Invalid argument")
							|| m_packageResponse
									.getErrorMessage()
									.contains("Socket is not connected")
							|| m_packageResponse
									.getErrorMessage()
									.contains("The operation timed out")
							|| m_packageResponse
									.getErrorMessage()
									.contains("The connection was reset")
							|| m_packageResponse
									.getErrorMessage()
									.contains("No route to host"))) {
				alertMsg = R.string.error_bad_response;
				tvMsg.setText(R.string.error_bad_response);
				Logger.d(TAG, "Found junk in XML");
			} else if (NetworkManager.checkInternetConnection(getActivity())) {
				// Send bug
				Thread bugThread = new Thread() {
					@Override
					public void run() {
						try {
							if (m_packageResponse.getPackageData() != null) {
								NetworkManager.submitBug(getActivity(),
										m_packageResponse.getCarrier1()
												.getName(), m_packageResponse
												.getPackageData()
												.getRealTracknum(),
										m_packageResponse.getErrorMessage());
							}
						} catch (Exception e) {
						}
					}
				};
				bugThread.start();
			} else {
				alertMsg = R.string.error_no_conn;
				tvMsg.setText(R.string.error_no_conn);
				Logger.d(TAG, "No connection");
			}

			// Display the error message
			if (m_packageResponse.getPackageData() != null
					&& m_packageResponse.getPackageData().getStatusCode() > 0) {
				// The package's stored details stay shown behind the toast
				rlMain.setVisibility(View.VISIBLE);
				tvMsg.setVisibility(View.GONE);
				pbGet.setVisibility(View.GONE);
				Toast.makeText(getActivity(), alertMsg, Toast.LENGTH_SHORT)
						.show();
			} else {
				pbGet.setVisibility(View.GONE);
				tvMsg.setVisibility(View.VISIBLE);
				tvMsg.setText(alertMsg);
			}
		}
	}
}
