/*
 * Builds the main screen: a swipeable pager of package-list tabs chosen by user preferences, plus
 * action-bar items for add, sync or upgrade, sort, settings and help. onCreateView adds the
 * optional history tabs ahead of the always-present "Active Packages" tab and opens the pager on
 * it by counting how many came first. Sync runs SyncManager on a worker thread, then posts message
 * 2 to the fragment's handler, which clears the shared PackageListsFragment.m_isSyncing flag and
 * rebuilds packages on the UI thread. The sort dialog saves the chosen order to preferences and
 * rebuilds the packages.
 */
package com.galdalix.packagebuddy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galdalix.base.BaseActivity;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.lists.PackageHistoryFragment;
import com.galdalix.packagebuddy.lists.PackageHistoryReceivedFragment;
import com.galdalix.packagebuddy.lists.PackageHistorySentFragment;
import com.galdalix.packagebuddy.lists.PackageListFragment;
import com.galdalix.packagebuddy.lists.PackageListReceiveFragment;
import com.galdalix.packagebuddy.lists.PackageListSendFragment;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.managers.SyncManager;
import com.galdalix.swipeytabs.SwipeyTabs;
import com.galdalix.swipeytabs.SwipeyTabsPagerAdapter;
import com.galdalix.swipeytabs.SwipeyViewPager;
import com.galdalix.utilities.Dialogs;

/**
 * Fragment used to create the main application view.
 */
public class PackageListTabsFragment extends SherlockFragment {
	/**
	 * Simple class name, passed to BaseActivity.getProductVersion when the menu is built and when
	 * Sync is pressed.
	 */
	private final String TAG = getClass().getSimpleName();

	private SwipeyTabs m_tabs;
	/**
	 * Static so setCurrentTab can reach it; assigned in onCreateView.
	 */
	private static SwipeyViewPager m_viewPager;
	private SwipeyTabsPagerAdapter m_adapter = null;
	/**
	 * Default shared preferences, loaded in onCreate so that onCreateView and the menu handlers
	 * can read tab switches and sync credentials.
	 */
	private SharedPreferences m_prefs;

	/**
	 * Built when the fragment is constructed, and its messages run on that thread. Message 1
	 * rebuilds the list UIs without reloading the packages. Message 2 ends a sync: it stops the
	 * spinner, clears PackageListsFragment.m_isSyncing, and rebuilds the packages while keeping the current
	 * selection.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if( msg.what == 1 )
        		refreshLists( getActivity(), false );
        	if( msg.what == 2 ) {
        		if(m_refreshItem != null) {
        			m_refreshItem.setActionView(null);
        		}
        		PackageListsFragment.m_isSyncing = false;
        		PackageManager.getInstance().buildPackages( getActivity(), BaseListFragment.SELECTED_PKG, true );
        	}
        }
    };
    
	public static PackageListTabsFragment newInstance() {
	    PackageListTabsFragment fragment = new PackageListTabsFragment();
	    Bundle args = new Bundle();
	    fragment.setArguments(args);
	    return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		m_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}
	
	public void onDestroy() {
		m_adapter = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate(R.layout.tab_package_lists, container, false);
        m_tabs = (SwipeyTabs) view.findViewById(R.id.swipeytabs);
        m_viewPager = (SwipeyViewPager) view.findViewById(R.id.viewpager);
        m_adapter = new SwipeyTabsPagerAdapter( getSherlockActivity(), getSherlockActivity().getSupportFragmentManager(), m_viewPager );
    	// Counts the optional tabs placed before Active Packages, so it ends equal to that tab's
    	// position. Example: sent off, received on, history on gives 2, and Active Packages is
    	// page 2.
    	int index = 0;
    	// Only show if turned on
    	if( m_prefs.getBoolean(Variables.SHOW_SENT_PREF, false) ) {
	    	index++;
		    m_adapter.addTab("Sent Packages", PackageHistorySentFragment.class, null );
    	}
	    // Only show if turned on
    	if( m_prefs.getBoolean(Variables.SHOW_RECEIVED_PREF, false) ) {
		    index++;
    		m_adapter.addTab("Received Packages", PackageHistoryReceivedFragment.class, null );
    	}
	    // Only show if turned on
    	if( m_prefs.getBoolean(Variables.SHOW_HISTORY_PREF, true) ) {
		    index++;
		    m_adapter.addTab("Package History", PackageHistoryFragment.class, null );
    	}
	    m_adapter.addTab("Active Packages", PackageListFragment.class, null);
	    // Receiving and Sending are added after Active Packages, so they never change index.
	    if( m_prefs.getBoolean(Variables.SHOW_RECEIVE_PREF, false) )
	    	m_adapter.addTab("Receiving", PackageListReceiveFragment.class, null);
	    if( m_prefs.getBoolean(Variables.SHOW_SEND_PREF, false) )
		    m_adapter.addTab("Sending", PackageListSendFragment.class, null);
	    m_tabs.setAdapter(m_adapter);
        m_viewPager.setAdapter(m_adapter);
        m_viewPager.setOnPageChangeListener(m_tabs);
        m_viewPager.setCurrentItem(index);
	    return view;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	/**
	 * Rebuild the lists. This is to be called whenever data is modified or added
	 */
	public static void refreshLists( Context context, boolean rebuildPackages ) {
    	// When true, only the package rebuild happens. When false, Main's lists redraw, which
    	// also resets their selections.
    	if( rebuildPackages )
    		PackageManager.getInstance().buildPackages(context, true);
    	else {
	    	((Main)context).refreshLists(false);
    	}
    }
	
	/**
	 * Requires onCreateView to have run, since it uses the static pager directly.
	 */
	public static void setCurrentTab( int index ) {
		m_viewPager.setCurrentItem(index);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // Add the items to the action bar
		menu.add(0, R.id.menu_add, 0, "Add").setIcon(R.drawable.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// When the product version is 0, Upgrade replaces Sync, and m_refreshItem is not set here.
		if(BaseActivity.getProductVersion(TAG) == 0)
			menu.add(0, R.id.menu_upgrade, 0, "Upgrade").setIcon(R.drawable.ic_upgrade).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else {
			// The Sync icon depends on the stored user ID: 0, meaning no account saved, shows
			// ic_sync_out.
			menu.add(0, R.id.menu_refresh, 0, "Sync").setIcon((prefs.getInt(Variables.USER_ID_PREF, 0) == 0) ? R.drawable.ic_sync_out : R.drawable.ic_sync).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			m_refreshItem = menu.findItem(R.id.menu_refresh);
		}

		menu.add(0, R.id.menu_modify, 0, "Sort").setIcon(R.drawable.ic_modify).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if(!Main.isDualPane())
			menu.add(0, R.id.menu_settings, 0, "Settings").setIcon(R.drawable.ic_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Handle item selection
        switch( item.getItemId() ) {
        case android.R.id.home:
        	// Home opens an About dialog with the help text instead of navigating; its only button
        	// dismisses it.
        	final Dialog diaHelp = new Dialog(getActivity());
    		diaHelp.setContentView(R.layout.dia_help);
    		diaHelp.setTitle(R.string.title_about);
    		Button btnAction = (Button) diaHelp.findViewById(R.id.btnAction);
			btnAction.setText(R.string.alert_close);
			btnAction.setOnClickListener(new View.OnClickListener(){
    			@Override
                public void onClick(View v) {
    				diaHelp.dismiss();
    			}
			});
			TextView txtInfo = (TextView) diaHelp.findViewById(R.id.tvInfo);
			txtInfo.setText(R.string.help_msg);
			diaHelp.show();
        	break;
	    case R.id.menu_refresh:
	    	// Each action other than Home runs only when Dialogs.showEULA returns false.
	    	if(!Dialogs.showEULA(getActivity())) {
	    		int userID = m_prefs.getInt(Variables.USER_ID_PREF, 0);
	    		String userHash = m_prefs.getString(Variables.USER_HASH_PREF, "");
	    		// Sync needs a non-empty hash, a positive user ID, a positive product version, and no
	    		// sync already running. If the credentials exist but one of the other checks
	    		// fails, nothing happens.
	    		if( !userHash.equals("") && userID > 0 && BaseActivity.getProductVersion(TAG) > 0 && !PackageListsFragment.m_isSyncing) {
		    		// The pressed item is stored so that handler message 2 can remove its spinner
		    		// when the sync ends.
		    		m_refreshItem = item;
		    		// Start the synchronization event!
	    			m_refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	    			Thread syncThread = new Thread() {
	    				public void run() {
	    					// Runs off the UI thread; message 2 is posted once syncWithServer
	    					// returns.
	    					SyncManager.syncWithServer( getActivity(), null, false );
	    					handler.sendEmptyMessage(2);
	    				}
	    			};
	    			syncThread.start();
	    		}
	    		else if(userID <= 0 || userHash.equals("")) {
	    			// Missing credentials show an error and open Settings on tab 2, while the
	    			// plain Settings item opens tab 1.
	    			Toast.makeText(getActivity(), R.string.error_user_hash, Toast.LENGTH_SHORT).show();
	    			Intent addintent = new Intent(getActivity(), Settings.class);
	    			addintent.putExtra("tab", 2);
	    			startActivity(addintent);
	    		}
	    	}
	        break;
	    case R.id.menu_settings:
	    	if(!Dialogs.showEULA(getActivity())) {
		    	if(!Main.isDualPane()) {
		    		Intent addintent = new Intent(getActivity(), Settings.class);
		    		addintent.putExtra("tab", 1);
		    		startActivity(addintent);
		    	}
	    	}
		    break;
	    case R.id.menu_add:
	    	if(!Dialogs.showEULA(getActivity())) {
		    	// Do basic add here
		    	PackageAdd.EDIT_PKG = null;
		    	Intent intent = new Intent(getActivity(), PackageAdd.class);
			    startActivity(intent);
	    	}
		    break;
	    case R.id.menu_modify:
	    	if(!Dialogs.showEULA(getActivity()))
	    		showModifyOptions();
		    break;
	    case R.id.menu_upgrade:
	    	if(!Dialogs.showEULA(getActivity())) {
		    		Intent upgradeIntent = new Intent(getActivity(), Upgrade.class);
		    		startActivity(upgradeIntent);
	    	}
	    	break;
	    default:
	    	break;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Static refresh item, set when the Sync item is added or pressed; with product version 0 no
	 * Sync item exists, so setRefreshItem and message 2 find nothing to change.
	 */
	private static MenuItem m_refreshItem = null;
	/**
	 * With enable true the item shows an indeterminate progress view; with false the action view
	 * is removed only if one is set.
	 */
	public static void setRefreshItem( boolean enable ) {
		if(m_refreshItem != null) {
			if(enable)
				m_refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			else if(m_refreshItem.getActionView() != null)
				m_refreshItem.setActionView(null);
		}
	}
	
	private void showModifyOptions() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dia_modify_list);
		dialog.setTitle("Sort List");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		Spinner spinSort = (Spinner) dialog.findViewById(R.id.spinSort);
		// The stored sort choice, defaulting to 0, is a position in R.array.sort_list and is used
		// directly as the spinner selection.
		int sortPref = prefs.getInt(Variables.SORT_LIST_PREF, 0);
		
		ArrayAdapter<CharSequence> adapterSort = ArrayAdapter.createFromResource(
				getActivity(), R.array.sort_list, android.R.layout.simple_spinner_item);
		adapterSort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinSort.setAdapter(adapterSort);
		spinSort.setOnItemSelectedListener(sortListener);
		spinSort.setSelection(sortPref);
		
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Saves the chosen position with commit, a synchronous write, then rebuilds the packages
	 * through buildPackagesThread so the new order applies.
	 */
	private AdapterView.OnItemSelectedListener sortListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Reads the position from the parent, which matches pos for this spinner.
			int selection = parent.getSelectedItemPosition();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(Variables.SORT_LIST_PREF, selection).commit();
			PackageManager.getInstance().buildPackagesThread(getActivity(), true);
		}
	};
}
