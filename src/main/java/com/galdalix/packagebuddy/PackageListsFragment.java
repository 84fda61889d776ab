/*
 * Builds the package-lists screen: a swipeable set of tabs whose pages come from preferences, plus
 * the action bar navigation and menu for adding, sorting, settings and server sync. onCreateView
 * fills the pager adapter and the m_listTypes vector in the same order, and update walks both by
 * position to refresh pages that exist. A sync tap starts a background thread that calls
 * SyncManager and then posts REFRESH_ID to the handler. The handler clears the progress view,
 * resets the static m_isSyncing flag and rebuilds the packages. The sync flag and refresh item are
 * static, so they are shared across fragment instances and a rebuilt menu can show sync progress.
 */
package com.galdalix.packagebuddy;

import android.app.Dialog;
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galdalix.base.BaseActivity;
import com.galdalix.base.BaseTabFragment;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.lists.PackageHistoryFragment;
import com.galdalix.packagebuddy.lists.PackageHistoryReceivedFragment;
import com.galdalix.packagebuddy.lists.PackageHistorySentFragment;
import com.galdalix.packagebuddy.lists.PackageListFragment;
import com.galdalix.packagebuddy.lists.PackageListReceiveFragment;
import com.galdalix.packagebuddy.lists.PackageListSendFragment;
import com.galdalix.packagebuddy.managers.LoginManager;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.managers.SyncManager;
import com.galdalix.swipeytabs.SwipeyTabs;
import com.galdalix.swipeytabs.SwipeyTabsPagerAdapter;
import com.galdalix.swipeytabs.SwipeyViewPager;
import com.galdalix.utilities.Dialogs;
import com.galdalix.utilities.Logger;

import java.util.Vector;

/**
 * Implements OnNavigationListener so it can be the callback for the account list that onResume
 * sets up; m_prefs, m_view, m_tabs, m_viewPager, m_adapter and m_index are inherited from
 * BaseTabFragment.
 */
public class PackageListsFragment extends BaseTabFragment implements ActionBar.OnNavigationListener
{
	public final String TAG = getClass().getSimpleName();
	public static final String SHOW_SEND_PREF 			= "showSendPref";
	public static final String SHOW_RECEIVE_PREF 		= "showReceivePref";
	public static final String SHOW_SENT_PREF			= "showSentPref";
	public static final String SHOW_RECEIVED_PREF 		= "showReceivedPref";
	public static final String SHOW_HISTORY_PREF 		= "showHistoryPref";
	public static final String SORT_ETA_PREF			= "sortByETAPref";
	public static final String SORT_LIST_PREF			= "sortListPref";
	public static final String FILTER_AA_PREF			= "filterAAPref";
	public static final String FILTER_SR_PREF			= "filterSRPref";
	public static final int REFRESH_ID 				= 2;
	/**
	 * Holds the PackageManager index for each tab in tab order, so pager position i maps to
	 * element i here.
	 */
	private Vector<Integer> m_listTypes					= new Vector<Integer>();
	/**
	 * Public and static: the sync thread sets it true and the handler sets it false, and any
	 * instance reads it before starting a sync or when rebuilding the menu.
	 */
	public static boolean m_isSyncing 					= false;
	/** Static as well, so a sync ending after recreation clears the new menu's progress view */
	private static MenuItem m_refreshItem 				= null;
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// for logged in pro users, set up the account spinner in the actionbar
		if (LoginManager.userID > 0 && BaseActivity.getProductVersion(TAG) > 0)
		{
			ArrayAdapter<CharSequence> list = new ArrayAdapter<CharSequence>(getActivity(), R.layout.sherlock_spinner_item);
			// The list holds one entry, the signed-in email, so position 0 selected below is that
			// account.
			list.add(LoginManager.userEmail);
			list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
			
			((BaseActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			((BaseActivity)getActivity()).getSupportActionBar().setListNavigationCallbacks(list, this);
			((BaseActivity)getActivity()).getSupportActionBar().setSelectedNavigationItem(0); // select the first account
			((BaseActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		else
		{
			((BaseActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			((BaseActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) 
	{
		((BaseActivity)getActivity()).getSupportActionBar().getNavigationItemCount();
		
		// Always reports the selection as handled; the chosen position is not used.
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		 Logger.d(TAG, "creating lists");
        // Inflate the layout containing a title and a viewpager
        m_view = inflater.inflate(R.layout.tab_package_lists, container, false);

        // Find the ViewPager
        m_tabs = (SwipeyTabs) m_view.findViewById(R.id.swipeytabs);
        m_viewPager = (SwipeyViewPager) m_view.findViewById(R.id.viewpager);

        // Initialize the ViewPager and set an adapter
        m_adapter = new SwipeyTabsPagerAdapter(getSherlockActivity(), getChildFragmentManager(), m_viewPager);
        // Cleared on every view creation so a recreated view does not append a second set of types
        // after the old ones.
        m_listTypes.clear();
        
        // Counts the history tabs placed before Active Packages, so setCurrentItem lands on
        // Active; e.g. with Sent and History on, tabs are Sent(0), History(1), Active(2) and
        // m_index is 2.
        m_index = 0;
        if (m_prefs.getBoolean(SHOW_SENT_PREF, false))
        {
        	m_index++;
        	m_adapter.addTab("Sent Packages", PackageHistorySentFragment.class, null);
        	m_listTypes.add(PackageManager.SENT_PACKAGE_INDEX);
        }
        if (m_prefs.getBoolean(SHOW_RECEIVED_PREF, false))
        {
        	m_index++;
        	m_adapter.addTab("Received Packages", PackageHistoryReceivedFragment.class, null);
        	m_listTypes.add(PackageManager.RECEIVED_PACKAGE_INDEX);
        }
    	if (m_prefs.getBoolean(SHOW_HISTORY_PREF, true))
    	{
    		m_index++;
    		m_adapter.addTab("Package History", PackageHistoryFragment.class, null);
    		m_listTypes.add(PackageManager.ARCHIVE_PACKAGE_INDEX);
    	}
    	// Active Packages is added unconditionally, so the pager always has at least one page.
    	m_adapter.addTab("Active Packages", PackageListFragment.class, null);
		m_listTypes.add(PackageManager.ACTIVE_PACKAGE_INDEX);
		if (m_prefs.getBoolean(SHOW_RECEIVE_PREF, false))
		{
			m_adapter.addTab("Receiving", PackageListReceiveFragment.class, null);
			m_listTypes.add(PackageManager.RECEIVING_PACKAGE_INDEX);
		}
		if (m_prefs.getBoolean(SHOW_SEND_PREF, false))
		{
			m_adapter.addTab("Sending", PackageListSendFragment.class, null);
			m_listTypes.add(PackageManager.SENDING_PACKAGE_INDEX);
		}

        m_tabs.setAdapter(m_adapter);
        m_viewPager.setAdapter(m_adapter);
        // The tab strip is the page-change listener, so swiping the pager moves the tab titles
        // with it.
        m_viewPager.setOnPageChangeListener(m_tabs);
        m_viewPager.setCurrentItem(m_index);

        return m_view;
	}
	
	public void update(int type)
    {
        // The adapter is null until onCreateView has run, so an early update only logs.
        if (m_adapter != null)
        {
	       	// loop through all pages and update their data (fragment objects)
	    	for (int i = 0; i < m_adapter.getCount(); i++)
	    	{
	    		// Pages are looked up by a tag built from the pager id and the position; a page
	    		// not yet instantiated yields null and is skipped.
	    		BaseListFragment f = (BaseListFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
	    		 
	    		// only update pages that have been created
	    		if (f != null && f.getView() != null)
	    		{
	    			// Each created page is passed its own list type.
	    			f.update(m_listTypes.elementAt(i));
	    		}
	    	}
        }
        else
        {
        	Logger.d(TAG, "adapter is null on update");
        }
	}
	
	public boolean isSyncing()
	{
		return m_isSyncing;
	}
	
	/**
	 * Sets the shared flag first, then shows or removes the progress view to match.
	 */
	public void setSync(boolean enabled)				
	{ 
		m_isSyncing = enabled;
		setRefreshItem(enabled);
	}
	
	/*	Allows or disallows the refresh actionbar item to show animation */
	public void setRefreshItem(boolean enable)
	{
		// Stays null until a menu with the Sync item is built, which happens only when the product
		// version is non-zero.
		if (m_refreshItem != null)
		{
			// Enabling swaps in the indeterminate progress layout; disabling clears only when an
			// action view is present.
			if (enable)
			{
				m_refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			}
			else if (m_refreshItem.getActionView() != null)
			{
				m_refreshItem.setActionView(null);
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		menu.add(0, R.id.menu_add, 0, "Add").setIcon(R.drawable.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// if free user, let them upgrade
		if (BaseActivity.getProductVersion(TAG) == 0)
		{
			menu.add(0, R.id.menu_upgrade, 0, "Upgrade").setIcon(R.drawable.ic_upgrade).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else // show refresh button
		{
			// A stored user ID of 0 selects the ic_sync_out icon; any other ID selects ic_sync.
			menu.add(0, R.id.menu_refresh, 0, "Sync").setIcon(m_prefs.getInt("userIDPref", 0) == 0 ? R.drawable.ic_sync_out : R.drawable.ic_sync).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			m_refreshItem = menu.findItem(R.id.menu_refresh);
			// Puts back the progress view when a sync is still running while the menu is rebuilt.
			if (isSyncing())
			{
				setRefreshItem(true);
			}
		}
		
		menu.add(0, R.id.menu_modify, 0, "Sort").setIcon(R.drawable.ic_modify).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		// In dual-pane layouts the Settings item is left out, and the handler below only opens
		// Settings when not dual-pane.
		if (!BaseActivity.isDualPane())
		{
			menu.add(0, R.id.menu_settings, 0, "Settings").setIcon(R.drawable.ic_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// The home button opens a help dialog whose single button closes it.
			final Dialog diaHelp = new Dialog(getActivity());
			diaHelp.setContentView(R.layout.dia_help);
			diaHelp.setTitle(R.string.title_about);
			
			Button btnAction = (Button) diaHelp.findViewById(R.id.btnAction);
			btnAction.setText(R.string.alert_close);
			btnAction.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					diaHelp.dismiss();
				}});
			
			TextView tvInfo = (TextView) diaHelp.findViewById(R.id.tvInfo);
			tvInfo.setText(R.string.help_msg);
			
			diaHelp.show();
			// Consumed, so the info pane beside the list (dual pane) does not take it as back
			return true;
		case R.id.menu_settings:
			// Each menu action runs only when Dialogs.showEULA returns false.
			if (!Dialogs.showEULA(getActivity()))
			{
				if (!BaseActivity.isDualPane())
				{
					Intent intent = new Intent(getActivity(), Settings.class);
					// The tab extra tells Settings which page to open: 1 here, and 2 when sync
					// lacks credentials.
					intent.putExtra("tab", 1);
					startActivity(intent);
				}
			}
			break;
		case R.id.menu_refresh:
			if (!Dialogs.showEULA(getActivity()))
			{
				// get userid and hash from settings
				int userID 			= m_prefs.getInt("userIDPref", 0);
				// Sync needs a non-empty hash, a positive user ID and a non-zero product version;
				// a missing ID or hash shows an error and opens Settings, while a logged-in free
				// user gets neither branch.
				String userHash 	= m_prefs.getString("userHashPref", "");
				
				// if user is logged in and has the pro version
				if (!userHash.equals("") && userID > 0 && BaseActivity.getProductVersion(TAG) > 0)
				{
					// make sure we aren't already syncing
					if (!m_isSyncing)
					{
						// Kept in the static field so the handler can clear this item's progress
						// view when the sync ends.
						m_refreshItem = item;
						m_refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
						
						// start syncing thread
						Thread syncThread = new Thread()
						{
							// Runs the sync off the calling thread; the empty message hands
							// cleanup back to the handler's thread.
							@Override
							public void run()
							{
								// tell tracker we are syncing
								m_isSyncing = true;
								
								// perform sync
								SyncManager.syncWithServer(getActivity(), null, false);
								
								// inform the handler we are done syncing so we can stop the dialog
								handler.sendEmptyMessage(REFRESH_ID);
							}
						};
						syncThread.start();
					}					
				}
				else if (userID <= 0 || userHash.equals(""))
				{
					Toast.makeText(getActivity(), R.string.error_user_hash, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(getActivity(), Settings.class);
					intent.putExtra("tab", 2);
					startActivity(intent);
				}
			}
			break;
		case R.id.menu_add:
			if (!Dialogs.showEULA(getActivity()))
			{
				// EDIT_PKG is cleared before PackageAdd starts, so it does not open with a package
				// left from an earlier edit.
				Intent intent;
				// clear the editing package
				PackageAdd.EDIT_PKG = null;
				intent = new Intent(getActivity(), PackageAdd.class);
				startActivity(intent);
			}
			break;
		case R.id.menu_modify:
			if (!Dialogs.showEULA(getActivity()))
			{
				showModifyOptions();
			}
			break;
		case R.id.menu_upgrade:
			if (!Dialogs.showEULA(getActivity()))
			{
				Intent upgradeIntent = new Intent(getActivity(), Upgrade.class);
				startActivity(upgradeIntent);
			}
			break;
		}
		// Every case except home falls through to the superclass after its work.
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressWarnings("deprecation")
	private void showModifyOptions()
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dia_modify_list);
		dialog.setTitle("Sort List");
		
		// get content from preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// sort list spinner
		final Spinner spinSort = (Spinner) dialog.findViewById(R.id.spinSort);
		// The stored value is a position in R.array.sort_list, defaulting to 0, the first entry.
		int sortPref = prefs.getInt(PackageListsFragment.SORT_LIST_PREF, 0);
		
		ArrayAdapter<CharSequence> adapterSort = ArrayAdapter.createFromResource(getActivity(), R.array.sort_list, android.R.layout.simple_spinner_item);
		adapterSort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinSort.setAdapter(adapterSort);
		// The listener is attached before setSelection, so opening the dialog can also save and
		// rebuild with the stored value.
		spinSort.setOnItemSelectedListener(sortListener);
		spinSort.setSelection(sortPref);
		
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}});
		
		dialog.show();
	}
	
	private AdapterView.OnItemSelectedListener sortListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			// The selected position is saved under SORT_LIST_PREF, then buildPackagesThread is
			// called with true to re-sort the packages.
			int selection = parent.getSelectedItemPosition();
			
			// save state
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(PackageListsFragment.SORT_LIST_PREF, selection).commit();
			
			// re-sort list only
			PackageManager.getInstance().buildPackagesThread(getActivity(), true);
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parentView) { }
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, so
	 * REFRESH_ID runs there rather than on the sync thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case REFRESH_ID:
				// hide the progress spinner
				if (m_refreshItem != null)
				{
					// Because m_refreshItem is static, this clears the Sync item of whichever menu
					// was built last; the flag is then reset, and the packages are rebuilt with
					// the selected package kept.
					m_refreshItem.setActionView(null);
				}
				
				// set flag that we are done syncing
				m_isSyncing = false;
				
				// rebuild local packages	
				PackageManager.getInstance().buildPackages(getActivity(), BaseListFragment.SELECTED_PKG, true);
				break;
			}
		}
	};
}
