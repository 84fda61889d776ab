package com.galdalix.packagebuddy.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galdalix.base.BaseActivity;
import com.galdalix.base.BaseDynamicFragment;
import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.PackageAdd;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.managers.SyncManager;
import com.galdalix.packagebuddy.structures.PackageAdapter;
import com.galdalix.packagebuddy.utilities.PackageDB;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.utilities.Dialogs;
import com.galdalix.utilities.Logger;

import java.util.Vector;

/**
 * 
 * Class used for all views that show packages. Includes querying for data from
 * PackageManager and adapter used to display the data in a listview
 */
public class BaseListFragment extends SherlockFragment implements BaseDynamicFragment {
	/**
	 * Resolved at runtime, so each subclass logs under its own class name.
	 */
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Static, so every list fragment and the share action read and write the same selected
	 * package.
	 */
	public static PackageData SELECTED_PKG = null;

	// preference keys
	public static final String SORT_LIST_PREF = "sortListPref";
	public static final String SORT_ETA_PREF = "sortByETAPref";
	public static final String FILTER_AA_PREF = "filterAAPref";
	public static final String FILTER_SR_PREF = "filterSRPref";	
	
	// types of sorting
	public static final int SORT_DATE_NEW 	= 0;
	public static final int SORT_CARRIER 	= 1;
	public static final int SORT_STATUS  	= 2;
	public static final int SORT_DESCRIPTION= 3;
	public static final int SORT_TRACK 		= 4;
	public static final int SORT_NONE 		= 5;
	
	// handler message for refreshing the list view
	public static final int UPDATE_VIEW = 1;

	// ActionMode constants - used with long click listener on a package
	public static final int EDIT_ID	 		= 1;
	public static final int DELETE_ID 		= 2;
	public static final int DELIVER_ID 		= 3;
	public static final int ARCHIVE_ID 		= 4;
	public static final int UNARCHIVE_ID	= 5;
	public static final int SEND_ID 		= 6;
	public static final int COPY_ID 		= 7;
	
	// control variables
	public PackageData m_data[] = null;
	protected String m_filter = PackageDB.FILTEROUT_NONE;
	
	// for quick note on condensed views
	protected TextView m_tvCount = null;

	// loading progress bar
	protected ProgressBar m_pbLoad = null;
	
	// the adapter used for this list
	protected PackageAdapter m_adapter = null;
	
	// view created for this frag
	protected View m_view = null;
	
	// preferences for the application
	protected SharedPreferences m_prefs = null;
	
	// store the list type in case of update
	protected int m_listType = 0;
	
	// selection in the list
	protected int m_selection = -1;
	protected int m_longSelection = -1;
	
	// updating variables
	protected boolean m_isActive = true;
	protected boolean m_isViewCreated = false;
	
	// actionmode
	protected ActionMode m_mode = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Get the package data for a certain index, assuming the list is built and created
	 * @param index 
	 * @return
	 */
	public PackageData getPackage(int index) {
		// Throws if m_data is still null or index is outside 0..length-1. Callers must wait until
		// update has run.
		return m_data[index];
	}
	
	/**
	 * Reload UI to remove any elements which are now invalid.
	 */
	public void reset(int listType) {
		// The selection is recomputed only when listType differs from m_listType. It is looked up
		// in m_listType, which this method never changes. In single pane it is always cleared to
		// -1.
		try {
			// reset if the list type changes
			if (m_listType != listType)
				m_selection = BaseActivity.isDualPane() ? PackageManager.getInstance().getIndex(SELECTED_PKG, m_listType) : -1;
			
			// reset long press selection
			m_longSelection = -1;
			
			// set adapter but don't set selection position if not in dual pane
			if (m_adapter != null) {
				// In single pane no row is highlighted, even when m_selection is set.
				m_adapter.setSelectItem(BaseActivity.isDualPane() ? m_selection : -1);
				m_adapter.notifyDataSetChanged();
			}
			else
				Logger.d(TAG, "Unable to reset list, adapter is null.");
		}
		catch (Exception e) {
			Logger.e(TAG, "Unable to reset list " + m_listType, e);
		}
	}
	
	/**
	 * Build this list on a different thread
	 */
	public void update() {
		// -1 is only passed through to refreshUI. The list fetched is still m_listType.
		update(-1);
	}
	
	/**
	 * Build this list on a different thread
	 * @param listType list type passed on to refreshUI
	 */
	public void update(final int listType) {
		// spawn new thread
		Thread updateThread = new Thread() {
			// Polls in 60 ms steps and gives up once wait exceeds 5000, which is the 84th step (84
			// × 60 = 5040). It then returns without the second refreshUI, so the view keeps what
			// the first refreshUI showed.
			public void run() {
				// determine if packages are already loading
				int wait = 0;
				while (PackageManager.getInstance().isLoading()) {
					wait += 60;
					try { sleep(60); }
					catch (InterruptedException e) { Logger.e(TAG, "Wait interrupted", e); }
					if (wait > 5000 ) return;
				}
				
				// wait is over, must keep track for log purposes
				Vector<PackageData> packageData = PackageManager.getInstance().getList(m_listType);
				if (packageData != null) {
					// The vector is copied into an array, so clicks and getPackage index a fixed
					// snapshot while the manager rebuilds its list.
					m_data = packageData.toArray(new PackageData[packageData.size()]);
					// indexOf matches with equals, so this is -1 when SELECTED_PKG is null or not
					// in this list.
					m_selection = packageData.indexOf(SELECTED_PKG);
					
					// if not found, it's potentially an uncommited version
					if (SELECTED_PKG != null && m_selection == -1) {
						try {
							// Any failure here is ignored and m_selection stays -1. SELECTED_PKG
							// may already have been replaced by then.
							SELECTED_PKG = PackageManager.getInstance().getUpdatedReference(SELECTED_PKG);
							m_selection =  packageData.indexOf(SELECTED_PKG);
						} catch (Exception e) { }
					}
					
					Logger.d(TAG, "Created list " + m_listType + " with " + m_data.length + " elements. Waited " + wait + "ms before creating.");
				}
				else 
					Logger.d(TAG, "Error creating list " + m_listType + ". Data is null. Waited " + wait + "ms before attempted.");
				refreshUI(listType);
			}
		};
		
		// refresh UI, start the thread
		refreshUI(listType);
		// refreshUI runs once on the caller's thread before the worker starts, so the view can
		// show its loading state with the old m_data. The worker calls it again from a background
		// thread, so overrides must hand UI work to the main thread.
		updateThread.start();
	}
	
	/**
	 * Builds the list and stores it internally. This list is displayed accordingly for active and expired packages
	 * @param isPbVisible whether or not to leave it visible 
	 * @param listType updates the list type associated with the update
	 */
	public void buildListUI(boolean isPbVisible, int listType) { }
	
	/**
	 * Refreshes the UI; overridden by subclasses
	 * @param update
	 */
	public void refreshUI(int update) { }
	
	/**
	 * Empty here and unrelated to reset(int). Only subclasses give it behaviour.
	 */
	public void reset() { }
	
	/**
	 * Dispatches the the touch event to the list view
	 * @param event
	 * @param offset
	 * @return
	 */
	public boolean dispatchTouchEvent(MotionEvent event, int offset) { return false; }
	
	/**
	 * Listener for normal clicking
	 */
	protected AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			// eula must be accepted to continue
			if (Dialogs.showEULA(getActivity()))
				return;

			// end long click if selected
			if ( m_mode != null) m_mode.finish();

			// save the global package, active lists are always 1 higher
			m_selection = m_isActive ? position-1 : position;
			// On the active list, position 1 maps to m_data[0]. Position 0 gives -1, so the index
			// throws, the catch logs it, and SELECTED_PKG is left unchanged. A host that is not
			// Main also lands in the catch.
			try {
				// store package and set selection 
				SELECTED_PKG  = m_data[m_selection];
				((Main)getActivity()).selectPackage(m_listType, true);
				m_adapter.setSelectItem(m_selection);
				m_adapter.notifyDataSetChanged();
			}
			catch (Exception e) {
				Logger.e(TAG, "Error selecting package", e);
			}
		}
	};
	
	/**
	 * Listener for long clicking
	 */
	protected AdapterView.OnItemLongClickListener longListViewListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// eula must be accepted to continue
			if (Dialogs.showEULA(getActivity()))
				return false;
			
			// start action mode and save selection
			m_mode = (getSherlockActivity().startActionMode(new AppActionMode()));
			// Not range-checked. A -1 or stale index only fails later, when an action item reads
			// m_data and the outer catch logs it.
			m_longSelection = m_isActive ? position - 1 : position;
			
			// set adapter item	
			m_adapter.setSelectItem(m_longSelection);
			m_adapter.notifyDataSetChanged();
			return true;
		}
	};
	
	// Private Classes ////////////////////////////////////////////////////////   	

	/**
	 * This class provides the custom menu to the CAB. 
	 */
	private final class AppActionMode implements ActionMode.Callback {
	    
	    /**
	     * Builds the action menu for the long-selected package
	     */
		@Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// determine if we're using light theme
			boolean isLight = BaseActivity.isThemeLight(getSherlockActivity());
			
	        // All items share group 0 and order 1, so they appear in the order added. List types
	        // 0, 1 and 2 get the archive item; any other type gets unarchive with the same icon.
	        menu.add(0, EDIT_ID, 1, R.string.menu_edit_pkg)
	        	.setIcon(isLight ? R.drawable.ic_edit_light : R.drawable.ic_edit_dark)
	        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        menu.add(0, DELETE_ID, 1, R.string.menu_delete_pkg)
	        	.setIcon(isLight ? R.drawable.ic_delete_light : R.drawable.ic_delete_dark)
	        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        menu.add(0, DELIVER_ID, 1, R.string.menu_mark)
	        	.setIcon(isLight ? R.drawable.ic_delivered_light : R.drawable.ic_delivered_dark)
	        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        
	        // archived lists show unarchive item
	        if (m_listType == PackageManager.ACTIVE_PACKAGE_INDEX || m_listType == PackageManager.SENDING_PACKAGE_INDEX || m_listType == PackageManager.RECEIVING_PACKAGE_INDEX)
	        	menu.add(0, ARCHIVE_ID, 1, R.string.menu_archive)
	        		.setIcon(isLight ? R.drawable.ic_archive_light : R.drawable.ic_archive_dark)
	        		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        else
	        	menu.add(0, UNARCHIVE_ID, 1, R.string.menu_unarchive)
	        		.setIcon(isLight ? R.drawable.ic_archive_light : R.drawable.ic_archive_dark)
	        		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        
	        menu.add(0, SEND_ID, 1, R.string.menu_share)
	        	.setIcon(isLight ? R.drawable.ic_share_light : R.drawable.ic_share_dark)
	        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        menu.add(0, COPY_ID, 1, R.string.menu_copy)
	        	.setIcon(isLight ? R.drawable.ic_copy_light : R.drawable.ic_copy_dark)
	        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        return true;
	    }
	    
	    /**
	     * Just to implement interface
	     */
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
	    
	    /**
	     * Performs as named when selection item is clicked on
	     */
	    @Override
	    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {        
	        // action mode item selected
	        mode.finish();
	        
	        // mode.finish() has already run onDestroyActionMode, which restores the normal
	        // highlight. m_longSelection is still intact because only reset(int) clears it. A bad
	        // index throws here, and the outer catch skips every action.
	        try {
	        	// get the long-selected package
	        	final PackageData packageData = m_data[m_longSelection];
	        
	        	switch (item.getItemId()) {
		            case EDIT_ID:
		            	// edit a package, make sure to set type so we know specifics
		            	PackageAdd.EDIT_PKG = packageData;
		            	// PackageAdd reads the static EDIT_PKG, so it must be set before the
		            	// activity starts.
		            	Intent intent = new Intent(getActivity(), PackageAdd.class);
		            	startActivity(intent);
		            break;
		            
		            // deletes a package
		            case DELETE_ID:
		            	// confirm deletion, we can't undo
		            	AlertDialog.Builder saveAlert = Dialogs.createAlert(getActivity(), R.string.title_delete, R.string.msg_delete);
		            	
		            	// A null listener just dismisses the dialog, and nothing is deleted.
		            	saveAlert.setNegativeButton(R.string.alert_no, null);
		            	// yes button
		            	saveAlert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {	
		        			@Override
		        			public void onClick(DialogInterface dialog, int whichButton) {
		        				// Declared outside the try so the cursor is closed even when the
		        				// delete or the query throws.
		        				Cursor cursor = null;
		        				try {
		        					// delete from local db
		        					Variables.PKG_DB.deletePackage(packageData.getID());
		        					
		        					// rebuild the packages
		        					PackageManager.getInstance().buildPackagesThread(getActivity(), true);
									
		        					// if no other packages of this type exist on the device, remove from cloud
		        					cursor = Variables.PKG_DB.getPackage(packageData.getTracknum(), packageData.getCarrierCode());
		        					// The query runs after the local delete, so the deleted row is
		        					// not counted. The cloud command is sent only when no other
		        					// row has this tracking number and carrier. A null cursor
		        					// skips it.
		        					if (cursor != null && cursor.getCount() == 0) {
		        						SyncManager.syncCommandThread(getActivity(), SyncManager.CMD_DELETE, packageData, packageData.getCloudID());
		        					}
		        				}
		        				catch (Exception e) { 
		        					Log.e("packagebuddy", "deleting from database error", e);
		        				}
		        				
		        				// close cursor if not null
		        				if (cursor != null) cursor.close();
		        			}

		        		});
	        	
		        		// show() returns at once, so the deletion runs later in the yes callback,
		        		// not before the break.
		        		saveAlert.show();
		            break;
		            
		            // marks a package as delivered
		            case DELIVER_ID:
		    			try {
		    				// set local status code to delivered
		    				packageData.setStatusCode(2);
		    				// Only the local database is updated. Unlike archive, no sync command
		    				// is sent.
		    				Variables.PKG_DB.updatePackage(packageData);
		    				
		    				// rebuild list
		    				PackageManager.getInstance().buildPackagesThread(getActivity(), true);
		    				
		    				// notify the user
		    				Toast.makeText(getActivity(), "Marked as delivered", Toast.LENGTH_SHORT).show();
		    			}
		    			catch (Exception e) {
		    				Logger.d(TAG, "Error setting package delivered", e);
		    			}
		            break;
		            
		            // marks a package as archived
		            case ARCHIVE_ID:
		    			try {
		    				// set local archived flag
		    				packageData.setArchived(true);
		    				// Saved locally first so the rebuild below reads the new flag. The
		    				// cloud change is sent separately.
		    				Variables.PKG_DB.updatePackage(packageData);
		    				
		    				// store changes to cloud db
		    				SyncManager.syncCommandThread(getActivity(), SyncManager.CMD_UPDATE, packageData, packageData.getCloudID());
		    				
		    				// rebuild list
		    				PackageManager.getInstance().buildPackagesThread(getActivity(), true);
		    				
		    				// notify the user
		    				Toast.makeText(getActivity(), "Marked as archived", Toast.LENGTH_SHORT).show();
		    			}
		    			catch (Exception e) {
		    				Logger.d(TAG, "Error setting package archived", e);
		    			}
		            break;
		            
		            // marks a package as unarchived
		            case UNARCHIVE_ID:
		    			try {
		    				// clear local archived flag
		    				packageData.setArchived(false);		    			
		    				Variables.PKG_DB.updatePackage(packageData);
		    				
		    				// store changes to cloud db
		    				SyncManager.syncCommandThread(getActivity(), SyncManager.CMD_UPDATE, packageData, packageData.getCloudID());
		    				PackageManager.getInstance().buildPackagesThread(getActivity(), true);
		    				Toast.makeText(getActivity(), "Marked as unarchived", Toast.LENGTH_SHORT).show();
		    			}
		    			catch (Exception e) {
		    				Logger.d(TAG, "Error setting package archived", e);
		    			}
		            break;
		            
		            // shares a package
		            case SEND_ID:
		            	// sharePackage works from the static selection, so the long-pressed
		            	// package replaces any normal selection.
		            	SELECTED_PKG = packageData;
		            	((Main)getActivity()).sharePackage();
		            break;
		            
		            // adds a package to the clipboard
		            case COPY_ID:
		            	Utilities.copyTrackingNumber(getSherlockActivity(), packageData.getRealTracknum());
		            	Toast.makeText(getActivity(), "Copied " + packageData.getRealTracknum() + " to clipboard", Toast.LENGTH_SHORT).show();  
		            break;
		        }
	        }
	        catch (Exception e) {
	        	Logger.d(TAG, "Error using action mode on package", e);
	        }
	        // Always reports the click as handled, even when the action failed.
	        return true;
	    }
	    
	    /**
	     * Just to implement interface. Resets color when list is clicked on again
	     */
	    @Override
	    public void onDestroyActionMode(ActionMode mode) { 
	    	// m_longSelection is not cleared here. Only the highlight falls back to the normal
	    	// selection, or none in single pane.
	    	m_adapter.setSelectItem(BaseActivity.isDualPane() ? m_selection : -1);
	    	m_adapter.notifyDataSetChanged(); 
	    }
	}
}
