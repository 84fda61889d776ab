/*
 * Shows the selected package's tracking details in swipeable tabs, builds the action bar menu
 * around them, and refreshes the package on background threads. updatePackage resets the shared
 * static m_packageResponse from BaseListFragment.SELECTED_PKG, parses the stored data, and
 * optionally fetches an update. Worker threads report back through the handler field as message
 * codes. On the main thread the handler then redraws the tabs, opens a captcha dialog, or clears
 * the refresh indicator. The tab list, the menu and the MENU_MAP guard all test the same
 * preference and map choice, so they stay consistent.
 */
package com.galdalix.packagebuddy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galdalix.base.BaseActivity;
import com.galdalix.base.BaseInfoFragment;
import com.galdalix.base.BaseTabFragment;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.information.PackageDetailsFragment;
import com.galdalix.packagebuddy.information.PackageMap;
import com.galdalix.packagebuddy.information.PackageMapAmazon;
import com.galdalix.packagebuddy.information.PackageMapFragmentV2;
import com.galdalix.packagebuddy.information.PackageMapV2;
import com.galdalix.packagebuddy.information.PackageShareFragment;
import com.galdalix.packagebuddy.information.PackageWebFragment;
import com.galdalix.packagebuddy.managers.NetworkManager;
import com.galdalix.packagebuddy.managers.UpdateManager;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.packagebuddy.utilities.PackageResponse;
import com.galdalix.swipeytabs.SwipeyTabs;
import com.galdalix.swipeytabs.SwipeyTabsPagerAdapter;
import com.galdalix.swipeytabs.SwipeyViewPager;
import com.galdalix.utilities.Dialogs;
import com.galdalix.utilities.Logger;

/**
 * Package information tabs view
 */
public class PackageInfoFragment extends BaseTabFragment
{
	/**
	 * Simple class name, used as the log tag.
	 */
	private final String TAG = this.getClass().getSimpleName();
	private static final String SHOW_MAP_IN_TABS_PREF = "mapInTabsPref";
	private static final String SET_MAP_LAST_PREF = "mapLastPref";
	private static final int REFRESH_ID = 202; //message id to show the refresh indicator
	
	/**
	 * Item ids passed to menu.add and matched in onOptionsItemSelected. MENU_LOCK and MENU_MAP
	 * take the same action bar slot, and only one of them is added per menu.
	 */
	public static final int MENU_REFRESH = 0;
	public static final int MENU_MAP = 1;
	public static final int MENU_ERROR = 2;
	public static final int MENU_SETTINGS = 3;
	public static final int MENU_LOCK = 4;
	public static final int MENU_COPY = 5;

	private ProgressDialog m_pd = null;
	/**
	 * Static, so one response is shared across instances. updatePackage reuses it, and the handler
	 * and the error report read it. It is null until the first update runs.
	 */
	public static PackageResponse m_packageResponse = null;
	/**
	 * Set only in single pane. Until then setRefreshItem does nothing.
	 */
	private MenuItem m_refreshItem = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.d(TAG, "creating info");

		// Inflate the layout
		m_view = inflater.inflate(R.layout.tab_package_details, container, false);

		// Set up the ViewPager
		m_viewPager = (SwipeyViewPager) m_view.findViewById(R.id.detailsViewPager);

		// Set up tabs to capture the view's traffic
		m_tabs = (SwipeyTabs) m_view.findViewById(R.id.swipeytabs);

		// Set up the adapter
		m_adapter = new SwipeyTabsPagerAdapter(getSherlockActivity(), getChildFragmentManager(), m_viewPager);
		// Share is at position 0 and Details at 1, whatever tabs follow them.
		m_adapter.addTab("Share", PackageShareFragment.class, null);
		m_adapter.addTab("Package Details", PackageDetailsFragment.class, null);
		
		// With both preferences set and the V2 map, the order is Share, Details, Website, Map.
		// With SET_MAP_LAST_PREF cleared it is Share, Details, Map, Website.
		if (m_prefs.getBoolean(SET_MAP_LAST_PREF, false))
			m_adapter.addTab("Package Website", PackageWebFragment.class, null);

		// The map tab is shown only for MAP_GOOGLE_V2. The same condition in onCreateOptionsMenu
		// and MENU_MAP has to stay in step with this one.
		if (m_prefs.getBoolean(SHOW_MAP_IN_TABS_PREF, false) && Main.m_mapSelected == Main.MAP_GOOGLE_V2)
			m_adapter.addTab("Package Map", PackageMapFragmentV2.class, null);

		// Complements the check above, so the website tab is added exactly once.
		if (!m_prefs.getBoolean(SET_MAP_LAST_PREF, false))
			m_adapter.addTab("Package Website", PackageWebFragment.class, null);

		// Position 1 is always Package Details, so the pager opens on it.
		m_index = 1;
		m_tabs.setAdapter(m_adapter);
		m_viewPager.setAdapter(m_adapter);
		// Page changes are passed to the tab strip so it follows swipes.
		m_viewPager.setOnPageChangeListener(m_tabs);
		m_viewPager.setCurrentItem(m_index);

		return m_view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// In dual pane no refresh item is added, and m_refreshItem keeps its earlier value.
		if (!BaseActivity.isDualPane())
		{
			menu.add(0, MENU_REFRESH, 0, "Refresh").setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			m_refreshItem = menu.findItem(MENU_REFRESH);
		}

		if (m_prefs.getBoolean(SHOW_MAP_IN_TABS_PREF, false) && Main.m_mapSelected == Main.MAP_GOOGLE_V2)
		{
			// Title and icon show the current m_isLocked. MENU_LOCK invalidates the menu so this
			// line runs again after each toggle.
			menu.add(0, MENU_LOCK, 0, m_isLocked ? "Lock" : "Unlock").setIcon(m_isLocked ? R.drawable.ic_locked : R.drawable.ic_unlocked).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else
			menu.add(0, MENU_MAP, 0, "Map").setIcon(R.drawable.ic_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, MENU_ERROR, 0, "Error").setIcon(R.drawable.ic_error).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_COPY, 0, R.string.menu_copy).setIcon(R.drawable.ic_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(R.drawable.ic_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only MENU_COPY returns this value directly. Every other case falls through to the
		// superclass result.
		boolean consumed = true;

		switch (item.getItemId())
		{
			case MENU_REFRESH:
			{
				if (!BaseActivity.isDualPane())
				{
					m_refreshItem = item;

					// A delivered package asks for confirmation first. On "yes", updatePackage
					// shows the indicator itself in single pane.
					if (BaseListFragment.SELECTED_PKG != null && BaseListFragment.SELECTED_PKG.getStatusCode() == PackageData.DELIVERED_ID)
					{
						AlertDialog.Builder saveAlert = Dialogs.createAlert(getActivity(), R.string.title_refresh, R.string.msg_details_refresh);
						saveAlert.setNegativeButton(R.string.alert_no, null);
						saveAlert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								updatePackage(true, true);
							}
						});
						saveAlert.show();
					}
					else
					{
						setRefreshItem(true);
						updatePackage(true, true);
					}
				}
				break;
			}
			case MENU_MAP:
			{
				// Mirrors the menu condition. When the map lives in a tab, this item does nothing.
				if (m_prefs.getBoolean(SHOW_MAP_IN_TABS_PREF, false) && Main.m_mapSelected == Main.MAP_GOOGLE_V2)
					break;

				Intent mapIntent = null;

				// Only the V1, V2 and Amazon choices open a map. Any other value does nothing.
				switch (Main.m_mapSelected)
				{
					case Main.MAP_GOOGLE_V1:
						mapIntent = new Intent(getActivity(), PackageMap.class);
						break;

					case Main.MAP_GOOGLE_V2:
						mapIntent = new Intent(getActivity(), PackageMapV2.class);
						break;

					case Main.MAP_AMAZON:
						mapIntent = new Intent(getActivity(), PackageMapAmazon.class);
						break;
				}

				if (mapIntent != null)
					startActivity(mapIntent);
				break;
			}
			case MENU_ERROR:
			{
				// With no completed update (null response), the report dialog is never offered.
				if (m_packageResponse != null && m_packageResponse.getStatusCode() != -4)
				{
					final EditText editComment = new EditText(getActivity());

					AlertDialog.Builder bugAlert = Dialogs.createAlert(getActivity(), R.string.title_error_report, R.string.msg_comment);
					bugAlert.setView(editComment);
					bugAlert.setPositiveButton(R.string.alert_send, new DialogInterface.OnClickListener()
					{
						// Turns the worker's result into a toast: 0 means sent, 1 means empty
						// comment, -1 means the send failed. Any exception raised while showing a
						// toast is swallowed.
						private Handler handler = new Handler()
						{
							@Override
							public void handleMessage(Message msg)
							{
								try
								{
									if (msg.what == 0)
										Toast.makeText(getActivity(), R.string.msg_bug, Toast.LENGTH_SHORT).show();

									else if (msg.what == 1)
										Toast.makeText(getActivity(), R.string.msg_data_missing, Toast.LENGTH_SHORT).show();

									else if (msg.what == -1)
										Toast.makeText(getActivity(), R.string.msg_sending_bug_error, Toast.LENGTH_SHORT).show();
								}
								catch (Exception e)
								{

								}
							}
						};

						public void onClick(DialogInterface dialog, int whichButton)
						{
							// An empty comment is rejected here, before any thread starts.
							if (editComment.getText() == null || editComment.getText().toString().equals(""))
								handler.sendEmptyMessage(1);

							else
							{
								Thread thread = new Thread()
								{
									public void run()
									{
										try
										{
											// The body is the comment, a blank line, then the
											// package details. SELECTED_PKG is read when the
											// thread runs, and a null selection throws and ends up
											// as message -1.
											String msg = editComment.getText().toString() + "\n\n" + BaseListFragment.SELECTED_PKG.getDetails();
											String carrier = BaseListFragment.SELECTED_PKG.getCarrier();
											String tracknum = BaseListFragment.SELECTED_PKG.getRealTracknum();

											// The network call stays on the worker thread, and
											// only the result code goes to the UI handler.
											NetworkManager.submitBug(getActivity(), carrier, tracknum, msg);
											handler.sendEmptyMessage(0);
										}
										catch (Exception e)
										{
											handler.sendEmptyMessage(-1);
										}
									}
								};

								thread.start();
							}
						}
					});

					bugAlert.setNegativeButton(R.string.alert_cancel, null);
					bugAlert.show();
				}
				break;
			}
			case MENU_SETTINGS:
			{
				Intent intent = new Intent(getActivity(), Settings.class);
				intent.putExtra("tab", 1);
				startActivity(intent);
				break;
			}
			case MENU_LOCK:
			{
				if (m_viewPager != null)
				{
					// The new paging state is the old lock state. Locked (true) enables paging,
					// and the flag then flips to unlocked.
					m_viewPager.setPagingEnabled(m_isLocked);
					m_isLocked = !m_isLocked;
					Toast.makeText(getActivity(), m_isLocked ? R.string.msg_locking_pane : R.string.msg_unlocking_pane, Toast.LENGTH_SHORT).show();
					// Rebuilds the menu so the lock item's title and icon match the new state.
					getSherlockActivity().invalidateOptionsMenu();
				}
				break;
			}
			case MENU_COPY:
			{
				// Returns before the superclass call, so the superclass never sees this item.
				Utilities.copyTrackingNumber(getSherlockActivity(), BaseListFragment.SELECTED_PKG.getRealTracknum());
				Toast.makeText(getActivity(), "Copied " + BaseListFragment.SELECTED_PKG.getRealTracknum() + " to clipboard", Toast.LENGTH_SHORT).show();
				return consumed;
			}
			case android.R.id.home:
				// The home button behaves like back.
				getActivity().onBackPressed();
				break;
			default:
				break;
		}
		consumed = super.onOptionsItemSelected(item);
		return consumed;
	}

	/**
	 * Enabling swaps the icon for an indeterminate progress view. Disabling clears the action view
	 * only if one is set.
	 */
	public void setRefreshItem(boolean enabled)
	{
		if (m_refreshItem != null)
		{
			if (enabled)
				m_refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);

			else
				if (m_refreshItem.getActionView() != null)
					m_refreshItem.setActionView(null);
		}
	}

	/**
	 * Re-parses the stored data and redraws the tabs, without a network update.
	 */
	public void refresh()
	{
		updatePackage(false, false);
	}

	/**
	 * Updates database and list adapter
	 */
	public void update()
	{
		// Runs a network update without forcing it.
		updatePackage(false, true);
	}

	/**
	 * Gets package details or updates data
	 * 
	 * @param force
	 *            - forces the update
	 * @param update
	 *            - determines if the item should be updated and saved to the
	 *            database
	 */
	public void updatePackage(final boolean force, final boolean update)
	{
		// The indicator is shown before the thread starts, so it appears at once.
		if (!BaseActivity.isDualPane())
			setRefreshItem(true);

		Thread thread = new Thread()
		{
			public void run()
			{
				// The response is created lazily, then reset and refilled on every run.
				if (m_packageResponse == null)
					m_packageResponse = new PackageResponse();

				m_packageResponse.reset();
				m_packageResponse.setPackageData(BaseListFragment.SELECTED_PKG);

				// prepResponse runs before parseData, and parseData works on the prepared
				// response.
				UpdateManager.prepResponse(m_packageResponse);
				UpdateManager.parseData(getActivity(), m_packageResponse);

				// INIT_UI redraws the tabs from the locally parsed data before any network update.
				handler.sendEmptyMessage(UpdateManager.INIT_UI);

				// Without an update, INIT_UI is the only message sent.
				if (update)
				{
					handler.sendEmptyMessage(REFRESH_ID);

					// The two calls differ only in the fifth argument, which is true unless the
					// package is delivered.
					if (m_packageResponse.getStatusCode() != PackageData.DELIVERED_ID)
						m_packageResponse = UpdateManager.getPackageUpdate(getActivity(), m_packageResponse, force, update, true, false);

					else
						m_packageResponse = UpdateManager.getPackageUpdate(getActivity(), m_packageResponse, force, update, false, false);

					// The return code is routed through handleMessage. Any value other than USE_CAPTCHA,
					// INIT_UI and REFRESH_ID ends the refresh.
					handler.sendEmptyMessage(m_packageResponse.getReturnCode());
				}
			}
		};

		thread.start();
	}

	/**
	 * Forwards the event to each page that has already been created and has a view. Pages are
	 * found by their "android:switcher:<pager id>:<position>" tag. The method always returns true.
	 */
	public boolean dispatchTouchEvent(MotionEvent event, int offset)
	{
		if (m_adapter != null)
		{
			for (int i = 0; i < m_adapter.getCount(); i++)
			{
				BaseInfoFragment f = (BaseInfoFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.detailsViewPager + ":" + i);
				if (f != null && f.getView() != null)
					f.dispatchTouchEvent(event, offset);
			}
			return true;
		}
		return true;
	}

	/**
	 * Built when the fragment is constructed, so its messages are handled on that thread's looper.
	 * Worker threads only send message codes to it.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// USE_CAPTCHA asks for a captcha. A dialog shows the image, and the typed code is posted back
			// to the carrier.
			if (msg.what == UpdateManager.USE_CAPTCHA)
			{
				// Keeps the indicator spinning while the user solves the captcha.
				if (getActivity() != null && !BaseActivity.isDualPane())
					setRefreshItem(true);

				// A fragment detached meanwhile has no activity to show the dialog in
				if (m_packageResponse != null && m_packageResponse.getCaptchaImage() != null && getActivity() != null)
				{
					final Dialog diaVerify = new Dialog(getActivity());
					diaVerify.setContentView(R.layout.dia_verify_code);
					diaVerify.setTitle(R.string.title_captcha);

					final EditText etCode = (EditText) diaVerify.findViewById(R.id.etCode);
					final ImageView ivCode = (ImageView) diaVerify.findViewById(R.id.ivCode);
					final Button btnConfirm = (Button) diaVerify.findViewById(R.id.btnConfirm);

					ivCode.setImageBitmap(m_packageResponse.getCaptchaImage());
					btnConfirm.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Thread parseThread = new Thread()
							{
								public void run()
								{
									diaVerify.dismiss();
									// The old status is kept for the database comparison below,
									// and as the code that ends the refresh on failure.
									int oldStatusCode = m_packageResponse.getStatusCode();
									String url = m_packageResponse.getCarrier1().getFinalUrl();
									// Placeholders in the carrier's final URL are filled in. For
									// example, "…?id=_trackID_&c=_code_" gets the real tracking
									// number and the typed code.
									url = url.replace("_inputcode_", m_packageResponse.getCaptchaInputCode());
									url = url.replace("_trackID_", m_packageResponse.getPackageData().getRealTracknum());
									url = url.replace("_code_", etCode.getText().toString());

									String response = "";

									try
									{
										Logger.d(TAG, "Retrieving information with url: " + url);

										// The split is on a literal '?': the part before it is the
										// endpoint and the part after it is the POST body. A URL
										// without '?' throws, is logged and ends the refresh.
										String[] urlParts = url.split("\\?");
										response = NetworkManager.getResponse(urlParts[0], "", urlParts[1], "POST", m_packageResponse.getCarrier1().getReferUrl(), true, m_packageResponse.getCaptchaCookie(), true);

										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
										// The response is rebuilt from the captcha reply. The user
										// hash preference defaults to an empty string.
										m_packageResponse.setResponse1(UpdateManager.getResponse(m_packageResponse.getPackageData(), response, prefs.getString("userHashPref", "")));
										UpdateManager.parseData(getActivity(), m_packageResponse);

										// update database
										if (m_packageResponse == null || m_packageResponse.getPackageData() == null || m_packageResponse.getStatusCode() < oldStatusCode)
											UpdateManager.updateDatabaseTimestamp(getActivity(), m_packageResponse, true);

										else
											UpdateManager.updateDatabase(getActivity(), m_packageResponse, null, m_packageResponse.getStatusCode(), true);

										// The new status becomes the message code. Unless it
										// equals one of the handler's special codes, it ends the
										// refresh.
										handler.sendEmptyMessage(m_packageResponse.getStatusCode());
									}
									catch (Exception e)
									{
										// Any failure from the split through the database update
										// lands here.
										Logger.e(TAG, "Error getting data for " + m_packageResponse.getPackageData().getCloudID(), e);
										// The old status code ends the refresh as well
										handler.sendEmptyMessage(oldStatusCode);
									}
								}
							};
							parseThread.start();
						}
					});
					diaVerify.show();
				}
				else
					Logger.e(TAG, "Package response, captcha response or activity is null");
			}
			else if (msg.what == UpdateManager.INIT_UI)
			{
				// Redraws the pages from the newly parsed local data.
				if (m_adapter != null)
					m_adapter.notifyDataSetChanged();

				else
					Logger.d(TAG, "adapter is null while init");
			}
			else if (msg.what == REFRESH_ID)
			{
				// Sent before the network fetch, so the indicator also shows when it was not
				// already on.
				if (!BaseActivity.isDualPane())
					setRefreshItem(true);
			}
			else
			{
				// The lists may hold a fresh object for the same package by now, so the package is
				// compared, not the object. If the selection changed during the fetch, the tabs
				// are not redrawn, but the indicator is still cleared.
				if (BaseListFragment.SELECTED_PKG != null && BaseListFragment.SELECTED_PKG.getID() == m_packageResponse.getPackageData().getID())
				{
					if (m_adapter != null)
					{
						m_adapter.notifyDataSetChanged();
						// In dual pane the package lists are also refreshed through the hosting
						// Main activity.
						if (BaseActivity.isDualPane())
							((Main) getActivity()).refreshLists(false);
					}
					else
						Logger.d(TAG, "adapter is null while updating");
				}

				if (m_pd != null && m_pd.isShowing())
					m_pd.dismiss();

				// Every code without its own branch clears the indicator, whichever package it
				// belonged to.
				setRefreshItem(false);
			}
		}
	};
}
