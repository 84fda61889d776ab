/*
 * Shows the visual settings screen from an XML preference resource and handles three of its
 * entries: a favorite-carriers dialog, a show-all checkbox and a forced carrier-data refresh. Slow
 * work runs on plain threads, and each one reports back through the handler field by sending a
 * what code. That handler shows the dialog, refreshes the checkboxes or shows a toast. The buttons
 * and prefs set up in onCreate must exist before any listener fires, because the threads reach
 * into them. onDestroy dismisses open dialogs and detaches the built views.
 */
package com.galdalix.packagebuddy.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.galdalix.base.BaseActivity;
import com.galdalix.base.BaseDynamicFragment;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.utilities.Dialogs;

/**
 * <p>A fragment that deals with the visual preference settings.
 * 
 * @see PreferenceListFragment
 */
public class PreferenceVisualListFragment extends PreferenceListFragment implements
		BaseDynamicFragment {

	/**
	 * One progress dialog slot shared by every action. Each action passes the current instance to
	 * Dialogs.createProgressBar, and the handler dismisses it.
	 */
	private ProgressDialog pd;
	/**
	 * Stays null until the first click on carrierPref. A non-null value tells later clicks to
	 * reuse the built layout instead of building it again.
	 */
	private Dialog diaCarrier;
	/**
	 * Sized to carrierData.length, but only the first length-3 slots get checkboxes. The last
	 * three stay null.
	 */
	private CheckBox[] cbCarrier;
	/**
	 * Created in onCreate and placed into the dialog layout by the builder thread. All and None
	 * sit above the list and Save sits below it.
	 */
	private Button btnAll = null, btnNone = null, btnSave = null;
	private LinearLayout layout, llCarrier;
	private ScrollView sv;
	private SharedPreferences prefs;
	private Preference carrierPrefP, forceCarrierCheckPrefP;
	private CheckBoxPreference showAllCarriersPrefCB;
	/**
	 * Loop counter kept as a field so each checkbox listener can copy it through its index
	 * initializer. When i is 4, the fifth box's listener writes the key of carrierData[4].
	 */
	private int i;
	
	// OnPreferenceClickListener for forceCarrierPref - Preference.
	private OnPreferenceClickListener forceCarrierPrefListener =  new OnPreferenceClickListener() {  
		@Override
		public boolean onPreferenceClick(Preference pref) {
			// Runs the refresh off the UI thread. The int it returns is sent as the message's
			// what, and the handler turns the three known CarrierManager codes into toasts.
			Thread carrierThread = new Thread() {
				@Override
				public void run() {
					int checkRet = CarrierManager.getCarrierList(getActivity(), true);
					handler.sendEmptyMessage(checkRet);
				}
			};
			carrierThread.start();
			return true;
		}
	};
	
	// OnPreferenceClickListener for favCarrierPref - CheckBoxPreference
	private OnPreferenceClickListener showAllPrefListener =  new OnPreferenceClickListener() {  
		@Override
		public boolean onPreferenceClick(Preference pref) {
			boolean enabled = false;

			// Check if any carriers are selected, a missing one read as the favorites dialog does.
			boolean enableCarrier = prefs.getBoolean("newCarrierPref", false);
			// Scans all but the last three carriers. A key that was never stored takes the
			// newCarrierPref value, so with newCarrierPref true every unset carrier counts as
			// selected.
			for (int i=0; i < CarrierManager.carrierData.length-3; i++) {
				if (prefs.getBoolean(CarrierManager.carrierData[i].getPeference(), enableCarrier)) {
					enabled = true;
					break;
				}
			}
			
			// With no favorite selected, shows a toast and re-checks show-all so the full carrier
			// list stays in use.
			if (!enabled) {
				Toast.makeText(getActivity(), "Please select favorite carriers first.", Toast.LENGTH_SHORT).show();
				showAllCarriersPrefCB.setChecked(true);
			}
			
			return enabled;
		}
	};
	
	// OnPreferenceClickListener for carrierPref - Preference
	private OnPreferenceClickListener carrierPrefListener =  new OnPreferenceClickListener() {  
		@Override
		public boolean onPreferenceClick(Preference pref) {
			// Check if dialog exists.
			if (diaCarrier != null) {
				// Reuse path: syncs each checkbox with the stored value, using the same default as
				// the first build, then asks the handler to show the dialog.
				boolean enableCarrier = prefs.getBoolean("newCarrierPref", false);
				for (int i=0; i < CarrierManager.carrierData.length-3; i++) {
					cbCarrier[i].setChecked(prefs.getBoolean(CarrierManager.carrierData[i].getPeference(),
							enableCarrier));
				}
				handler.sendEmptyMessage(CREATE_CARRIER_DIALOG);
				return true;
			}
			
			// First click: creates the dialog on the UI thread and keeps a progress dialog up
			// until the handler gets CREATE_CARRIER_DIALOG.
			diaCarrier = new Dialog(getActivity());
			diaCarrier.setTitle(R.string.title_favorites);
			pd = Dialogs.createProgressBar(getActivity(), pd, 
					R.string.title_wait, R.string.msg_load_favorites, 0, 0, false);
			pd.show();
			
			Thread diaCreate = new Thread() {
				public void run() {
					// Gives this worker thread a Looper before views are built on it. loop() is
					// never called.
					Looper.prepare();
					
					layout = new LinearLayout(getActivity());
					llCarrier = new LinearLayout(getActivity());
					sv = new ScrollView(getActivity());
					
					layout.setBackgroundResource((BaseActivity.isThemeLight(getActivity()))? 
							R.drawable.bg_grad_light : R.drawable.bg_grad);
					llCarrier.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
					llCarrier.setOrientation(LinearLayout.VERTICAL);
					llCarrier.setGravity(Gravity.CENTER_HORIZONTAL);
					layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));
					layout.setOrientation(LinearLayout.VERTICAL);						
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					sv.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
					
					LinearLayout.LayoutParams layoutParams;
					layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams layoutParamsCB = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
	
					LinearLayout btnLayout = new LinearLayout(getActivity());
					btnLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
					btnLayout.setOrientation(LinearLayout.HORIZONTAL);
					btnLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					// Uses the buttons from onCreate, so onCreate must already have run.
					btnLayout.addView(btnAll);
					btnLayout.addView(btnNone);
					layout.addView(btnLayout);
					
					// Retrieve boolean for whether new carriers are accepted.
					boolean enableCarrier = prefs.getBoolean("newCarrierPref", false);
					
					// Add all available carriers to dialog.
					cbCarrier = new CheckBox[CarrierManager.carrierData.length];
					// Uses the field i rather than a local so the listener created below can
					// capture the current index.
					for (i=0; i< CarrierManager.carrierData.length-3; i++) { // Excluding the last three entries.
						LinearLayout llPCarrier = new LinearLayout(getActivity());
						llPCarrier.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
						llPCarrier.setOrientation(LinearLayout.HORIZONTAL);
						llPCarrier.setGravity(Gravity.CENTER_HORIZONTAL);
						// layoutParamsCB is one object shared by every checkbox, so these margins
						// apply to all of them.
						layoutParamsCB.setMargins(10, 0, 10, 0);
						layoutParams.setMargins(20, 0, 0, 7);
						cbCarrier[i] = new CheckBox(getActivity());
						cbCarrier[i].setText(CarrierManager.carrierData[i].getName());
						cbCarrier[i].setChecked(prefs.getBoolean(CarrierManager.carrierData[i].getPeference(), 
								enableCarrier));
						cbCarrier[i].setLayoutParams(layoutParamsCB);
						// Converts 264dp to pixels and rounds. At density 2.0 this gives 528.5,
						// which is truncated to 528.
						cbCarrier[i].setWidth((int)((264*getActivity().getResources().getDisplayMetrics().density) + 0.5f));
						cbCarrier[i].setOnClickListener(new OnClickListener() {
							int index = i;
							@Override
							public void onClick(View v) {
								// Each toggle is written at once with commit, so Save has nothing
								// left to store.
								prefs.edit().putBoolean(
										CarrierManager.carrierData[index].getPeference(), 
										cbCarrier[index].isChecked()).commit();
							}
						});
						llPCarrier.addView(cbCarrier[i]);
						llCarrier.addView(llPCarrier);
					} 
					sv.addView(llCarrier);
					layout.addView(sv);
					
					// Add ok button to bottom of dialog that closes the dialog.
					LinearLayout btnLayoutSave = new LinearLayout(getActivity());
					btnLayoutSave.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
					btnLayoutSave.setOrientation(LinearLayout.HORIZONTAL);
					btnLayoutSave.setGravity(Gravity.CENTER | Gravity.BOTTOM);
					btnLayoutSave.addView(btnSave);
					layout.addView(btnLayoutSave);
					
					// Hands the finished layout to the handler, which attaches it and shows the
					// dialog.
					handler.sendEmptyMessage(CREATE_CARRIER_DIALOG);
				}
			};
			diaCreate.start();
			
			return true;
		}
	};

	// Create handler to post from threads
	public static final int CREATE_CARRIER_DIALOG = 2;
	public static final int UPDATE_CARRIER_PREF = 3;
	/**
	 * No-argument Handler, so it takes the Looper of the thread that constructs the fragment.
	 * Every what code sent from the threads above ends up here.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == CREATE_CARRIER_DIALOG) {
        		if (pd != null && pd.isShowing())
        			pd.dismiss();
				if (diaCarrier != null && layout != null) { // paranoid check
					diaCarrier.setContentView(layout);
					diaCarrier.show();
				}	
        	}
        	else if (msg.what == UPDATE_CARRIER_PREF) {
        		// Refreshes the boxes after Select all or None. Both write every key first, so the
        		// false default is never used here.
        		for (int i=0; i < CarrierManager.carrierData.length-3; i++) {
			       cbCarrier[i].setChecked(
			       prefs.getBoolean(CarrierManager.carrierData[i].getPeference(), false));
				}
				if (pd != null && pd.isShowing())
					pd.dismiss();				
        	}
        	else if (msg.what == CarrierManager.CARRIER_SUCCES) {
				Toast.makeText(getActivity(), "Carrier data successfully updated.",
						Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == CarrierManager.CARRIER_WRITE_FAIL) {
				Toast.makeText(getActivity(), "Error writing carrier data to file.",
						Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == CarrierManager.CARRIER_RETRIEVE_FAIL) {
				Toast.makeText(getActivity(), "Error retreiving previous carrier data from file.",
						Toast.LENGTH_SHORT).show();
			}
        }
    };
    
	/**
	 * Preference key of the force-refresh entry.
	 */
	public static final String FORCE_CARRIER_CHECK_PREF = "forceCarrierPref";

	/**
	 * XML id for visual preferences.
	 * 
	 * @see R.xml#visual_preferences
	 */
	public PreferenceVisualListFragment() {
		xmlId = R.xml.visual_preferences;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get default preferences.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Get carrier preference.
		showAllCarriersPrefCB = (CheckBoxPreference) findPreference("favCarrierPref");
		carrierPrefP = findPreference("carrierPref");
		forceCarrierCheckPrefP = findPreference(FORCE_CARRIER_CHECK_PREF);

		// Register listeners for preferences.
		showAllCarriersPrefCB.setOnPreferenceClickListener(showAllPrefListener);
		carrierPrefP.setOnPreferenceClickListener(carrierPrefListener);
		forceCarrierCheckPrefP.setOnPreferenceClickListener(forceCarrierPrefListener);

		// The buttons are built once per fragment and handed to the dialog the first time it is
		// built.
		btnAll = new Button(getActivity());
		btnNone = new Button(getActivity());
		btnSave = new Button(getActivity());
		btnAll.setText(R.string.btn_select_all);
		btnAll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// 150dp in pixels, rounded. At density 1.5 this gives 225.5, which is truncated to 225.
		btnAll.setWidth((int) ((150*getActivity().getResources().getDisplayMetrics().density) + 0.5f));
		btnAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pd = Dialogs.createProgressBar(getActivity(), pd, 
						R.string.title_wait, R.string.msg_selecting_all, 0, 0, false);
				pd.show();
					
				Thread selectThread = new Thread() {
					@Override
					public void run() {
						for (int i=0; i < CarrierManager.carrierData.length-3; i++) {
							// Makes one commit per carrier, then signals UPDATE_CARRIER_PREF so
							// the handler syncs the boxes and drops the progress dialog.
							prefs.edit().putBoolean(CarrierManager.carrierData[i].getPeference(), true).commit();
						}
						handler.sendEmptyMessage(UPDATE_CARRIER_PREF);
					}
				};
				selectThread.start();
			}
		});
		btnNone.setText(R.string.btn_select_none);
		btnNone.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		btnNone.setWidth((int) ((150*getActivity().getResources().getDisplayMetrics().density) + 0.5f));
		btnNone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing every favorite leaves nothing to filter by, so show-all is turned on to
				// match the rule in showAllPrefListener.
				showAllCarriersPrefCB.setChecked(true);
				pd = Dialogs.createProgressBar(getActivity(), pd, 
						R.string.title_wait, R.string.msg_deselecting_all, 0, 0, false);
				pd.show();
					
				Thread selectThread = new Thread() {
					@Override
					public void run() {
						// Same pattern as Select all but writes false. UPDATE_CARRIER_PREF then
						// clears every box.
						for (int i=0; i < CarrierManager.carrierData.length-3; i++) {
							prefs.edit().putBoolean(CarrierManager.carrierData[i].getPeference(), false).commit();
						}
						handler.sendEmptyMessage(UPDATE_CARRIER_PREF);
					}
				};
				selectThread.start();
			}
		});
		btnSave.setText(R.string.btn_save);
		btnSave.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		btnSave.setWidth((int) ((150*getActivity().getResources().getDisplayMetrics().density) + 0.5f));
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes the dialog, because each checkbox has already committed its own
				// value.
				diaCarrier.dismiss();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes any open dialog and progress dialog, then drops references. The next fragment
		// instance builds the dialog anew.
		if (diaCarrier != null && diaCarrier.isShowing())
			diaCarrier.dismiss();
		if (pd != null && pd.isShowing())
			pd.dismiss();
		diaCarrier = null;
		btnAll = null;
		btnNone = null;
		btnSave = null;
		prefs = null;
		pd = null;
		carrierPrefP = null;
		if (cbCarrier != null) {
			for (int i=0; i < cbCarrier.length; i++) cbCarrier[i] = null;
			cbCarrier = null;
		}
		// Detaches layout, llCarrier and sv from whatever parent holds them.
		ViewParent p = null;
		if (layout != null) {
			p = layout.getParent();
			if (p != null) ((ViewGroup) p).removeView(layout);
		}
		if (llCarrier != null) {
			p = llCarrier.getParent();
			if (p != null) ((ViewGroup) p).removeView(llCarrier);
		}
		if (sv != null) {
			p = sv.getParent();
			if (p != null) ((ViewGroup) p).removeView(sv);
		}
	}
	
	/**
	 * BaseDynamicFragment hooks are empty here.
	 */
	@Override
	public void update() {
		// Do nothing.
	}
	
	@Override
	public void reset() {
		// Do nothing.
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev, int offset) {
		// Returns false for every event.
		return false;
	}
}
