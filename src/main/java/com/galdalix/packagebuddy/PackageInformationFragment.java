/*
 * Hosts a swipeable pager of four package-information tabs (share, details, map, website) and the
 * action-bar items that act on the selected package. onCreateView builds the adapter and opens the
 * pager at a static tab index, which setCurrentTab can change before or after the view exists. The
 * pager, refresh item and stopped flag are static, so the static helpers reach whichever instance
 * is live. Menu handlers read BaseListFragment.SELECTED_PKG and PackageInfoFragment's response,
 * and pass refreshes to Main and error reports to NetworkManager on a worker thread.
 */
package com.galdalix.packagebuddy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galdalix.packagebuddy.information.PackageDetailsFragment;
import com.galdalix.packagebuddy.information.PackageMapFragment;
import com.galdalix.packagebuddy.information.PackageShareFragment;
import com.galdalix.packagebuddy.information.PackageWebFragment;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.managers.NetworkManager;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.swipeytabs.SwipeyTabs;
import com.galdalix.swipeytabs.SwipeyTabsPagerAdapter;
import com.galdalix.swipeytabs.SwipeyViewPager;
import com.galdalix.utilities.Dialogs;

public class PackageInformationFragment extends SherlockFragment {
	
	/**
	 * Static so setCurrentTab and setPagingEnable can reach the pager without an instance; it is
	 * cleared again in onDestroy.
	 */
	private static SwipeyViewPager m_viewPager = null;
	private SwipeyTabsPagerAdapter m_adapter = null;
	/**
	 * Pager position to open next; 1 is "Package Details" because "Share" is added first at
	 * position 0.
	 */
	private static int m_index = 1;
	/**
	 * Public flag that is false after onCreate, onCreateView or onResume and true after onStop.
	 */
	public static boolean m_isStopped = true;
	
	private View m_view = null;
	private SwipeyTabs m_tabs = null;
	
	/**
	 * Set only in single-pane mode, by onCreateOptionsMenu or a Refresh press; in dual pane
	 * nothing here assigns it.
	 */
	private static MenuItem m_refreshItem = null;
	/**
	 * Flipped on each Lock press; it records the state that the press just applied.
	 */
	private boolean m_isLocked = false;

	public static PackageInformationFragment newInstance() {
	    PackageInformationFragment f = new PackageInformationFragment();
	    return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		m_isStopped = false;
	}
	
	public void onResume() {
		m_isStopped = false;
		super.onResume();
	}
	
	public void onStop() {
		// Clearing the stored tab makes the next showing start over on the details tab.
		m_index = 1;
		m_isStopped = true;
		super.onStop();
	}
	
	public void onDestroy() {
		m_adapter = null;
		m_viewPager = null;
		m_tabs = null;
		m_view = null;
		super.onDestroy();
	}
 	
	/**
	 * With enable true the icon is replaced by an indeterminate progress view; with false the
	 * action view is removed only if one is set. Nothing happens while no refresh item has been
	 * stored.
	 */
	public static void setRefreshItem( boolean enable ) {
		if(m_refreshItem != null) {
			if(enable)
				m_refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			else if(m_refreshItem.getActionView() != null)
				m_refreshItem.setActionView(null);
		}
	}
	
	/**
	 * The index is stored even when no pager exists yet, so the next onCreateView opens on that
	 * tab.
	 */
	public static void setCurrentTab( int index ) {
		m_index = index;
		if( m_viewPager != null )
			m_viewPager.setCurrentItem(index);
	}
	
	public static void setPagingEnable( boolean enable ) {
		m_viewPager.setPagingEnabled(enable);
	}
		
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		m_view = inflater.inflate(R.layout.tab_package_details, container, false);	
		m_isStopped = false;
		m_viewPager = (SwipeyViewPager)m_view.findViewById(R.id.detailsViewPager);
        m_tabs = (SwipeyTabs) m_view.findViewById(R.id.swipeytabs);
    	m_adapter = new SwipeyTabsPagerAdapter( getActivity(), getActivity().getSupportFragmentManager(), m_viewPager );

		// Insertion order fixes the page positions: 0 Share, 1 Details, 2 Map, 3 Website, which
		// m_index and setCurrentTab refer to.
		m_adapter.addTab("Share",PackageShareFragment.class,null);
    	m_adapter.addTab("Package Details", PackageDetailsFragment.class, null );
    	m_adapter.addTab("Package Map", PackageMapFragment.class, null );
        m_adapter.addTab("Package Website", PackageWebFragment.class, null );
        m_tabs.setAdapter(m_adapter);
        m_viewPager.setAdapter(m_adapter);
        // The tab strip listens to page changes so its highlight follows swipes.
        m_viewPager.setOnPageChangeListener(m_tabs);
        m_viewPager.setCurrentItem( m_index );

        return m_view;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Dual pane adds no Refresh item here, so m_refreshItem keeps whatever it last held.
		if(Main.isDualPane()) {
		}
		else {
			menu.add(0, R.id.menu_refresh, 0, "Refresh").setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			m_refreshItem = menu.findItem(R.id.menu_refresh);
		}
		menu.add(0, PackageInfoFragment.MENU_LOCK, 0, "Lock").setIcon(R.drawable.ic_locked).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, PackageInfoFragment.MENU_ERROR, 0, "Error").setIcon(R.drawable.ic_error).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, R.id.menu_settings, 0, "Settings").setIcon(R.drawable.ic_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Handle item selection
        switch( item.getItemId() ) {
        case android.R.id.home:
        	getActivity().onBackPressed();
            break;
        case R.id.menu_refresh:
        	if(!Main.isDualPane()) {
        		m_refreshItem = item;
		    	// A delivered package asks for confirmation before refreshing and shows no spinner
		    	// here; any other status, or no selection, shows the spinner and refreshes at
		    	// once.
		    	if( BaseListFragment.SELECTED_PKG != null && BaseListFragment.SELECTED_PKG.getStatusCode() == PackageData.DELIVERED_ID ) {
					AlertDialog.Builder saveAlert = Dialogs.createAlert(getActivity(), R.string.title_refresh, R.string.msg_details_refresh);
					saveAlert.setNegativeButton( R.string.alert_no, null );
					saveAlert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
		        	    public void onClick(DialogInterface dialog, int whichButton) {
		        	    	((Main)getActivity()).updatePackage(true, true);
		        	    }
		        	});
		        	saveAlert.show();
		    	}
		    	else {
		    		m_refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		    		((Main)getActivity()).updatePackage(true, true);
		    	}
        	}
		    break;
        case R.id.menu_settings:
		    Intent addintent = new Intent(getActivity(), Settings.class);
		    startActivity(addintent);
		    break;
        case PackageInfoFragment.MENU_ERROR:
    		// No error report can be started before a response exists, or while its status code is -4.
    		if(PackageInfoFragment.m_packageResponse != null && PackageInfoFragment.m_packageResponse.getStatusCode() != -4) {
		    	final EditText editComment = new EditText( getActivity() );
				AlertDialog.Builder bugAlert = Dialogs.createAlert(getActivity(), R.string.title_error_report, R.string.msg_comment );
				bugAlert.setView( editComment );
				bugAlert.setPositiveButton(R.string.alert_send, new DialogInterface.OnClickListener() {
				    // Built when the Error item is chosen, so its messages run on the UI thread: 0
				    // means sent, 1 means the comment was empty, -1 means sending failed. Any
				    // exception while showing the toast is ignored.
				    private Handler handler = new Handler() {
				        public void handleMessage(Message msg) {
			        		try {
				        		if( msg.what == 0 )
				        	    	Toast.makeText( getActivity(), R.string.msg_bug, Toast.LENGTH_SHORT).show();		    
				        		else if( msg.what == 1 )
				        			Toast.makeText( getActivity(), R.string.msg_data_missing, Toast.LENGTH_SHORT ).show();
				        		else if( msg.what == -1 )
				        			Toast.makeText( getActivity(), R.string.msg_sending_bug_error, Toast.LENGTH_SHORT ).show();
			        		} catch(Exception e) {
			        		}
				            
				        }
				    };
					public void onClick(DialogInterface dialog, int whichButton) {
						// An empty comment posts message 1 straight away and starts no thread.
						if( editComment.getText() != null && !editComment.getText().toString().equals("") ) {
							Thread thread = new Thread() {
								public void run()
								{
						        	try {
										// The report is the user's comment, a blank line, then the
										// package details, read from SELECTED_PKG when the thread
										// runs.
										String msg = editComment.getText().toString() + "\n\n" + BaseListFragment.SELECTED_PKG.getDetails();
										// The carrier name comes from indexing
										// CarrierManager.carrierData with the package's carrier
										// code index.
										String carrier = CarrierManager.carrierData[BaseListFragment.SELECTED_PKG.getCarrierCodeIndex()].getName();
										String tracknum = BaseListFragment.SELECTED_PKG.getRealTracknum();
										// Any exception thrown on this thread, including from a
										// null selection, is caught and reported as message -1.
										NetworkManager.submitBug( getActivity(), carrier, tracknum, msg );
						        		handler.sendEmptyMessage(0);
						        	}
						        	catch( Exception e ) {
						        		handler.sendEmptyMessage(-1);
						        	}
								}
							};
							thread.start();
						}
						else
							handler.sendEmptyMessage( 1 );
					}
				});
				bugAlert.setNegativeButton(R.string.alert_cancel,null);
				bugAlert.show();
			}
		break;
        case PackageInfoFragment.MENU_LOCK:
        	if(m_viewPager != null) {
        		// Passes the old lock state: unlocked (false) disables paging and becomes locked;
        		// locked re-enables paging and becomes unlocked.
        		m_viewPager.setPagingEnabled(m_isLocked);
        		m_isLocked = (m_isLocked) ? false : true;
        	}
        	break;
        default:
        	break;
        }
		// Every item, handled or not, returns the superclass result.
		return super.onOptionsItemSelected(item);
	}
}
