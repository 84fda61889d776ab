/*
 * Home-screen widget that shows one active tracked package at a time and lets the user page
 * through the active list with left and right arrows. onUpdate and onReceive each reload the
 * display preferences, make sure billing and the carrier list are set up, and then pick one of
 * three layouts: basic, a "none" layout, or the full package layout. The static m_curPackage index
 * survives between broadcasts, so the arrow taps handled in onReceive move it and then redraw
 * every widget instance. The set* helpers read m_packageData, so it must be assigned before they
 * are called.
 */
package com.galdalix.packagebuddy.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.galdalix.base.BaseActivity;
import com.galdalix.billing.IabManager;
import com.galdalix.billing.amazon.AmazonIabManager;
import com.galdalix.billing.play.PlayIabManager;
import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.structures.PackageAdapter;
import com.galdalix.packagebuddy.utilities.Notifier;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.utilities.Logger;
import com.galdalix.utilities.Time;

import java.util.Calendar;
import java.util.Vector;

public class WidgetProvider extends AppWidgetProvider
{
    //statics
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Boolean extra keys carried by this provider's own broadcasts. WIDGET_UPDATE tells onReceive
	 * to rebuild the views, and WIDGET_PREV or WIDGET_NEXT says which arrow was tapped.
	 */
	private final static String WIDGET_UPDATE = Variables.PKG_NAME + ".updateWidget";
	private final static String WIDGET_PREV = Variables.PKG_NAME + ".prev";
	private final static String WIDGET_NEXT = Variables.PKG_NAME + ".next";
	
	//vars
	private static int						m_curPackage = 0;
	/**
	 * Package being drawn. The set* helpers read it, so onUpdate and onReceive assign it before
	 * calling them.
	 */
	private PackageData						m_packageData = null;
	private SharedPreferences 				m_prefs = null;
	private boolean 						m_sendRecPref = true;
	private int 							m_hourPref = 0;
	private int 							m_datePref = 0;

    /**
     * Asks for a redraw from anywhere in the app by broadcasting to this provider with
     * WIDGET_UPDATE set. onReceive then takes the same path as an arrow tap, but with neither prev
     * nor next set.
     */
    public static void refresh(Context context) {
        // The provider info tells us which widget to receive messages
        Intent intent = new Intent(context, WidgetProvider.class);

        //This is a custom itent intercepted in onReceive()
        intent.putExtra(WIDGET_UPDATE, true);

        // Request code 0 keeps this PendingIntent apart from the arrow intents, which use codes 1
        // and 2. All three target this class and differ only in extras, and extras do not count
        // when the system matches PendingIntents.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(System.currentTimeMillis());
        // Adding zero seconds leaves the trigger at the current moment, so the one-shot alarm
        // fires almost at once.
        time.add(Calendar.SECOND, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so while it sleeps the redraw is delivered when it next
        // wakes.
        am.set(AlarmManager.RTC, time.getTimeInMillis(), pi);
    }

    @Override
	public void onUpdate(Context context, android.appwidget.AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
    	// A fresh provider object serves each broadcast, so the instance preference fields are
    	// reloaded here rather than kept from a previous call.
    	Logger.d(TAG, "updating widget");
		m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		m_sendRecPref = m_prefs.getBoolean(PackageAdapter.SEND_REC_PREF, true);
		// Hour and date formats are stored as strings and parsed to ints, with 0 as the default.
		// setStatus later passes them to Time.convertDttm.
		m_hourPref = Integer.parseInt(m_prefs.getString("hourPref","0"));
		m_datePref = Integer.parseInt(m_prefs.getString("datePref","0"));
		
		initIabManager(context);
		// Loads the carrier tables that setCarrier and setDir look up by carrier.
		CarrierManager.readCarrierList(context);
		
		int curVersion = BaseActivity.getProductVersion(TAG);
        // A basic version (curVersion <= 0) draws at once without package data. Otherwise the
        // widgets are drawn only when getList(6) is non-null. If it is null, the else branch
        // starts a background build, and these widgets are not updated in this call.
        if (curVersion <= 0 || PackageManager.getInstance().getList(6) != null) {
            int N = appWidgetIds.length;

            // Perform this loop procedure for each App Widget that belongs to this provider
            for (int i=0; i<N; i++) {
                int appWidgetId = appWidgetIds[i];
                // Request code for the tap-to-open intent. It stays 3 for the basic and "none"
                // layouts and becomes the package ID when a package is shown. Distinct codes keep
                // a separate PendingIntent for each package.
                int sendID = 3;

                // Create an intent to launch Main
                Intent intent = new Intent(context, Main.class);

                // Get the layout for the App Widget and attach an on-click listener
                // to the button
                RemoteViews views;
                if( curVersion > 0) {
                    Vector<PackageData> activeList = PackageManager.getInstance().getList(PackageManager.ACTIVE_PACKAGE_INDEX);
                    if(activeList != null) {
                        // The active list may have shrunk since the index was last set. For
                        // example, index 4 with only 2 packages falls back to 0.
                        if(m_curPackage >= activeList.size())
                        {
                            m_curPackage = 0;
                        }
                        try {
                            // Any failure reading the element is caught and treated as no package,
                            // which selects the widget_none layout below.
                            m_packageData = activeList.elementAt(m_curPackage);
                        } catch (Exception e) {
                            m_packageData = null;
                        }
                        if(m_packageData != null && curVersion > 0) {
                            views = new RemoteViews(context.getPackageName(), R.layout.widget);
                            //have multiple packages
                            if(activeList.size() > 1)
                            {
                                views.setViewVisibility(R.id.ivLeft, View.VISIBLE);
                                views.setViewVisibility(R.id.ivRight, View.VISIBLE);
                                Intent prevIntent = new Intent(context, WidgetProvider.class);
                                prevIntent.putExtra(WIDGET_UPDATE, true);
                                prevIntent.putExtra(WIDGET_PREV, true);
                                PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 1, prevIntent, 0);
                                views.setOnClickPendingIntent(R.id.ivLeft, prevPendingIntent);

                                Intent nextIntent = new Intent(context, WidgetProvider.class);
                                nextIntent.putExtra(WIDGET_UPDATE, true);
                                nextIntent.putExtra(WIDGET_NEXT, true);
                                PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 2, nextIntent, 0);
                                views.setOnClickPendingIntent(R.id.ivRight, nextPendingIntent);
                            }else
                            {
                                views.setViewVisibility(R.id.ivLeft, View.INVISIBLE);
                                views.setViewVisibility(R.id.ivRight, View.INVISIBLE);
                            }

                            // Fills every field of the full layout from m_packageData, which was
                            // assigned just above.
                            setTrackingNumber(views, R.id.tvTracknum);
                            setDescription(views, R.id.tvDesc);
                            setCarrier(views, R.id.tvCarrier);
                            setStatus(views, R.id.tvStatus, R.id.tvLoc);
                            setETA(views, R.id.tvETA, R.id.tvCount, R.id.tvUnit);
                            setDir(views, R.id.ivDir);
                            final long time = System.currentTimeMillis();
                            // The extras and ACTION_SHOW_ID tell Main to open the selected
                            // package. INTENT_TIME stamps when this tap target was built.
                            intent.putExtra(Notifier.SHOW_PACKAGE_ID, true);
                            intent.putExtra(Notifier.SELECTED_PACKAGE_ID, m_packageData.getID());
                            intent.putExtra(Notifier.INTENT_TIME, time);
                            intent.setAction(Notifier.ACTION_SHOW_ID);
                            sendID = m_packageData.getID();
                            Logger.d(TAG,"setting intent time to " + time);
                        }else
                        {
                            Logger.d(TAG, "packageData is null");
                            views = new RemoteViews(context.getPackageName(), R.layout.widget_none);
                        }
                    }else
                    {
                        Logger.d(TAG, "activeList is null");
                        views = new RemoteViews(context.getPackageName(), R.layout.widget_none);
                    }
                }else
                {
                    Logger.d(TAG, "basic version");
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_basic);
                }

                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code, so a reused code still opens the package drawn now.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, sendID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.content, pendingIntent);

                // Tell the AppWidgetManager to perform an update on the current app widget
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }else
        {
            // Package data is not ready yet, so it is built in the background. Nothing is drawn
            // here.
            PackageManager.getInstance().buildPackagesThreadWidget(context);
        }
	}	

	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG,"widget receive");
		m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		m_sendRecPref = m_prefs.getBoolean(PackageAdapter.SEND_REC_PREF, true);
		m_hourPref = Integer.parseInt(m_prefs.getString("hourPref","0"));
		m_datePref = Integer.parseInt(m_prefs.getString("datePref","0"));
		
		CarrierManager.readCarrierList(context);
	    // Standard widget broadcasts also carry extras, so they enter this block too. Because
	    // WIDGET_UPDATE is absent they skip the redraw and go on to super.onReceive.
	    final Bundle extras = intent.getExtras();
        if (null != extras)
        {
        	initIabManager(context);
    		int curVersion = BaseActivity.getProductVersion(TAG);
            // Same readiness check as onUpdate. The early return also skips super.onReceive, so a
            // standard update broadcast arriving before the data is built does not reach onUpdate.
            if(curVersion > 0 && PackageManager.getInstance().getList(6) == null)
            {
                PackageManager.getInstance().buildPackagesThreadWidget(context);
                return;
            }
            final boolean updateWidget = extras.getBoolean(WIDGET_UPDATE);
            if (updateWidget) {
                ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
                // Default request code for the basic and "none" layouts, as in onUpdate.
                int sendID = 3;
                Intent newIntent = new Intent(context, Main.class);
                RemoteViews views;

                if( curVersion > 0) {
                    //Get prev and next button states
                    final boolean prev = extras.getBoolean(WIDGET_PREV);
                    final boolean next = extras.getBoolean(WIDGET_NEXT);

                    Vector<PackageData> activeList = PackageManager.getInstance().getList(PackageManager.ACTIVE_PACKAGE_INDEX);
                    if (activeList != null) {
                        //double check current package pos
                        if(prev)
                        {
                            //boundary checks
                            if(m_curPackage == 0 && activeList.size() > 0)
                            {
                                m_curPackage = activeList.size()-1;
                            }else
                            {
                                m_curPackage--;
                            }
                        }

                        // Next wraps modulo the list size. With 3 packages, index 2 becomes
                        // (2+1)%3 = 0. The size check avoids dividing by zero on an empty list.
                        if(next && activeList.size() > 0)
                        {
                            m_curPackage = (m_curPackage + 1) % activeList.size();
                        }

                        // Catches indexes left past the end after the list shrinks, for example
                        // index 3 with a new size of 2.
                        if(m_curPackage >= activeList.size())
                        {
                            m_curPackage = 0;
                        }

                        try {
                            m_packageData = activeList.elementAt(m_curPackage);
                        } catch (Exception e) {
                            m_packageData = null;
                        }
                        if (m_packageData != null) {
                            views = new RemoteViews(context.getPackageName(), R.layout.widget);
                            //have multiple packages
                            if (activeList.size() > 1) {
                                views.setViewVisibility(R.id.ivLeft, View.VISIBLE);
                                views.setViewVisibility(R.id.ivRight, View.VISIBLE);
                                Intent prevIntent = new Intent(context, WidgetProvider.class);
                                prevIntent.putExtra(WIDGET_UPDATE, true);
                                prevIntent.putExtra(WIDGET_PREV, true);
                                PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 1, prevIntent, 0);
                                views.setOnClickPendingIntent(R.id.ivLeft, prevPendingIntent);

                                Intent nextIntent = new Intent(context, WidgetProvider.class);
                                nextIntent.putExtra(WIDGET_UPDATE, true);
                                nextIntent.putExtra(WIDGET_NEXT, true);
                                PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 2, nextIntent, 0);
                                views.setOnClickPendingIntent(R.id.ivRight, nextPendingIntent);
                            } else {
                                views.setViewVisibility(R.id.ivLeft, View.INVISIBLE);
                                views.setViewVisibility(R.id.ivRight, View.INVISIBLE);
                            }

                            setTrackingNumber(views, R.id.tvTracknum);
                            setDescription(views, R.id.tvDesc);
                            setCarrier(views, R.id.tvCarrier);
                            setStatus(views, R.id.tvStatus, R.id.tvLoc);
                            setETA(views, R.id.tvETA, R.id.tvCount, R.id.tvUnit);
                            setDir(views, R.id.ivDir);
                            final long time = System.currentTimeMillis();
                            newIntent.putExtra(Notifier.SHOW_PACKAGE_ID, true);
                            newIntent.putExtra(Notifier.SELECTED_PACKAGE_ID, m_packageData.getID());
                            newIntent.putExtra(Notifier.INTENT_TIME, time);
                            newIntent.setAction(Notifier.ACTION_SHOW_ID);
                            // Adding 4 keeps these request codes apart from the fixed 3 used for
                            // the other layouts. Package 7 gives code 11 here, while onUpdate uses
                            // 7 for the same package.
                            sendID = 4 + m_packageData.getID();
                            Logger.d(TAG, "setting intent time to " + time);
                        } else {
                            Logger.d(TAG, "packageData is null");
                            views = new RemoteViews(context.getPackageName(), R.layout.widget_none);
                        }
                    } else {
                        Logger.d(TAG, "activeList is null");
                        views = new RemoteViews(context.getPackageName(), R.layout.widget_none);
                    }
                }else
                {
                    Logger.d(TAG, "basic version");
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_basic);
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(context, sendID, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.content, pendingIntent); //make sure id is from ID that is persisting and is not changed
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // Sends the same views to every instance of this provider, so all placed widgets
                // show the same package.
                manager.updateAppWidget(manager.getAppWidgetIds(thisWidget), views);
            }
        }
        // AppWidgetProvider's own onReceive routes the standard widget actions to onUpdate,
        // onDeleted, onEnabled and onDisabled.
        super.onReceive(context, intent);
	}
	
	private void initIabManager(Context context) {
		// SETUP INAPP BILLING
		IabManager iabManager = IabManager.getInstance();
		// A type of -1 means no billing service has been set yet, so the setup runs once per
		// process and later calls skip it.
		if(iabManager.getType() == -1) {
			// The constant selector always takes case 0 and installs the Play billing service.
			switch (0) {
			case 0:
				iabManager.setIabService(
						PlayIabManager.getInstance(context, Variables.BASE64_PUBLIC_KEY));
				break;
			case 1:
				iabManager.setIabService(
						AmazonIabManager.getInstance(context,
								""));
				break;
			default:
				break;
			}
			// Fetched again after setIabService so the SKUs and init go to the manager with its
			// service set.
			iabManager = IabManager.getInstance();
			// The three product SKUs registered as entitlements before init and update.
			iabManager.addEntitlementSKU("galdalix.pb.pro");
			iabManager.addEntitlementSKU("galdalix.pb.protablet_basic");
			iabManager.addEntitlementSKU("galdalix.pb.protablet_pro");
			iabManager.init(context, Variables.BASE64_PUBLIC_KEY);

			iabManager.update(context, Variables.BASE64_PUBLIC_KEY);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {

        }
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}
	
    private void setTrackingNumber(RemoteViews view, int tvTrackNum) {
    	// Reads the description, but both branches leave the tracking-number view hidden.
    	final String desc = m_packageData.getDescription();
    	view.setViewVisibility(tvTrackNum, View.VISIBLE);
    	if(desc == null || desc.equals("")) {
			view.setViewVisibility(tvTrackNum, View.GONE);
    	}else {
    		view.setViewVisibility(tvTrackNum, View.GONE);
    	}
    }

    private void setDescription(RemoteViews view, int tvDescription) {
    	final String desc = m_packageData.getDescription();
    	// Non-empty descriptions are cut to 35 characters. A 50-character description shows its
    	// first 35 characters, and a 20-character one shows in full. The tracking number is shown
    	// when the description is empty.
    	int maxLength = 35;
    	if( desc == null || desc.equals("")) {
    		view.setTextViewText(tvDescription, m_packageData.getRealTracknum());
    	}else {
    		int textLength = (desc.length() <= maxLength) ? desc.length() : maxLength;
        	// Newlines become dashes so the description stays on one line.
        	view.setTextViewText(tvDescription, desc.replace("\n","-").substring(0,textLength));
    	}
    }
    
    private void setCarrier(RemoteViews view, int tvCarrier) {
        try {
            // MAP_COLORS returns an Integer that is unboxed here. For a carrier missing from the
            // maps the unboxing or getName fails, the empty catch swallows it, and the view keeps
            // whatever the layout already holds.
            int color = CarrierManager.MAP_COLORS.get(m_packageData.getCarrier());
            view.setTextViewText(tvCarrier, CarrierManager.MAP_CARRIERS.get(m_packageData.getCarrier()).getName());
            view.setInt(tvCarrier, "setBackgroundColor", color);
            // light carrier colors get black text
            view.setTextColor(tvCarrier, (color==CarrierManager.YELLOW||color==CarrierManager.GOLD||color==CarrierManager.LIME_GREEN) ? Color.BLACK : Color.WHITE);
        }catch (Exception e) {
        }
    }
    
    private void setStatus(RemoteViews view, int tvStatus1, int tvStatus2) {
    	// FORMAT: "<status> - <location> - <date>"
    	String[] statusParts = m_packageData.getStatus().split(" - ");
    	final String status = (statusParts != null && statusParts.length > 0) ? statusParts[0] : "";
    	final String location = (statusParts != null && statusParts.length > 1) ? statusParts[1] : "";
    	String time = (statusParts != null && statusParts.length > 2) ? statusParts[2] : "";
    	
    	// The raw time part is reformatted using the hour and date preference values loaded from
    	// preferences.
    	time = Time.convertDttm(time, m_hourPref, m_datePref);
		      

    	// Returned and delivered codes replace the status text with fixed labels and colors. Every other
    	// code shows the first status part.
    	if(m_packageData.getStatusCode() == PackageData.RETURNED_ID) {
    		// Yellow text marks returned packages.
    		view.setTextViewText(tvStatus1, "Returned");
    		view.setTextColor(tvStatus1, Color.rgb(255,255,0));
    		view.setTextViewText(tvStatus2,location + " - " + time);
    	}else if(m_packageData.getStatusCode() == PackageData.DELIVERED_ID) {
    		view.setTextViewText(tvStatus1, "Delivered");
    		// Green text for delivered. Other codes use light grey.
    		view.setTextColor(tvStatus1, Color.rgb(150, 170, 57));
    		view.setTextViewText(tvStatus2, location + " - " + time);
    	}else {
    		view.setTextViewText(tvStatus1, status);
    		view.setTextColor(tvStatus1, Color.rgb(187, 187, 187));
    		view.setTextViewText(tvStatus2, location + " - " + time);
    	}
    }
    
    private void setETA(RemoteViews view, int tvETA, int tvETACount, int tvETAUnit) {
    	//HAX
		view.setViewVisibility(tvETA, View.GONE);
		// INVISIBLE keeps the space of the count and unit, while the ETA label is removed with
		// GONE. These are the defaults that the branches below may change.
		view.setViewVisibility(tvETACount, View.INVISIBLE);
		view.setViewVisibility(tvETAUnit, View.INVISIBLE);
		
    	if(m_packageData.getStatusCode() == PackageData.DELIVERED_ID) {
    		String response = m_packageData.getDetails();
    		// "<DeliveryDate>" is 14 characters long, so pos points just past the opening tag. The
    		// date is the text up to the closing tag.
    		int pos = response.indexOf("<DeliveryDate>") + 14;
    		int endpos = response.indexOf("</DeliveryDate>");
    		if(pos >= 0 && pos < endpos) {
    			String date = response.substring(pos, endpos);
    			// The delivered branch only ever hides the ETA views, so delivered packages never
    			// show a count.
    			if(Time.convertDttm(date, 0, 0).equals("")) {
    				view.setViewVisibility(tvETA, View.GONE);
    				view.setViewVisibility(tvETACount, View.INVISIBLE);
    				view.setViewVisibility(tvETAUnit, View.INVISIBLE);
    			}
    		}
    	}else {
    		int days = m_packageData.getETA();
    		// ETA values of 990 or more are not shown. A value of 3 shows "3" and "days", and a
    		// value of 1 shows "1" and "day".
    		if(days < 990) {
        		view.setViewVisibility(tvETACount, View.VISIBLE);
    			view.setViewVisibility(tvETAUnit, View.VISIBLE);

        		view.setTextViewText(tvETACount, Integer.toString(days));
    			view.setTextViewText(tvETAUnit, ((days==1) ? "day" : "days"));
	    	}else {
				view.setViewVisibility(tvETA, View.GONE);
				view.setViewVisibility(tvETACount, View.INVISIBLE);
				view.setViewVisibility(tvETAUnit, View.INVISIBLE);
	    	}  	
    	}

    }
    
    private void setDir(RemoteViews view, int ivDir) {
		// The direction arrow appears only when the send/receive preference is on. It points left
		// for incoming packages and right for outgoing ones.
		if(m_sendRecPref) {
			view.setViewVisibility(ivDir, View.VISIBLE);
			view.setImageViewResource(ivDir,
					(m_packageData != null && m_packageData.isReceiving()) ? R.drawable.ic_arrow_left : R.drawable.ic_arrow_right);
		}else {
			view.setViewVisibility(ivDir, View.INVISIBLE);
		}
        try
        {
            // Uses the same light-colour test as setCarrier, so the arrow is tinted black on
            // yellow, gold and lime green and white on every other carrier colour.
            int color = CarrierManager.MAP_COLORS.get(m_packageData.getCarrier());
            // The tint is applied only on API level 8 (FROYO) or later. Older devices show the
            // arrow untinted.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                view.setInt(ivDir, "setColorFilter", (color==CarrierManager.YELLOW||color==CarrierManager.GOLD||color==CarrierManager.LIME_GREEN) ? Color.BLACK : Color.WHITE);
        }catch (Exception e) {
            // A carrier missing from the colour map ends up here through the failed unboxing. It
            // is logged, and the arrow stays visible without a tint.
            Logger.e("Error setting carrier color.", e);
        }
    }
}
