package com.galdalix.packagebuddy.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.PackageAdd;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.managers.UpdateManager;
import com.galdalix.packagebuddy.structures.PackageAdapter;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.utilities.Dialogs;
import com.galdalix.utilities.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Fragment used for active list 
 */
public class BaseListFragmentActive extends BaseListFragment  {
	/**
	 * Hides the parent's TAG with the same runtime class name.
	 */
	private final String TAG = this.getClass().getSimpleName();
	
	// preference constants
	public static final String LAST_UPDATE_PREF = "lastUpdatePref";
	
	// update on different thread
	public static final int UPDATE_END = 0;
	
	// if this list is refreshing
	private static AtomicBoolean m_isUpdating = new AtomicBoolean(false);
	
	// the visual list
	protected PullToRefreshListView m_listView = null;
	
	// for quick note or sync message
	protected TextView m_tvMsg = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.list_package_active, container, false);
		m_listView = (PullToRefreshListView) m_view.findViewById(R.id.list);
		m_tvCount = (TextView) m_view.findViewById(R.id.tvCount);
		m_tvMsg = (TextView) m_view.findViewById(R.id.tvMsg);
		m_pbLoad = (ProgressBar) m_view.findViewById(R.id.pbLoad);
		
		// true makes the base click listeners subtract one from every position.
		m_isActive = true;
		m_isViewCreated = true;
		
		// default pb visible
		m_pbLoad.setVisibility(View.VISIBLE);
		
		// set button listener
		m_tvMsg.setOnClickListener(addListener);
		
		// set up list listeners
		m_listView.setOnItemClickListener(listViewListener);
		m_listView.getRefreshableView().setOnItemLongClickListener(longListViewListener);
		m_listView.setShowIndicator(false);
		// Stays empty until a last-update time has been saved.
		m_listView.setLastUpdatedLabel("");
		
		m_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Thread updateThread = new Thread() {
					@Override
					public void run() {
						// make sure not already updating
						if (m_isUpdating.compareAndSet(false, true)) {
							// The flag is static, so a pull made while any instance is refreshing
							// starts no second update; that pull's header is closed below.
							try {
								Logger.d(TAG, "updating package list...");
						
								String response = UpdateManager.updateActivePackages(getActivity());
								
								// rebuild the packages
								PackageManager.getInstance().buildPackages(getActivity(), SELECTED_PKG, false);
						
								// load finished, alert handler
								Message msg = new Message();
								msg.what = UPDATE_END;
								msg.obj = response;
								// The handler was created on the main thread, so the UI work runs
								// there rather than on this worker.
								handler.sendMessage(msg);
							} finally {
								m_isUpdating.set(false);
							}
						} else {
							m_listView.post(new Runnable() {
								public void run() { m_listView.onRefreshComplete(); }
							});
						}
					}
				};
				
				updateThread.start();
			}
		});
		
		// 0 is the default and means no refresh has completed, so the label stays empty.
		long lastUpdate = m_prefs.getLong(LAST_UPDATE_PREF, 0);
		if (lastUpdate > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastUpdate);
			// hourPref "0" gives 12-hour time with AM/PM; any other number gives 24-hour time. A
			// non-numeric value throws here.
			String s = Integer.parseInt(m_prefs.getString("hourPref", "0")) == 0 ? "MMM dd, yyyy hh:mm:ss a" : "MMM dd, yyyy HH:mm:ss";
			SimpleDateFormat sdfDate = new SimpleDateFormat(s);
			
			// current last update time
			String strLastUpdate = sdfDate.format(cal.getTime());
			m_listView.setLastUpdatedLabel(strLastUpdate);
		}
		
		// start update
		buildListUI(true, m_listType);
		update();
		return m_view;
	}
	
	/**
	 * Build this list on a different thread
	 */
	public void update(final int listType) {
		// Shows the spinner and hides the message before the base class starts its worker.
		if (m_pbLoad != null) m_pbLoad.setVisibility(View.VISIBLE);
		if (m_tvMsg != null) m_tvMsg.setVisibility(View.GONE);
		
		super.update(listType);
	}
	
	/**
	 * Call refresh UI passed off to handler
	 * @param listType
	 */
	public void refreshUI(int listType) {
		Message msg = new Message();
		// Posting lets the background worker trigger buildListUI on the main
		// thread.
		msg.what = UPDATE_VIEW;
		msg.arg1 = listType;
		handler.sendMessage(msg);
	}
	
	/**
     * Builds the list and stores it internally. This list is displayed accordingly for active and expired packages
	 * @param isPbVisible whether or not to leave it visible 
	 * @param listType updates the list type associated with the update
	 */
	public void buildListUI(boolean isPbVisible, int listType) {
		try {
			// core views must exist
			if (m_listView != null) {
				// there are packages if there's more than 0 elements in the main list
				Vector<PackageData> mainList = PackageManager.getInstance().getList(PackageManager.ALL_PACKAGES_INDEX);

				// Emptiness is judged from all packages, not this list. This list can be empty and still
				// visible, showing "0 PACKAGES".
				boolean loaded = mainList != null && mainList.size() > 0;
		
				// change layout based on number of packages 
				m_pbLoad.setVisibility(isPbVisible ? View.VISIBLE : View.GONE);
				m_tvMsg.setVisibility(loaded ? View.GONE : View.VISIBLE);
				m_listView.setVisibility(!loaded ? View.GONE : View.VISIBLE);
				// For example, 1 gives "1 PACKAGE" and 3 gives "3 PACKAGES". While m_data is null
				// this throws, the catch logs it, and no adapter is set.
				m_tvCount.setText(Integer.toString(m_data.length) + " PACKAGE" + (m_data.length != 1 ? "S" : ""));
	
				// add everything to the lists
				ArrayList<Object> list = new ArrayList<Object>();
				list.addAll(Arrays.asList(m_data));
	
				// The adapter is reused across rebuilds, so its selection state lives on and only
				// the data is replaced.
				if (m_adapter == null)
					m_adapter = new PackageAdapter(getActivity(), R.layout.listview_packages_active, list);
				else
					m_adapter.setData(list);
				m_listView.setAdapter(m_adapter);
			
				// Runs after the adapter has the new data, so the highlight indexes the new rows.
				reset(listType);
			}
			// list may not be created (bailed early because of error, etc.)
			else {
				Logger.e(TAG, "Error displaying active list " + m_listType + ". Activity not created.");
			}
		}
		catch (Exception e) {
			// The exception itself is not passed to the log.
			Logger.e(TAG, "Error displaying active list " + m_listType);
		}
	}
	
	// Listeners ////////////////////////////////////////////////////////   	
	
	/**
	 * Handler for finished updates and view refreshes. Refresh lists and update UI
	 */
	private final Handler handler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {		
			// The refresh time is saved before the label is formatted, so the label matches the
			// stored time.
			if (msg.what == UPDATE_END) {		
				// save current time
				m_prefs.edit().putLong(LAST_UPDATE_PREF, System.currentTimeMillis()).commit();
				
				// set last update
				if (m_listView != null) {
					// Ends the pull indicator started by the user's pull.
					m_listView.onRefreshComplete();
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis());
					String s = Integer.parseInt(m_prefs.getString("hourPref", "0")) == 0 ? "MMM dd, yyyy hh:mm:ss a" : "MMM dd, yyyy HH:mm:ss";
					SimpleDateFormat sdfDate = new SimpleDateFormat(s);
					String strLastUpdate = sdfDate.format(cal.getTime());
					m_listView.setLastUpdatedLabel(strLastUpdate);
				}

				// Skipped when the update gave no message or the fragment has been detached.
				if (msg.obj != null && getActivity() != null)
					Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				
				// A null activity or a host that is not Main is caught and logged.
				try {
					((Main)getActivity()).refreshLists(false);
				}
				catch (Exception e) {
					Logger.d(TAG, "Error refreshing list", e);
				}
			}
			else if (msg.what == UPDATE_VIEW) {
				// arg1 carries the listType given to refreshUI.
				buildListUI(false, msg.arg1);
			}
    	}
    };
	
	/**
     * Listener for adding packages - clears the editing package before starting PackageAdd
     */
    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// eula must be accepted to continue
        	if (Dialogs.showEULA(getActivity()))
        		return;
        	
			PackageAdd.EDIT_PKG = null;
			Intent intent = new Intent(getActivity(), PackageAdd.class);
			startActivity(intent);
        }
    };
}
