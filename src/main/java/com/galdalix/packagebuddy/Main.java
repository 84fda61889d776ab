package com.galdalix.packagebuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.maps.MapView;
import com.galdalix.base.BaseActivity;
import com.galdalix.billing.IabManager;
import com.galdalix.billing.amazon.AmazonIabManager;
import com.galdalix.billing.play.PlayIabManager;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.BackupManager;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.managers.LoginManager;
import com.galdalix.packagebuddy.managers.MessageManager;
import com.galdalix.packagebuddy.managers.NetworkManager;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.managers.ScheduleManager;
import com.galdalix.packagebuddy.managers.SyncManager;
import com.galdalix.packagebuddy.utilities.Notifier;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.packagebuddy.widgets.WidgetProvider;
import com.galdalix.utilities.Dialogs;
import com.galdalix.utilities.FileIOManager;
import com.galdalix.utilities.Logger;

/**
 * Main screen holding the package list and info fragments, in single or dual pane. It picks the
 * billing backend and maps provider, and loads package data on a worker thread.
 */
public class Main extends BaseActivity {
	//Map Versions
    public static final int MAP_NONE = -1;
    public static final int MAP_GOOGLE_V1 = 0;
    public static final int MAP_GOOGLE_V2 = 1;
    public static final int MAP_AMAZON = 2;

	//Vars
	private final String TAG = getClass().getSimpleName();
	/**
	 * Static, set by getMapHandels to one of the MAP_ constants.
	 */
	public static int m_mapSelected = MAP_NONE;
	private static final int REFRESH_LISTS = 0;
	private static final int REFRESH_WIDGET = 1;
	private static final int SYNC_START = 2;
	private static final int SYNC_DONE = 3;
	/**
	 * Set and cleared by the loading thread. While it is true, loadData starts no second thread.
	 */
	private static boolean m_loading = false;
	/**
	 * Static, so a notification intent already shown is not opened again on later resumes.
	 */
	private static long m_lastIntentTime = 0;
	/**
	 * Static, so after recreation setupFragments restores whichever single-pane view was showing.
	 */
	private static boolean m_showingList = true;
	
	//Fragments
	public SupportMapFragment m_mapFragment = null;
	public MapView m_mapView;
	public View m_mapViewContainer;
	public GoogleMap m_map;
	private boolean m_mapInitSuccess = false;
	
	//Layout Vars
	private int m_offset = 0;
	/**
	 * True from onCreate until the first server sync, so the sync runs at most once per creation.
	 */
	private boolean m_starting = false;
	
	//Fragments
	private PackageListsFragment m_listFragment = null;
	private PackageInfoFragment m_infoFragment = null;
	
	//Handlers
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REFRESH_LISTS) {
				Logger.d(TAG, "Refreshing package lists");
				refreshLists(false);
				if (m_isDualPane && BaseListFragment.SELECTED_PKG != null) {
					refreshInformation();
				}
			} else if (msg.what == REFRESH_WIDGET) {
				WidgetProvider.refresh(Main.this);
			} else if(msg.what == SYNC_START) {
				setSync(true);
			} else if(msg.what == SYNC_DONE) {
			setSync(false);
			}
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_starting = true;
		m_displayBack = false;
		m_overrideTrans = false;
		
		//Determine store version of install to correctly set up IAP
		switch(0){
		case 0:
			IabManager.getInstance().setIabService(PlayIabManager.getInstance(this, Variables.BASE64_PUBLIC_KEY));
			break;
		case 1:
			IabManager.getInstance().setIabService(AmazonIabManager.getInstance(this, ""));
			break;
		}
		// Registered before init and update so the first inventory query checks these SKUs.
		IabManager.getInstance().addEntitlementSKU("galdalix.pb.pro");
		IabManager.getInstance().addEntitlementSKU("galdalix.pb.protablet_basic");
		IabManager.getInstance().addEntitlementSKU("galdalix.pb.protablet_pro");
		
		super.onCreate(savedInstanceState);
		// The home icon opens Help/About (PackageListsFragment); since targetSdk 14 it is off by default
		getSupportActionBar().setHomeButtonEnabled(true);

		// Clear Cache
		NetworkManager.clearCache(this);

		// Read carrier list
		CarrierManager.readCarrierList(this);

		// Setup Login Manager
		LoginManager.init(m_prefs);
		
		//Setup Google Maps v2
		try {
    		// Throws when Play services are missing. m_mapInitSuccess then stays false and Maps V2
    		// is never chosen.
    		MapsInitializer.initialize(this);
    		m_mapInitSuccess = true;
		} catch(GooglePlayServicesNotAvailableException e) {
			Logger.e(TAG, "Google Play Service is not available", e);
		}

		// Setup UI
		setupDisplay();

		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.galdalix.packagebuddy.DISPLAY_MESSAGE"));

		PackageManager.getInstance().buildPackagesThread(this, false);
		
		//Move files from PackageBuddy to PackageBuddy.backup
		try {
			// Failures are only logged, so startup continues.
			FileIOManager.moveFiles(this, Environment.getExternalStorageDirectory() + "/PackageBuddy/", Environment.getExternalStorageDirectory() + "/Android/data/com.galdalix.packagebuddy.backup/");
		} catch (Exception e) {
			Logger.e(TAG, "Unable to move files", e);
		}
		
		//Start Ads
		buildAds(true);
	}
	
	@Override
	public void onStart(){
		IabManager.getInstance().init(this, Variables.BASE64_PUBLIC_KEY);
		super.onStart();
	}
	
	// Called when this activity is about to come to the foreground
	// again (the user pressed back on the device from another
	// program).
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, but the Play manager sets up its helper only the first time.
		IabManager.getInstance().update(this, Variables.BASE64_PUBLIC_KEY);
		
		//Setup UI
		setupDisplay();

		// Check if we need to redraw the UI
		if (m_redrawUI) {
			redrawUI();
		}
		
		if(!Dialogs.showEULA(this)) {
			// Load package data
			loadData();
		}
		invalidateOptionsMenu();

	}
	
	@Override
	public void onLowMemory() {
		Logger.d(TAG, "Closing because of low memory");
		super.onLowMemory();
	}

	public void onStop(){
		WidgetProvider.refresh(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		m_isViewCreated = false;
		// Disposing here lets a recreated activity build a fresh billing helper on resume.
		IabManager.getInstance().destroy();
		// Destroy receivers
		try {
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
			Logger.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		m_mapView = null;
		m_mapViewContainer = null;
		m_listFragment = null;
		m_infoFragment = null;
		//Call super
		super.onDestroy();
	}

	//Forward touches to the info fragment, offset in dual pane mode
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	if(m_infoFragment != null) {
    		// The info fragment gets m_offset only in dual pane when the touch lies right of it.
    		// With offset 512, x 600 passes 512 and x 300 passes 0. The event is still dispatched
    		// normally afterwards.
    		m_infoFragment.dispatchTouchEvent(ev, m_isDualPane && ev.getX() > m_offset ? m_offset : 0);
    	}
    	return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Recurses through view groups and changes visibility only of SurfaceView leaves.
     */
    private void setMapTransparent(ViewGroup vg, int visibillity) {
    	if(vg != null) {
    		int childs = vg.getChildCount();
    		View v = null;
    		for(int i = 0; i < childs; i++) {
    			v = vg.getChildAt(i);
    	       if(v instanceof ViewGroup) {
    	          setMapTransparent((ViewGroup) v, visibillity);
    	       } else if (v instanceof SurfaceView) {
    	    	   v.setVisibility(visibillity);
    	       }
    	    }
    	}
    }
    
	// Handle back button pressed
	@Override
	public void onBackPressed() {
		// The list is hidden only in single pane while a package is shown, so back returns to the
		// list instead of leaving.
		if (m_listFragment.isHidden()) {
			if(m_mapFragment != null) {
				View v = m_mapFragment.getView();
				setMapTransparent((ViewGroup)v, View.INVISIBLE);
			}
				
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			//Set Transition
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			
			ft.hide(m_infoFragment);
			
			ft.show(m_listFragment);
			
			m_showingList = true;
			
			ft.commit();
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			refreshLists(false);
		} else {
			super.onBackPressed();
		}
	}

	// Setup the display for phones and tablets
	private void setupDisplay() {
		// Get the content view based on the device
		if (!m_isViewCreated) {
			m_isViewCreated = true;
			// A product version outside 0 to 2 sets no content view.
			switch (getProductVersion(TAG)) {
				case 0:
					setContentView(R.layout.fragment_stack);
					break;
				case 1:
					setContentView(R.layout.fragment_stack_pro);
					break;
				case 2:
					setContentView(R.layout.fragment_stack_tablet);
					break;
			}
			
			// Find out what screen we are using
			determineScreen();

			//Setup fragments
			setupFragments();
			
			//Determins what maps are available
			getMapHandels();
		}
	}
	
	private void setupFragments() {
		Logger.d(TAG, "Setting up Fragments");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		//Create fragments
		if(m_listFragment == null) {
			m_listFragment = new PackageListsFragment();
			ft.replace(R.id.list_fragment, m_listFragment, "listTabs");
			Logger.d(TAG, "Creating List Fragment");
		}
		if(m_infoFragment == null) {
			m_infoFragment = new PackageInfoFragment();
			ft.replace(R.id.details_fragment, m_infoFragment, "infoFragment");
			Logger.d(TAG, "Creating Info Fragment");
		}
		
		// In single pane the info fragment stays hidden unless a package was being viewed.
		if(!m_isDualPane) {
			// Single pane, show only one fragment
			if (m_showingList || BaseListFragment.SELECTED_PKG == null) {
				ft.hide(m_infoFragment);
			} else {
				ft.hide(m_listFragment);
			}
		}
		
		ft.commit();
		// Attaches the fragments now so later calls such as selectPackage can use them.
		getSupportFragmentManager().executePendingTransactions();
	}
	
	/**
	 * Order sets precedence: Amazon first, then V2 overrides it when Play services are available
	 * and initialized. V1 is tried only when nothing was found.
	 */
	private void getMapHandels() {
		m_mapSelected = MAP_NONE;

		//Add Amazon Check
		try {
			Class.forName("com.amazon.geo.maps.MapView");
			m_mapSelected = MAP_AMAZON;
			Logger.d(TAG, "Using Amazon Maps");
		} catch (Exception e) {
		}

		//Add Google Maps v2 Check
		try {
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
				//Make sure we properly initialized the maps system
	    		if(m_mapInitSuccess) {
					m_mapSelected = MAP_GOOGLE_V2;
					Logger.d(TAG, "Using Google Maps V2");
	    		}
			}
		} catch (Exception e) {
		}
		
		//Add Google Maps v1 Check
		try {
			if (m_mapSelected == MAP_NONE) {
				Class.forName("com.google.android.maps.MapActivity");
				m_mapSelected = MAP_GOOGLE_V1;
				Logger.d(TAG, "Using Google Maps V1");
			}
		} catch (Exception e) {
			Logger.e(TAG, "No maps found :-(", e);
		}
	}

	// Finds out what screen we are using and sets up the appropriate
	// UI elements
	public void determineScreen() {

		// Two pane mode
		m_isTablet = findViewById(R.id.single_pane_tablet) != null
				|| findViewById(R.id.dual_pane) != null;
		m_isDualPane = findViewById(R.id.dual_pane) != null;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		
		PackageManager.setAssignDefault(m_isDualPane);

		if (m_isDualPane) {
			m_offset = (int)(display.getWidth() * 0.4);
		}
	}

	// Load package data
	private void loadData() {
		// Read in carrier list
		CarrierManager.getCarrierListThread(this, false);

		// Check if we have an external call to show a package
		if(!showPackage(getIntent().getExtras()) && !Dialogs.showChangeLog(this))
			MessageManager.getMessages(this);
		
		// Start alarms
		ScheduleManager.resetAlarm(this, PBBroadcastReceiver.class, false, true,
				false);

		// Thread to handle data loading
		Thread processThread = new Thread() {
			public void run() {
				Logger.d(TAG, "Started Loading");

				// Check if packages need to be moved
				PackageManager.getInstance().moveDeliveredPackages(Main.this, m_prefs);
				
				//Syncronize data with server if they have enabled it
				//If we are starting, i.e. the user just started PB, sync with the server
				if(getProductVersion(TAG) > 0 && m_prefs.getInt("userIDPref", 0) > 0 && !PackageListsFragment.m_isSyncing && m_starting) {
					Logger.d(TAG, "Started Syncing");
					handler.sendEmptyMessage(SYNC_START);
					SyncManager.syncWithServer(Main.this, null, false);
					handler.sendEmptyMessage(SYNC_DONE);
					// Cleared only after a sync, so skipped syncs stay pending for the next load.
					m_starting = false;
					Logger.d(TAG, "Finished Syncing");
				}
				
				// Create Packages
				PackageManager.getInstance().buildPackages(Main.this, null, false);

				// Send message to refresh lists
				handler.sendEmptyMessage(REFRESH_LISTS);

				// Make a backup of all package data
				BackupManager.backupData(Main.this);

				// Done loading
				m_loading = false;
				Logger.d(TAG, "Finished Loading");
			}
		};
		
		// Start the data loading thread
		if (!m_loading) {
			// Set before the thread starts, so a second resume starts no second thread
			m_loading = true;
			processThread.start();
		}
	}

	// Shows the package from the bundle
	public boolean showPackage(Bundle b) {
		// Check if we have an intent to show a package
		Cursor pkg = null;
		int id = -1;
		// A notification extra needs the flag set and a package id above 0.
		if (b != null && b.getBoolean(Notifier.SHOW_PACKAGE_ID)) {
			id = b.getInt(Notifier.SELECTED_PACKAGE_ID);
			if (id > 0) {
				long intentTime = b.getLong(Notifier.INTENT_TIME);
				// Check if we have already processed this notification
				if (intentTime != m_lastIntentTime) {
					m_lastIntentTime = intentTime;
					try {
						// Open DB
						Utilities.openDB(this);

						// Retrieve package
						pkg = Variables.PKG_DB.getPackage(id);
						pkg.moveToFirst();
						
						//Set selected package
						BaseListFragment.SELECTED_PKG = new PackageData(pkg);
						
						//close cursor
						pkg.close();
						pkg = null;
						
						//Update UI
						selectPackage(-1, false);

						// Return true
						Logger.d(TAG, "Showing package");
						// True makes loadData skip the change log and message check.
						return true;
					} catch (Exception e) {
						// m_lastIntentTime is already updated, so a failed package is not retried.
						Logger.d(TAG, "Error showing package", e);
						if (pkg != null)
							pkg.close();
						pkg = null;
					}
				}
			}
		}
		// Return false
		return false;
	}
	
	//Select Package
	public void selectPackage(int type, boolean updateInfo) {
		// In single pane, swap the list for the info pane and enable the up button.
		if (!isDualPane()) {
			if(m_mapFragment != null) {
				View v = m_mapFragment.getView();
				setMapTransparent((ViewGroup)v, View.VISIBLE);
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			//Set Transition
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			
			ft.hide(m_listFragment);
			
			ft.show(m_infoFragment);
			
			m_showingList = false;
			
			ft.commit();
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if(updateInfo) {
			m_infoFragment.update();
		} else {
			m_infoFragment.refresh();
		}
		
		//Set the current tab
		m_infoFragment.setCurrentTab(1);
	}
	
	//Share Package
	public void sharePackage() {
		if (!isDualPane()) {
			if(m_mapFragment != null) {
				View v = m_mapFragment.getView();
				setMapTransparent((ViewGroup)v, View.VISIBLE);
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			//Set Transition
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			
			ft.hide(m_listFragment);
			
			ft.show(m_infoFragment);
			
			m_showingList = false;
			
			ft.commit();
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		m_infoFragment.refresh();
		
		//Set the current tab
		m_infoFragment.setCurrentTab(0);
	}

	// Refreshes the package lists, through the handler when in the background
	public void refreshLists(boolean background) {
		// Passing true lets callers off the UI thread post the refresh through the handler.
		if(background) {
			handler.sendEmptyMessage(REFRESH_LISTS);
		} else {
			if (m_listFragment != null) {
				m_listFragment.update(-1);			
			} else
				Logger.e(TAG, "Error refreshing lists");
		}
	}

	public void refreshInformation() {
		if (m_infoFragment != null)
			m_infoFragment.refresh();
		else
			Logger.e(TAG, "Error refreshing information");
	}

	public void updateInformation() {
		if (m_infoFragment != null)
			m_infoFragment.update();
		else
			Logger.e(TAG, "Error updating information");
	}

	// Set or unset syncing
	public void setSync(boolean isSyncing) {
		// The static flag is set even without a list fragment, so the loading thread sees the sync
		// state.
		PackageListsFragment.m_isSyncing = isSyncing;
		if (m_listFragment != null) {
			m_listFragment.setSync(isSyncing);
		} else
			Logger.e(TAG, "Error setting syncing");
	}

	public void updatePackage(boolean force, boolean inBackground) {
		if (m_infoFragment != null)
			m_infoFragment.updatePackage(force, inBackground);
		else
			Logger.e(TAG, "Error updating package");
	}
	
	/**
	 * Receiving push messages
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
			Toast.makeText(getApplicationContext(), "New Message: " + newMessage, Toast.LENGTH_LONG).show();
		}
	};
	
}
