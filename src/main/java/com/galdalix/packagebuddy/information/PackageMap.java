/*
 * Shows a selected package's tracking history as pins on a map, with an ad area below. On create,
 * update() clears the previous draw on the UI thread and then starts a background thread:
 * setupData copies the carrier's tracking entries into parallel arrays, and createMap turns each
 * entry into a point. The points come from stored lat/lon, a local geo cache, the platform
 * Geocoder or a web geocoding request, and each one is added to one shared Marker overlay. When
 * the thread finishes, it sends a message to the handler, which attaches that overlay and centres
 * the map on the UI thread.
 */
package com.galdalix.packagebuddy.information;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.galdalix.base.BaseActivity;
import com.galdalix.packagebuddy.PackageInfoFragment;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.managers.NetworkManager;
import com.galdalix.packagebuddy.parsers.ParsedTrackingData;
import com.galdalix.packagebuddy.structures.InsideWebViewClient;
import com.galdalix.packagebuddy.utilities.Marker;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.utilities.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageMap extends MapActivity {
	
	/**
	 * Used as the log tag for every Logger call in this activity.
	 */
	private final String TAG = getClass().getName();

	private MapView m_mapView = null;
	private TextView tvTitle = null;
	private MapController m_mc = null;
	/**
	 * Set when at least one overlay item was added during the current draw; the handler adds the
	 * overlay and moves the camera only when it is true.
	 */
	private boolean m_markerAdded = false;
	/**
	 * Time of the last touch-down that did not trigger a zoom; -1 means no touch yet.
	 */
	private long m_lastTouchTime = -1;
	private Geocoder m_gc = null;
	
	private Marker m_markers;
	private Marker m_startMarker;
	private Marker m_finishMarker;
	
	/**
	 * Last point placed by addPointToMap; a new point with identical microdegree coordinates is
	 * not added again.
	 */
	private GeoPoint m_prevLatlng = null;
	private GeoPoint m_latlng = null;
	/**
	 * Static and volatile, so the flag is shared by every instance and seen by both the drawing
	 * thread and the UI thread; it prevents two draws from running at once.
	 */
	private static volatile boolean m_drawingMap = false;
	protected WebView m_adDisplay;
	protected AdView m_adView;
	
	/**
	 * Parallel arrays with one slot per tracking entry, filled by setupData and cleared by
	 * cleanData; index i in each array refers to the same entry.
	 */
	public String[] m_info = null;
	public String[] m_title = null;
	public String[] m_location = null;
	public String[] m_lat = null;
	public String[] m_lon = null;
	
	/**
	 * Chooses the pin icon in addPointToMap: the start, finish or plain pin.
	 */
	private static final int ROUTE_START = 0;
	private static final int ROUTE_MIDDLE = 1;
	private static final int ROUTE_FINISH = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(BaseActivity.getTheme(this));
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.package_map);
		
		m_mapView = (MapView) findViewById(R.id.mapview);
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		m_mc = m_mapView.getController();
		m_gc = new Geocoder(this);
		
		m_mapView.setBuiltInZoomControls(true);
		// Builds the map after the views and controller are set, since update() and createMap use
		// tvTitle, m_mapView and m_mc.
		update();
		buildAds(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	        case android.R.id.home:
	        	// The home button closes the map, and the item is still passed on to super.
	        	finish();
	            break;
	    }


			return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this method; no driving route is drawn here, only pins.
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(m_mc != null) {
			long currentTime = System.currentTimeMillis();

			// A second touch within 250 ms zooms in on the touched spot
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if(currentTime - m_lastTouchTime < 250) {
					m_mc.zoomInFixing((int)event.getX(), (int)event.getY());
					Logger.d(TAG, "Zooming into X=" + event.getX() + ", Y=" + event.getY());
				} else {
					// Only a touch that does not zoom resets the timer, so a third tap within 250
					// ms of the first one also zooms.
					m_lastTouchTime = currentTime;
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}
	
	public void update() {
		try {
			if(BaseListFragment.SELECTED_PKG == null) {
				Logger.d(TAG, "No selected package");
			} else {
				// The mask keeps the carrier's RGB and limits alpha to at most 0xcc, so the title
				// bar is slightly see-through; for example 0xff3366cc becomes 0xcc3366cc.
				tvTitle.setBackgroundColor((CarrierManager.MAP_COLORS.get(BaseListFragment.SELECTED_PKG.getCarrier()) & 0xccffffff));
				Thread thread = new Thread() {
					public void run() {
						try {
							Logger.d(TAG, "Drawing map");
							setupData(PackageInfoFragment.m_packageResponse.getCarrier1Data());
							createMap();
							handler.sendEmptyMessage(ADD_OVERLAYS);
						} catch (Exception ex) {
							Logger.e(TAG, "Error loading package map.", ex);
						} finally {
							// Cleared on the UI thread once the handler has taken this draw's data
							handler.post(new Runnable() { public void run() { m_drawingMap = false; } });
						}
					} // end run
				}; // end thread
				// A draw already in progress is not restarted; the map is only redrawn. cleanData
				// runs here on the UI thread before the thread starts, so the arrays are reset
				// before setupData fills them again.
				if(!m_drawingMap) {
					cleanData();
					m_drawingMap = true;
					thread.start();
				} else if(m_mapView != null) {
					m_mapView.postInvalidate();
				}
			} // end else BaseListFragment.SELECTED_PKG == null
		} catch (Exception ex) {
			Logger.e(TAG, "Error loading package map.", ex);
		}
	}

	private static final int ADD_OVERLAYS = 0;
	/**
	 * Runs on the UI thread, because the overlay list and the controller belong to the map view.
	 * Messages are handled in the order they are sent, so this runs before the posted reset of
	 * m_drawingMap.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				List<Overlay> mapOverlays = m_mapView.getOverlays();
				if(m_markerAdded) {
					m_markers.finishOverlay();
					mapOverlays.add(m_markers);
					m_mc.setZoom(5);
					// Moves to the last item added, which comes from the lowest index that
					// produced a point, because createMap walks the entries backwards.
					m_mc.animateTo(m_markers.getItem(m_markers.size() - 1).getPoint());
					Logger.d(TAG, "Added markers to map");
				} else {
					Logger.d(TAG, "No markers to add");
				}
				m_mapView.postInvalidate();
			} catch (Exception ex) {
				Logger.e(TAG, "Unable to add markers.", ex);
			}
		}
	};

	/**
	 * Resets the state shared with the drawing thread: it creates the marker overlays on the first
	 * call, empties them, removes every map overlay and clears the parallel arrays.
	 */
	public void cleanData() {
		m_markerAdded = false;
		
		if(m_markers == null) {
			m_markers = new Marker(this.getResources().getDrawable(R.drawable.pin), this);
		}
		if(m_startMarker == null) {
			m_startMarker = new Marker(this.getResources().getDrawable(R.drawable.pin_start), this);
		}
		if(m_finishMarker == null) {
			m_finishMarker = new Marker(this.getResources().getDrawable(R.drawable.pin_finish), this);
		}
		m_markers.clear();
		m_startMarker.clear();
		m_finishMarker.clear();
		
		m_prevLatlng = null;

		if(m_mapView != null) {
			m_mapView.getOverlays().clear();
		}
		if (m_location != null) {
			for (int i = 0; i < m_location.length; i++) {
				m_lon[i] = null;
				m_lat[i] = null;
				m_location[i] = null;
				m_title[i] = null;
				m_info[i] = null;
			}
		}

		m_lon = null;
		m_lat = null;
		m_location = null;
		m_title = null;
		m_info = null;
	}

	/**
	 * A null data set leaves the arrays null, and createMap then adds nothing.
	 */
	public void setupData(ParsedTrackingData parsedDataSet) {
		if (parsedDataSet != null) {
			int count = parsedDataSet.getSize();
			m_title = new String[count];
			m_info = new String[count];
			m_location = new String[count];
			m_lat = new String[count];
			m_lon = new String[count];
			for (int i = 0; i < count; i++) {
				m_location[i] = parsedDataSet.getLocation(i);
				// The title is also taken from the location text, not from a separate field.
				m_title[i] = parsedDataSet.getLocation(i);
				m_info[i] = parsedDataSet.getInfo(i);
				m_lat[i] = parsedDataSet.getLat(i);
				m_lon[i] = parsedDataSet.getLon(i);
			}
		}
	}

	/**
	 * Works on local copies of the arrays, so a later cleanData on the UI thread does not change
	 * entries while they are being geocoded.
	 */
	public void createMap() {
		int startIndex = 0;
		int position;
		String[] location = null;
		String[] title = null;
		String[] info = null;
		String[] lat = null;
		String[] lon = null;
		
		if(m_location != null && m_location.length > 0) {
			location = new String[m_location.length];
			title = new String[m_title.length];
			info = new String[m_info.length];
			lat = new String[m_lat.length];
			lon = new String[m_lon.length];
			for(int i=0; i<m_location.length; i++) {
				location[i] = m_location[i];
				title[i] = m_title[i];
				info[i] = m_info[i];
				lat[i] = m_lat[i];
				lon[i] = m_lon[i];
			}
		}
		
		if(location != null) {
			Cursor cGeo = null;
			int numItems = location.length;
			// Entries are walked from the last index to the first, so the highest index is treated
			// as the route start.
			for(int i=numItems-1; i>=0; i--) {
				boolean useCache = false;
				// startIndex is raised by each entry whose location is "US" or empty, which moves
				// the start pin to the next entry. For example, with 4 entries where entry 3 is
				// "US", startIndex becomes 1, so entry 2 gets ROUTE_START.
				if(i == (numItems-1)-startIndex) {
					position = ROUTE_START;
				} else if(i == 0 && BaseListFragment.SELECTED_PKG.getStatusCode() == PackageData.DELIVERED_ID) {
					position = ROUTE_FINISH;
				} else {
					position = ROUTE_MIDDLE;
				}
				if(title[i] == null) {
					title[i] = "";
				}
				if(info[i] == null) {
					info[i] = "";
				}
				// Entries that have coordinates go directly onto the overlay. They skip
				// addPointToMap, so they get no start or finish icon and no duplicate check.
				if(lat[i] != null && lon[i] != null && !lat[i].equals("") && !lon[i].equals("")) {
					try {
						// GeoPoint takes whole microdegrees; for example 37.4220 becomes 37422000.
						GeoPoint point = new GeoPoint((int)(Double.parseDouble(lat[i]) * 1E6), (int)(Double.parseDouble(lon[i]) * 1E6));
						OverlayItem overlayitem = new OverlayItem(point, title[i], info[i]);
						if(overlayitem != null && point != null && m_mc != null) {
							m_markerAdded = true;
							m_markers.addOverlay(overlayitem);
						}
					} catch (Exception ex) {
						Logger.e(TAG, "unable to create point from lat/lon", ex);
					}
				} else if(location[i] != null) {
					// The known carrier prefixes are removed so that the same place gives the same
					// cache key and geocoding query.
					if(!location[i].equals("US") && !location[i].equals("")) {
						location[i] = location[i].replace("FEDEX SMARTPOST ", "");
						location[i] = location[i].replace("SCF ", "");
						location[i] = location[i].replace("USPS - ", "");
						location[i] = location[i].replace("STREAMLITE - ", "");
						location[i] = location[i].replace("Streamlite - ", "");
						
						// The cursor from the previous entry is closed before it is replaced.
						if (cGeo != null){
							cGeo.close();
						}
						// The local geo cache is tried first. A hit is added with addToDb false,
						// so it is not written back.
						cGeo = Variables.GEO_DB.getLatLon(location[i]);
						if(cGeo != null && cGeo.getCount() > 0) {
							try {
								cGeo.moveToFirst();
								double latitude = cGeo.getDouble(cGeo.getColumnIndex("latitude"));
								double longitude = cGeo.getDouble(cGeo.getColumnIndex("longitude"));
								
								cGeo.close();
								
								addPointToMap(latitude, longitude, title[i], info[i], location[i], position, false, "cached geo");
								useCache = true;
							} catch (Exception ex) {
								ex.printStackTrace();
								useCache = false;
							}
						}
						if(!useCache) {
							try{
								// Asks the platform Geocoder for up to 5 matches and uses the
								// first. If it finds none or throws, the query is sent to the web
								// service instead.
								List<Address> foundAddresses = m_gc.getFromLocationName(location[i], 5);
								if(foundAddresses.size() > 0){
									// Use the best results
									Address x = foundAddresses.get(0);
									addPointToMap(x.getLatitude(), x.getLongitude(), title[i], info[i], location[i], position, true, "method 1");
								} else{
									Logger.e(TAG, "unable to create point with method 1");
									// Use Google Geocoding API
									try {
										// If getLatLng returns null, latlng[0] throws, and the
										// catch below logs that attempt as failed.
										double[] latlng = getLatLng(getLocationInfo(URLEncoder.encode(location[i], "UTF-8")));
										addPointToMap(latlng[0], latlng[1], title[i], info[i], location[i], position, true, "method 2");
									} catch (Exception ex2) {
										Logger.e(TAG, "unable to create point with method 2", ex2);
									}
								}   
							} catch(Exception e){
								Logger.e(TAG, "unable to create point with method 1");
								try {
									double[] latlng = getLatLng(getLocationInfo(URLEncoder.encode(location[i], "UTF-8")));
									addPointToMap(latlng[0], latlng[1], title[i], info[i], location[i], position, true, "method 2");
								} catch (Exception ex2) {
									Logger.e(TAG, "unable to create point with method 2", ex2);
								}
							}
						}
					} else {
						startIndex++;
					}
				}
			} // end for location.length-1
			if (cGeo != null){
				cGeo.close();
			}
		}
		// The local copies are cleared once every entry has been handled.
		for (int i = 0; location != null && i < location.length; i++) {
			lon[i] = null;
			lat[i] = null;
			info[i] = null;
			title[i] = null;
			location[i] = null;
		}
	}
	
	/**
	 * Adds a pin unless its point equals the previous one, so repeated scans at the same place
	 * show one pin. Caching runs even when the pin is skipped.
	 */
	private void addPointToMap(double lat, double lon, String title, String info, String location, int placeInRoute, boolean addToDb, String method) {
		m_latlng = new GeoPoint((int)(lat*1E6), (int)(lon*1E6));
		if(m_prevLatlng == null || (m_prevLatlng.getLatitudeE6() != m_latlng.getLatitudeE6() ||
				m_prevLatlng.getLongitudeE6() != m_latlng.getLongitudeE6())) {
			OverlayItem overlayitem = new OverlayItem(m_latlng, title, info);
			if(m_mc != null) {
				Drawable icon;
				if(placeInRoute == ROUTE_START) {
					icon = this.getResources().getDrawable(R.drawable.pin_start);
				} else if(placeInRoute == ROUTE_FINISH) {
					icon = this.getResources().getDrawable(R.drawable.pin_finish);
				} else {
					icon = this.getResources().getDrawable(R.drawable.pin);
				}
				overlayitem.setMarker(icon);
				// The bounds put the bottom centre of the icon on the point: x spans ±half the
				// width, and y runs from minus the height up to 0.
				icon.setBounds((0 - icon.getIntrinsicWidth()/2), 0 - icon.getIntrinsicHeight(), (icon.getIntrinsicWidth()/2), 0);
				m_markers.addOverlay(overlayitem);
				m_markerAdded = true;
			} else {
				Logger.e(TAG, "Unable to add point. Map controller is null");
			}
			m_prevLatlng = m_latlng;
			Logger.d(TAG, "Adding point for " + location + " " + lat + ", " + lon + " to map. Used " + method + ".");
		}
		if(addToDb) {
			Variables.GEO_DB.insertLatLon(location, lat, lon);
		}
	}
	
	/**
	 * Returns an empty JSONObject when the request or the parsing fails; getLatLng then finds no
	 * "results" and returns null.
	 */
	public static JSONObject getLocationInfo(String address) {
		HttpGet httpGet = new HttpGet("http://maps.google.com/maps/api/geocode/json?address=" + address + "&ka&sensor=false");
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();

		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			int b;
			while((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}
		} catch (ClientProtocolException e) {} catch (IOException e) {}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(stringBuilder.toString());
		} catch (JSONException e) {}

		return jsonObject;
	}

	/**
	 * Returns {lat, lng} taken from the geometry of the first result, or null when there are no
	 * results or the JSON has a different shape.
	 */
	public static double[] getLatLng(JSONObject jsonObject) {

		Double lon = 0.0;
	    Double lat = 0.0;
	    double[] latlng = null;

	    try {
	    	JSONArray results = (JSONArray) jsonObject.get("results");
	    	if(results != null && results.length() > 0) {
	    		lon = ((JSONArray)jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
	    		lat = ((JSONArray)jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
	    		latlng = new double[] { (double) lat, (double) lon };
	    	}
	    }catch(JSONException e) {}

	    return latlng;
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	public void buildAds(boolean checkIn) {
		m_adDisplay = (WebView) findViewById(R.id.adsDisplay);
		m_adView = (AdView) findViewById(R.id.adView);
		if(m_adDisplay != null) {
			// The WebView's user-agent string is saved in a shared variable so other code can read
			// it.
			Variables.USER_AGENT = m_adDisplay.getSettings().getUserAgentString();
			m_adDisplay.getSettings().setJavaScriptEnabled(true);
			m_adDisplay.setVerticalScrollBarEnabled(false);
			m_adDisplay.setWebViewClient(new InsideWebViewClient(this));
			if(checkIn) {
				m_adDisplay.loadUrl("http://home.example/~owner/ads.html");
			}
		}
		if(m_adView != null) {
			if(Build.VERSION.SDK_INT > 10) {
				// Layer types exist only from API 11, so the AdView is set to software rendering
				// only on those versions.
				m_adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		if(BaseActivity.getProductVersion(TAG) == 0) {
			Logger.d("Setting up ads");
			Random rand = new Random();
			// With a product version of 0 and a connection, 24 of the 100 possible values (76–99)
			// show the in-house page; every other case shows the ad view. Other product versions
			// hide both.
			int i = rand.nextInt(100);
			if(NetworkManager.checkInternetConnection(this) && i > 75) {
				createAd(View.VISIBLE, View.GONE);
			} else {
				createAd(View.GONE, View.VISIBLE);
			}
		} else {
			createAd(View.GONE, View.GONE);
		}
	}

	/**
	 * The arguments set the visibility of the in-house WebView and of the AdView, and only a view
	 * made visible loads content.
	 */
	public void createAd(int inHouseVisibility, int adVisibility) {
		if (m_adDisplay != null) {
			m_adDisplay.setVisibility(inHouseVisibility);
			if (inHouseVisibility == View.VISIBLE) {
				m_adDisplay.loadUrl("http://ads.vendor.example?app=dev");
			}
		}
		if (m_adView != null) {
			m_adView.setVisibility(adVisibility);
			if (adVisibility == View.VISIBLE) {
				AdRequest adRequest = new AdRequest.Builder().build();
				m_adView.loadAd(adRequest);
			}
		}
	}
}
