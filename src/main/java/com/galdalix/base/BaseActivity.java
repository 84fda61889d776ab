package com.galdalix.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galdalix.billing.IabManager;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.managers.NetworkManager;
import com.galdalix.packagebuddy.structures.InsideWebViewClient;
import com.galdalix.utilities.Logger;

import java.util.Random;

/**
 * Base for the app's activities: applies the theme and slide transitions, tracks the purchased
 * version, and builds, pauses and destroys the ad views found in the layout.
 */
public class BaseActivity extends SherlockFragmentActivity
{
	/**
	 * Product versions:
	 * <ol>
	 *	<li>BASIC  : ads are displayed</li>
	 * 	<li>PRO	  : the Pro entitlement has been purchased</li>
	 *  <li>ENTERPRISE : a tablet entitlement has been purchased</li>
	 * </ol>
	 */
	public static final int			VER_BASIC				= 0;
	public static final int			VER_PRO					= 1;
	public static final int			VER_ENTERPRISE			= 2;
	
	/** All activities will have a tag */
	private final String			TAG				= getClass().getSimpleName();
	
	/** This is the URL used by the In-house ads when they display */
	public static final String		AD_URL			= "https://ads.adserver.example?app=dev";
	/** This variable can be used to control how ads are resumed */
	public static final int			AD_RESUME		= 0;
	/** This variable can be used to control how ads are paused. */
	public static final int			AD_PAUSE		= 1;
	
	/** This variable controls whether this activity should display the back button or not */
	protected boolean				m_displayBack	= true;
	/** This is the shared preferences object needed by all Activities */
	protected SharedPreferences		m_prefs			= null;
	

	/**
	 * Static, so all activities share it. Every onCreate overwrites it, and updateUIForVersion
	 * compares a fresh lookup against it to spot an upgrade.
	 */
	public static int				m_curVersion	= Variables.BASE_PRODUCT_ID;
	protected boolean 			m_overrideTrans 	= true;
	public static boolean		m_redrawUI		= false;

	protected boolean				m_isViewCreated	= false;
	
	protected AdView				m_adView;
	protected WebView				m_adDisplay;

	protected static boolean		m_isTablet		= false;
	protected static boolean		m_isDualPane	= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Get preferences
		this.m_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme is set before super.onCreate so it is in place before any view is inflated.
		setTheme(getTheme(this));
		// Super State
		super.onCreate(savedInstanceState);
		// Enable the back feature
		if (this.m_displayBack)
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// In dual pane the old screen holds still while the new one slides in from the right.
		if(m_isDualPane && m_overrideTrans)
			overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		else if(m_overrideTrans)
			overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
		
		m_curVersion = getProductVersion(TAG);
		Logger.setLevel(m_prefs.getBoolean("enableLoggingPref", false) ? Log.VERBOSE : Log.ERROR);
    }
    
    @Override
    public void onPause()
    {
    	setAdState(AD_PAUSE);
    	
		// Leaving plays the reverse slide, out to the right.
		if(m_isDualPane && m_overrideTrans)
			overridePendingTransition(R.anim.hold, R.anim.push_out_to_right);
		else if(m_overrideTrans)
			overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
    	
    	super.onPause();
    }
	
    @Override
    public void onResume()
    {
    	setAdState(AD_RESUME);
    	
    	super.onResume();
    }

    @Override
    public void onDestroy()
    {
    	// The AdView is destroyed and both references dropped, so the finished activity keeps no
    	// ad views.
    	super.onDestroy();
    	
       	/*** CANCEL/DESTROY ADS UI COMPONENT ***/
		if (m_adView != null)
			m_adView.destroy();
		m_adDisplay = null;
		m_adView = null;
    }
    
    /**
     * Method that should be called to get the theme from user preferences
     * 
     * @param context
     *            the context it is running in
     * @return the theme as a entire style
     */
	public static int getTheme(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Only the value "1" selects the light theme. A missing preference defaults to "0", and
		// any other value gives the dark one.
		return pref.getString(Variables.THEME_PREF, "0").equals("1") ? R.style.holo_galdalix_green_light : R.style.holo_galdalix_green;
	}
	
	public static boolean isThemeLight(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(Variables.THEME_PREF, "0").equals("1");
	}
	
	public void refreshActionBar()
	{
		invalidateOptionsMenu();
	}
	
	/**
	 * Tablet entitlements outrank Pro. Math.max keeps the result at or above
	 * Variables.BASE_PRODUCT_ID, so a build with a higher base never reports a lower tier.
	 */
	public static int getProductVersion(String tag)
	{
		if (IabManager.getInstance().hasEntitlement("galdalix.pb.protablet_pro") ||
			IabManager.getInstance().hasEntitlement("galdalix.pb.protablet_basic"))
		{
			Logger.d(null, "has Enterprise version");
			return Math.max(BaseActivity.VER_ENTERPRISE, Variables.BASE_PRODUCT_ID);
		}
		else if (IabManager.getInstance().hasEntitlement("galdalix.pb.pro"))
		{
			Logger.d(null, "has Pro version");
			return Math.max(BaseActivity.VER_PRO, Variables.BASE_PRODUCT_ID);
		}
		else
		{
			Logger.d(null, "has Basic version");
			return Math.max(BaseActivity.VER_BASIC, Variables.BASE_PRODUCT_ID);
		}
	}
	
	/**
	 * Uses the same ranking as getProductVersion, mapped to b, p or e. A value above
	 * VER_ENTERPRISE matches no case and leaves "b".
	 */
	public static String getLastProductVersion()
	{
		String r = "b";
		switch(IabManager.getInstance().hasEntitlement("galdalix.pb.protablet_pro") ||
				IabManager.getInstance().hasEntitlement("galdalix.pb.protablet_basic") ? 
						Math.max(VER_ENTERPRISE, Variables.BASE_PRODUCT_ID) : 
							IabManager.getInstance().hasEntitlement("galdalix.pb.pro") ? 
									Math.max(VER_PRO, Variables.BASE_PRODUCT_ID) : 
										Math.max(VER_BASIC, Variables.BASE_PRODUCT_ID))
		{
		case VER_BASIC:
			r = "b";
			break;
		case VER_PRO:
			r = "p";
			break;
		case VER_ENTERPRISE:
			r = "e";
			break;
		}
		return r;
	}
	
	public void purchase(String sku)
	{
		IabManager.getInstance().purchase(this, sku);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// IabManager sees every result first; only results it does not handle reach super.
		if (!IabManager.getInstance().handleResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void updateUIForVersion()
	{
		int ver = BaseActivity.getProductVersion(TAG);
		// A full redraw happens only in dual pane when the version has just become enterprise. Any
		// other case refreshes the menu and rebuilds ads without the initial in-house load.
		if(isDualPane() && ver == VER_ENTERPRISE && ver != m_curVersion)
		{
			Logger.d(TAG, "redrawing ui");
			redrawUI();
		}
		else
		{
			invalidateOptionsMenu();
			
			buildAds(false);
		}
	}

	/**
	 * On Android 3.0 or higher the ad view is switched to a software layer. Also initializes the ads display and, when checkIn is set, performs the first load for
	 * the ads display we are using.
	 */
	@SuppressLint(
		{ "SetJavaScriptEnabled", "InlinedApi" })
	public void buildAds(boolean checkIn)
	{
		/*** BUILD ADS UI COMPONENT ***/
		m_adDisplay = (WebView) findViewById(R.id.adsDisplay);

		m_adView = (AdView) findViewById(R.id.adView);

		if (m_adDisplay != null)
		{
			/*
			 * GRAB USER-AGENT
			 */
			Variables.USER_AGENT = m_adDisplay.getSettings().getUserAgentString();

			/*
			 * ALLOW JAVA SCRIPT - WEB VIEW
			 */
			m_adDisplay.getSettings().setJavaScriptEnabled(true);

			/*
			 * DISABLE SCROLL BAR - WEB VIEW
			 */
			m_adDisplay.setVerticalScrollBarEnabled(false);

			/*
			 * CREATE CUSTOM WEB VIEW - WEB VIEW
			 */
			m_adDisplay.setWebViewClient(new InsideWebViewClient(this));

			/*
			 * START LOADING ON INIT
			 */
			if (checkIn)
				m_adDisplay.loadUrl("https://pages.example/~user/ads.html");
		}

		/*
		 * CHECK FOR VERSION
		 */
		if (m_adView != null)
		{
			// setLayerType exists only from SDK 11 on.
			if (Build.VERSION.SDK_INT > 10)
				m_adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		/*
		 * CHECK FOR VERSION
		 */
		int ver = getProductVersion(TAG);
		if (ver == VER_BASIC)
		{
			Random rand = new Random();
			// r runs from 0 to 99, so r > 75 holds for 24 of 100 values. About a quarter of basic
			// users who are online see only the in-house ad; the rest, and anyone offline, get
			// both.
			int r = rand.nextInt(100);
			if (NetworkManager.checkInternetConnection(this) && r > 75)
				createAd(View.VISIBLE, View.GONE);
			else
				createAd(View.VISIBLE, View.VISIBLE);
		}
		else
			createAd(View.GONE, View.GONE);

	}
	
	/**
	 * Sets the visibility of the local ads view and the google ads view and loads the ones that are visible
	 * @param inHouse Local Ads View
	 * @param google Google Ads View
	 */
	public void createAd(int inHouse, int google)
	{
		if (m_adDisplay != null)
		{
			m_adDisplay.setVisibility(inHouse);

			// Only a visible view is loaded, so hidden ads make no requests.
			if(inHouse == View.VISIBLE)
				m_adDisplay.loadUrl(AD_URL);
		}
		
		if (m_adView != null)
		{
			m_adView.setVisibility(google);

			if(google == View.VISIBLE)
			{
				// BUILD ADS REQUEST
				AdRequest adRequest = new AdRequest.Builder().build();
				  
				// MAKE REQUEST TO GOOGLE 
				m_adView.loadAd(adRequest);
			}
		}
	}
	
	/**
	 * Allows control of state of ad views
	 * @param state Can be AD_PAUSE or AD_RESUME
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void setAdState(int state)
	{
		if(m_adDisplay != null)
		{
			// pauseTimers acts on every WebView in the process, not just this one. Other state
			// values are ignored.
			switch(state)
			{
			case AD_RESUME:
				m_adDisplay.resumeTimers();
				m_adDisplay.getSettings().setJavaScriptEnabled(true);
				break;
			case AD_PAUSE:
				m_adDisplay.pauseTimers();
				m_adDisplay.getSettings().setJavaScriptEnabled(false);
				break;
			}
		}
		
		if (m_adView != null)
		{
			switch (state)
			{
			case AD_RESUME:
				m_adView.resume();
				break;
			case AD_PAUSE:
				m_adView.pause();
				break;
			}
		}
	}
	
	public static boolean isDualPane()
	{
		return m_isDualPane;
	}
	
	public static boolean isTablet()
	{
		return m_isTablet;
	}
	
	public static void setRedrawUI(boolean enable)
	{
		m_redrawUI = enable;
	}
	
	public void redrawUI()
	{
		// The flag is cleared first. The activity then restarts with its own intent and no
		// animation.
		m_redrawUI = false;
		
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		startActivity(intent);
	}
}
