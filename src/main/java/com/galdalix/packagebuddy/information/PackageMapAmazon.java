/*
 * Plots the tracking scans of the selected package as pins on an Amazon map. update() resets state
 * on the UI thread, then a background thread copies the carrier's scan data into parallel string
 * arrays (setupData), resolves each scan to coordinates (createMap) and sends ADD_OVERLAYS to the
 * handler, which attaches the collected overlay on the UI thread and centres on it. Coordinates
 * come from the scan's own lat/lon, else from a local geo cache, then the platform Geocoder, then
 * a web geocoding request, and places resolved by the last two are written back to the cache. The
 * static m_drawingMap flag stops a second draw from starting until the posted clear runs after the
 * handler message. A separate part shows either an in-house WebView ad or an AdMob banner.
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

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapActivity;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.Overlay;
import com.amazon.geo.maps.OverlayItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galdalix.base.BaseActivity;
import com.galdalix.packagebuddy.PackageInfoFragment;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.managers.NetworkManager;
import com.galdalix.packagebuddy.parsers.ParsedTrackingData;
import com.galdalix.packagebuddy.structures.InsideWebViewClient;
import com.galdalix.packagebuddy.utilities.MarkerAmazon;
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

public class PackageMapAmazon extends MapActivity {
	private final String TAG = getClass().getName();

	private MapView m_mapView = null;
	private TextView tvTitle = null;
	private MapController m_mc;
	/**
	 * Only m_markers receives overlay items. Both createMap and addPointToMap add to it, and the
	 * handler attaches it to the map.
	 */
	private MarkerAmazon m_markers, m_startMarker, m_finishMarker;
	/**
	 * Set once any item is added during a draw. The handler reads it to decide whether there is
	 * anything to attach and centre on.
	 */
	private boolean m_markerAdded = false;
	/**
	 * Time of the last ACTION_DOWN that did not trigger a zoom, used to detect double taps.
	 */
	private long m_lastTouchTime = -1;
	
	private Geocoder m_gc = null;

	/**
	 * Last point that addPointToMap placed, so a scan at the same spot as the one before it is not
	 * pinned twice. cleanData resets it to null.
	 */
	private GeoPoint m_prevLatlng = null;
	private GeoPoint m_latlng = null;

	/**
	 * Route positions select the pin drawable in addPointToMap: start, plain or finish.
	 */
	private static final int ROUTE_START = 0;
	private static final int ROUTE_MIDDLE = 1;
	private static final int ROUTE_FINISH = 2;
	
	/**
	 * Parallel arrays: index i of each holds the i-th scan of the tracking data. setupData fills
	 * them and createMap reads them.
	 */
	public String[] m_info = null;
	public String[] m_title = null;
	public String[] m_location = null;
	public String[] m_lat = null;
	public String[] m_lon = null;

	/**
	 * Static, so it is shared by all instances of this activity. It is set on the UI thread in
	 * update and cleared on the UI thread by a runnable posted from the draw thread.
	 */
	private static volatile boolean m_drawingMap = false;
	private static final int ADD_OVERLAYS = 0;

	/**
	 * Created with the no-argument constructor while the activity is being constructed, so it runs
	 * its messages on the main thread. That is where overlays must be attached.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				List<Overlay> mapOverlays = m_mapView.getOverlays();
				if (m_markerAdded) {
					m_markers.finishOverlay();
					mapOverlays.add(m_markers);
					m_mc.setZoom(5);
					// Items are added from the highest scan index down to index 0, so the last
					// item is the most recent scan that got a point.
					m_mc.animateTo(m_markers.getItem(m_markers.size() - 1).getPoint());
					Logger.d(TAG, "Added markers to map");
				} else {
					Logger.d(TAG, "No markers to add");
				}
				m_mapView.postInvalidate();
			} catch (Exception e) {
				Logger.e(TAG, "Unable to add markers.", e);
			}
		}
	};

	protected WebView m_adDisplay;
	protected AdView m_adView;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.package_map_amazon);

		m_mapView = (MapView) findViewById(R.id.mapview);
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		m_mc = m_mapView.getController();
		m_gc = new Geocoder(this);
		
		m_mapView.setBuiltInZoomControls(true);
				
		update();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * An overload taking an offset, not the framework override. Two downs less than 250 ms apart
	 * zoom in at the tap point shifted left by _offset. Example: downs at 1000 and 1200 ms differ
	 * by 200 and zoom. A third down at 1400 is still compared with 1000, because a zoom does not
	 * update m_lastTouchTime, so it gives 400 and is only recorded. It always reports the event as
	 * consumed.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev, int _offset) {
		if (m_mc != null) {
			long curtime = System.currentTimeMillis();
			
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				if (curtime - m_lastTouchTime < 250) {
					
					m_mc.zoomInFixing((int) ev.getX() - _offset,
							(int) ev.getY());

					Logger.d(TAG, "Zooming into X=" + ev.getX() + ", Y=" + ev.getY()
							+ " with offset=" + _offset);
				} else {
					m_lastTouchTime = curtime;
				}
			}
		}
		return true;
	}

	public void update() {
		try {
			if (BaseListFragment.SELECTED_PKG == null) {
				Logger.d(TAG, "No selected package");
			} else {
				// The AND keeps the RGB bits and caps alpha at 0xCC. For example, 0xFF336699
				// becomes 0xCC336699.
				tvTitle.setBackgroundColor((CarrierManager.MAP_COLORS.get(BaseListFragment.SELECTED_PKG
						.getCarrier())) & 0xCCFFFFFF); // constant alpha

				Thread thread = new Thread() {
					public void run() {
						try {
							Logger.d(TAG, "Drawing map");
							setupData(PackageInfoFragment.m_packageResponse
									.getCarrier1Data());
							createMap();
							handler.sendEmptyMessage(ADD_OVERLAYS);
						} catch (Exception e) {
							Logger.e(TAG, "Error loading package map.", e);
						} finally {
							// Cleared on the UI thread once the handler has taken this draw's data
							handler.post(new Runnable() { public void run() { m_drawingMap = false; } });
						}
					}
				};

				// cleanData runs here on the UI thread before start(), so the draw thread begins
				// with empty marker sets and null arrays. While a draw is running, a call only
				// asks for a redraw.
				if (!m_drawingMap) {
					cleanData();
					m_drawingMap = true;
					thread.start();
				} else if (m_mapView != null) {
					m_mapView.postInvalidate();
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "Error loading package map.", e);
		}
	}

	/**
	 * Builds the three marker sets on first use only, then empties them, removes every overlay
	 * from the map and drops the scan arrays.
	 */
	public void cleanData() {
		m_markerAdded = false;

		if (m_markers == null) {
			m_markers = new MarkerAmazon(
					(getResources().getDrawable(R.drawable.pin)), this);
		}

		if (m_startMarker == null) {
			m_startMarker = new MarkerAmazon(
					(getResources().getDrawable(R.drawable.pin_start)), this);
		}

		if (m_finishMarker == null) {
			m_finishMarker = new MarkerAmazon(
					(getResources().getDrawable(R.drawable.pin_finish)), this);
		}

		m_markers.clear();
		m_startMarker.clear();
		m_finishMarker.clear();

		m_prevLatlng = null;

		if (m_mapView != null) {
			m_mapView.getOverlays().clear();
		}

		// A non-null m_location means setupData built all five arrays with the same length, so
		// indexing them together is in range.
		if (m_location != null) {
			for (int i = 0; i < m_location.length; ++i) {
				m_info[i] = null;
				m_title[i] = null;
				m_location[i] = null;
				m_lat[i] = null;
				m_lon[i] = null;
			}
		}

		m_info = null;
		m_title = null;
		m_location = null;
		m_lat = null;
		m_lon = null;
	}

	/**
	 * With null input the arrays stay null, as cleanData left them, so createMap finds nothing to
	 * draw. Titles are taken from the location text.
	 */
	public void setupData(ParsedTrackingData parsedDataSet) {
		if (parsedDataSet != null) {
			int size = parsedDataSet.getSize();

			m_title = new String[size];
			m_info = new String[size];
			m_location = new String[size];
			m_lat = new String[size];
			m_lon = new String[size];

			for (int i = 0; i < size; i++) {
				m_location[i] = parsedDataSet.getLocation(i);
				m_title[i] = parsedDataSet.getLocation(i);
				m_info[i] = parsedDataSet.getInfo(i);
				m_lat[i] = parsedDataSet.getLat(i);
				m_lon[i] = parsedDataSet.getLon(i);
			}
		}
	}

	/**
	 * Works on copies, so the prefix stripping below does not change the m_ arrays.
	 */
	public void createMap() {
		String[] o_location = null;
		String[] o_title = null;
		String[] o_info = null;
		String[] o_lat = null;
		String[] o_lon = null;
		int i;

		if (m_location != null && m_location.length > 0) {
			o_location = new String[m_location.length];
			o_title = new String[m_title.length];
			o_info = new String[m_info.length];
			o_lat = new String[m_lat.length];
			o_lon = new String[m_lon.length];

			for (i = 0; i < m_location.length; i++) {
				o_location[i] = m_location[i];
				o_title[i] = m_title[i];
				o_info[i] = m_info[i];
				o_lat[i] = m_lat[i];
				o_lon[i] = m_lon[i];
			}

		}

		if (o_location != null) {
			int nullLocationCnt = 0;
			Cursor cGeo = null;
			int routePosition;
			int size = o_location.length;

			// Walks from the highest index down to 0, adding markers in that order.
			for (i = size - 1; i >= 0; i--) {
				
				// The first entry with a usable location gets the start pin. Each "US" or empty
				// location skipped so far moves start down one index. Example: size 5 with index 4
				// equal to "US" gives START at 4, then the count becomes 1, so index 3 (3 == 4 -
				// 1) is START as well.
				if (i == (size - 1) - nullLocationCnt) {
					routePosition = ROUTE_START;
				} else if (i == 0
						&& BaseListFragment.SELECTED_PKG.getStatusCode() == PackageData.DELIVERED_ID) {
					routePosition = ROUTE_FINISH;
				} else {
					routePosition = ROUTE_MIDDLE;
				}

				if (o_title[i] == null) {
					o_title[i] = "";
				}

				if (o_info[i] == null) {
					o_info[i] = "";
				}

				// GeoPoint takes microdegrees, for example 40.7128 gives 40712800. These items
				// skip addPointToMap, so they get the overlay's default pin, no duplicate check
				// and no cache write.
				if (o_lat[i] != null && o_lon[i] != null && !o_lat[i].equals("")
						&& !o_lon[i].equals("")) {
					try {
						GeoPoint p = new GeoPoint(
								(int)(Double.parseDouble(o_lat[i]) * 1E6),
								(int) (Double.parseDouble(o_lon[i]) * 1E6));
						OverlayItem opi = new OverlayItem(p, o_title[i],
								o_info[i]);
						if (opi != null && p != null && m_mc != null) {
							m_markerAdded = true;
							m_markers.addOverlay(opi);
						}
					} catch (Exception e) {
						Logger.e(TAG, "unable to create point from lat/lon", e);
					}
				} else if (o_location[i] != null) {
					// "US" and empty strings are treated as having no location and only advance
					// nullLocationCnt.
					if (!o_location[i].equals("US") && !o_location[i].equals("")) {
						// Prefixes are stripped before lookup, so the cache is read and written
						// under the cleaned name.
						o_location[i] = o_location[i].replace("FEDEX SMARTPOST ", "");
						o_location[i] = o_location[i].replace("SCF ", "");
						o_location[i] = o_location[i].replace("USPS - ", "");
						o_location[i] = o_location[i].replace("STREAMLITE - ", "");
						o_location[i] = o_location[i].replace("Streamlite - ", "");
						
						boolean drawnPoint = false;
						
						// Closes the cursor from the previous iteration before it is replaced.
						if (cGeo != null) cGeo.close();
						cGeo = Variables.GEO_DB.getLatLon(o_location[i]);
						if (cGeo != null && cGeo.getCount() > 0) {
							try {
								cGeo.moveToFirst();
								
								double lat = cGeo.getDouble(cGeo.getColumnIndex("latitude"));
								double lon = cGeo.getDouble(cGeo.getColumnIndex("longitude"));
								
								cGeo.close();
								
								drawnPoint = true;
								// Passes false for storeInDB because this place is already cached.
								addPointToMap(lat, lon, o_title[i], o_info[i], o_location[i], routePosition, false, "cached geo");
							} catch (Exception e) {
								e.printStackTrace();
								drawnPoint = false;
							}
						}
						
						if (!drawnPoint) {
							try {
								// method 1
								List<Address> addresses = m_gc.getFromLocationName(o_location[i],
										5);

								// An empty Geocoder result falls back to the web request. A null
								// loc from getLatLng throws inside the try and is only logged.
								if (addresses.size() > 0) {
									Address address = addresses.get(0);
									addPointToMap(address.getLatitude(),
											address.getLongitude(), o_title[i],
											o_info[i], o_location[i], routePosition, true, "method 1");
								} else {
									Logger.e(TAG, "unable to create point with method 1");

									try {
										// method 2
										JSONObject json = getLocationInfo(URLEncoder
												.encode(o_location[i], "UTF-8"));
										double[] loc = getLatLng(json);

										addPointToMap(loc[0], loc[1], o_title[i],
												o_info[i], o_location[i], routePosition, true, "method 2");
									} catch (Exception e) {
										Logger.e(TAG,
												"unable to create point with method 2",
												e);
									}
								}
							} catch (Exception e) {
								// Geocoder exceptions take the same web fallback as an empty
								// result.
								Logger.e(TAG,
										"unable to create point with method 1");

								try {
									// method 2
									JSONObject json = getLocationInfo(URLEncoder
											.encode(o_location[i], "UTF-8"));
									double[] loc = getLatLng(json);

									addPointToMap(loc[0], loc[1], o_title[i],
											o_info[i], o_location[i], routePosition, true, "method 2");
								} catch (Exception ex) {
									Logger.e(TAG,
											"unable to create point with method 2",
											ex);
								}
							}
						}
					} else {
						nullLocationCnt++;
					}
				}
			}
			
			if (cGeo != null) cGeo.close();
		}

		// Releases the copied strings once all points are placed.
		for (i = 0; o_location != null && i < o_location.length; i++) {
			o_lon[i] = null;
			o_lat[i] = null;
			o_info[i] = null;
			o_title[i] = null;
			o_location[i] = null;
		}
	}

	/**
	 * Converts to microdegrees and adds a pin unless it equals the previously placed point. Only
	 * consecutive repeats are skipped. The cache write at the end happens even for a skipped
	 * point.
	 */
	private void addPointToMap(double dLat, double dLon, String title,
			String info, String location, int routePosition, boolean storeInDB, String method) {
		m_latlng = new GeoPoint((int) (dLat * 1E6), (int) (dLon * 1E6));

		// skip a point identical to the previous one
		if (m_prevLatlng == null
				|| (m_prevLatlng.getLatitudeE6() != m_latlng.getLatitudeE6() || m_prevLatlng
						.getLongitudeE6() != m_latlng.getLongitudeE6())) {
			OverlayItem oi = new OverlayItem(m_latlng, title, info);

			if (m_mc != null) {
				Drawable drawable;
				
				if (routePosition == ROUTE_START) {
					drawable = getResources().getDrawable(R.drawable.pin_start);
				} else if (routePosition == ROUTE_FINISH) {
					drawable = getResources().getDrawable(R.drawable.pin_finish);
				} else {
					drawable = getResources().getDrawable(R.drawable.pin);
				}
				oi.setMarker(drawable);
				// Centres the pin horizontally with its bottom edge on the point. A 40×60 drawable
				// gets bounds (-20, -60, 20, 0).
				drawable.setBounds((0-drawable.getIntrinsicWidth()/2),(0-drawable.getIntrinsicHeight()),(drawable.getIntrinsicWidth() /2),0);
				
				m_markers.addOverlay(oi);
				
				m_markerAdded = true;
			} else {
				Logger.e(TAG, "Unable to add point. Map controller is null");
			}

			m_prevLatlng = m_latlng;
			
			Logger.d(TAG, "Adding point for " + location + " " + dLat + ", " + dLon + " to map. Used " + method + ".");
		}
		
		// save location
		if (storeInDB) Variables.GEO_DB.insertLatLon(location, dLat, dLon);
	}

	/**
	 * Expects an already URL-encoded address and blocks on the network, so it must run off the UI
	 * thread. Network or parse failures return an empty JSONObject. getLatLng turns that into
	 * null, because get("results") throws.
	 */
	public static JSONObject getLocationInfo(String address) {
		HttpGet httpGet = new HttpGet(
				"http://maps.google.com/maps/api/geocode/json?address="
						+ address + "&ka&sensor=false");
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();

		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			int b;

			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}
		} catch (ClientProtocolException ignored) {
		} catch (IOException ignored) {
		}

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject = new JSONObject(stringBuilder.toString());
		} catch (JSONException ignored) {
		}

		return jsonObject;
	}

	/**
	 * Returns {lat, lon} from the first geocoding result, or null when results are missing or
	 * empty or the JSON is malformed.
	 */
	public static double[] getLatLng(JSONObject jsonObject) {
		Double lon = 0.0;
		Double lat = 0.0;
		double[] loc = null;

		try {
			JSONArray array = (JSONArray) jsonObject.get("results");

			if (array != null && array.length() > 0) {

				lon = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
						.getJSONObject("geometry").getJSONObject("location")
						.getDouble("lng");

				lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
						.getJSONObject("geometry").getJSONObject("location")
						.getDouble("lat");

				loc = new double[2];
				loc[0] = lat;
				loc[1] = lon;
			}
		} catch (JSONException ignored) {
		}

		return loc;
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	public void buildAds(boolean first) {
		m_adDisplay = (WebView) findViewById(R.id.adsDisplay);
		m_adView = (AdView) findViewById(R.id.adView);
		
		if (m_adDisplay != null) {
			// Stores the WebView's user agent string in the global Variables.USER_AGENT.
			Variables.USER_AGENT = m_adDisplay.getSettings().getUserAgentString();

			m_adDisplay.getSettings().setJavaScriptEnabled(true);
			m_adDisplay.setVerticalScrollBarEnabled(false);
			m_adDisplay.setWebViewClient(new InsideWebViewClient(this));
			// The initial page loads only on the first build.
			if (first) m_adDisplay.loadUrl("http://pages.example/ads.html");
		}
		
		if (m_adView != null) {
			// Switches the banner to a software layer on API levels above 10.
			if (Build.VERSION.SDK_INT > 10) {
				m_adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		
		if (BaseActivity.getProductVersion(TAG) == 0) {
			Random rand = new Random();
			// nextInt(100) gives 0 to 99. Values 76 to 99 (24 of 100) show the in-house ad, and
			// the rest show AdMob. Offline always shows AdMob, and a non-zero product version
			// hides both.
			int AD_SELECT = rand.nextInt(100);
			
			if (NetworkManager.checkInternetConnection(this)) {
				if (AD_SELECT > 75)
					createAd(View.VISIBLE, View.GONE);
				else
					createAd(View.GONE, View.VISIBLE);
			} else {
				createAd(View.GONE, View.VISIBLE);
			}
		} else {
			createAd(View.GONE, View.GONE);
		}
	}
	
	/**
	 * Sets the two views' visibilities and loads content only into the one made visible.
	 */
	public void createAd(int inhouse, int admob) {
		if (m_adDisplay != null) {
			m_adDisplay.setVisibility(inhouse);
			
			if (inhouse == View.VISIBLE) {
				m_adDisplay.loadUrl("http://ads.example?app=dev");
			}
		}
		
		if (m_adView != null) {
			m_adView.setVisibility(admob);
			
			if (admob == View.VISIBLE) {
				// Request for Ads
				AdRequest adRequest = new AdRequest.Builder()
						.build();
	
				// Load ads into Banner Ads
				m_adView.loadAd(adRequest);
			}
		}
	}
}
