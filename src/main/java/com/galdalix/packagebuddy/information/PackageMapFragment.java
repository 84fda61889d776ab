/*
 * Draws the selected package's tracking history as pins on a map view that the Main activity owns.
 * update() runs on the UI thread: it clears the old markers with cleanData(), then starts a worker
 * thread that copies the carrier's events into five parallel arrays (setupData) and turns each
 * event into a point (createMap). A point comes from the event's own coordinates, a cached geo
 * lookup, the platform Geocoder, or a Google geocoding web request, in that order. The handler
 * then attaches the single marker overlay on the fragment's thread and centres the map. The static
 * m_drawingMap flag keeps a second worker from starting while one is still drawing.
 */
package com.galdalix.packagebuddy.information;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.galdalix.base.BaseInfoFragment;
import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.PackageInfoFragment;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.parsers.ParsedTrackingData;
import com.galdalix.packagebuddy.utilities.Marker;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.utilities.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does not inflate its own layout: it reuses the map view and container held by the Main activity,
 * so the host activity must be Main.
 */
public class PackageMapFragment extends BaseInfoFragment {
	private View m_view = null;
	private MapView m_mapView = null;
	/**
	 * The one overlay that gets every pin; start, middle and finish pins differ only by the
	 * drawable set on each item.
	 */
	private Marker m_markers;
	private Marker m_startMarker;
	private Marker m_finishMarker;
	private TextView tvTitle = null;
	private MapController m_mc;
	/**
	 * Set once any item lands in m_markers; the handler reads it so that it never calls getItem on
	 * an empty overlay.
	 */
	private boolean m_markerAdded = false;
	private static final int ADD_OVERLAYS = 0;
	/**
	 * Starts at -1, so the first tap is always recorded and never counts as the second tap of a
	 * double tap.
	 */
	private long m_lastTouchTime = -1;
	private static volatile boolean m_drawingMap = false;
	private static final int ROUTE_START = 0;
	private static final int ROUTE_MIDDLE = 1;
	private static final int ROUTE_FINISH = 2;
	private Geocoder m_gc = null;
	/**
	 * Last point added in the current draw, used to drop a point that repeats the one before it;
	 * cleanData resets it to null.
	 */
	private GeoPoint m_prevLatlng = null;
	private GeoPoint m_latlng = null;
	
	/**
	 * Parallel arrays where the same index is the same tracking event; setupData fills them,
	 * createMap copies them and cleanData empties them.
	 */
	public String[] m_info = null;
	public String[] m_title = null;
	public String[] m_location = null;
	public String[] m_lat = null;
    public String[] m_lon = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Main mainActivity = (Main) getActivity();
		m_view = mainActivity.m_mapViewContainer;
		m_mapView = mainActivity.m_mapView;
		tvTitle = (TextView) m_view.findViewById(R.id.tvTitle);
		// The controller and geocoder must exist before update() runs, because the worker thread
		// uses both.
		m_mc = m_mapView.getController();
		m_gc = new Geocoder(getActivity());
		m_mapView.setBuiltInZoomControls(true);
		this.update();
		return this.m_view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		final ViewGroup parentViewGroup;
		// The view belongs to the activity and is handed out again by the next onCreateView, and
		// Android will not add a view that still has a parent, so it is detached here.
		if(m_view != null) {
			parentViewGroup = (ViewGroup) m_view.getParent();
			if(parentViewGroup != null)
			   parentViewGroup.removeView(m_view);
		}
	}	
	
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Treats two ACTION_DOWN events less than 250 ms apart as a double tap and zooms in at the
	 * touch point, with x shifted left by offset. Returns true in every case.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event, int offset) {
		if(m_mc != null) {
			final long currentTime = System.currentTimeMillis();

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// m_lastTouchTime is not updated when a zoom happens. With taps at 1000, 1200 and
				// 1240 ms, both later taps zoom, since 200 and 240 are under 250; a tap at 1300 is
				// stored as the new time.
				if(currentTime - m_lastTouchTime < 250) {
					m_mc.zoomInFixing((int)event.getX() - offset, (int)event.getY());
					Logger.d(TAG, "Zooming into X=" + event.getX() + ", Y=" + event.getY() + " with offset=" + offset);
				}
				else 
					m_lastTouchTime = currentTime;
			}
		}
		return true;
	}

    @Override
    public void update() {
    	try {
	    	if(BaseListFragment.SELECTED_PKG == null)
	   			Logger.d(TAG, "No selected package");
	    	else {
						
				// The mask keeps the RGB bits and ANDs the alpha with 0xcc, so an opaque
				// 0xff3366cc becomes 0xcc3366cc. A carrier missing from MAP_COLORS throws here,
				// which the outer catch logs, and nothing is drawn.
				tvTitle.setBackgroundColor(CarrierManager.MAP_COLORS.get(BaseListFragment.SELECTED_PKG.getCarrier()).intValue() & 0xccffffff);
				final Thread thread = new Thread() {
					@Override
					public void run() { 
						try {
							Logger.d(TAG, "Drawing map");
							// Reads the static response held by PackageInfoFragment. A null data
							// set leaves the arrays null, so createMap adds nothing and the
							// handler logs that there are no markers.
							setupData(PackageInfoFragment.m_packageResponse.getCarrier1Data());
							createMap();
							// Markers are built on the worker thread, but the handler runs on the
							// thread that created this fragment, so overlays are attached and the
							// map is moved there.
							handler.sendEmptyMessage(ADD_OVERLAYS);
						} catch (Exception e) {
							Logger.e(TAG, "Error loading package map.", e);
						} finally {
							// Cleared on the UI thread once the handler has taken this draw's data
							handler.post(new Runnable() { public void run() { m_drawingMap = false; } });
						}
					}
				};
				// The flag is static, so it is shared by every instance. While a draw is running,
				// a second thread is not started and the map is only redrawn. The old markers are
				// cleared here, on the UI thread, before the thread starts.
				if(!m_drawingMap) {
					cleanData();
					m_drawingMap = true;
					thread.start();
				}
				else {
					if(m_mapView != null)
						m_mapView.postInvalidate();
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "Error loading package map.", e);
		}
    }

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {	 
				// Runs on the thread that created the fragment, after the worker has finished
				// filling m_markers.
				final List<Overlay> mapOverlays = m_mapView.getOverlays();

				if(m_markerAdded) {
					m_markers.finishOverlay();
					mapOverlays.add(m_markers);
					// Zoom level 5, centred on the last item added. Since createMap walks from the
					// highest index down to 0, that item is the lowest-index event that got a
					// point.
					m_mc.setZoom(5);
					m_mc.animateTo(m_markers.getItem(m_markers.size() - 1).getPoint());
					Logger.d(TAG, "Added markers to map");
				}
				else
					Logger.d(TAG, "No markers to add");

				m_mapView.postInvalidate();

			} catch (Exception e) {
				Logger.e(TAG, "Unable to add markers.", e);
			}
		}
	};

	  
	/**
	 * Runs on the UI thread before each worker starts. It creates the markers lazily, which needs
	 * an attached activity, then empties them and removes every overlay from the shared map view.
	 */
	public void cleanData() {
		m_markerAdded = false;
		if(m_markers == null)
			m_markers = new Marker(getActivity().getResources().
				getDrawable(R.drawable.pin),getActivity());	
		if(m_startMarker == null)
			m_startMarker = new Marker(getActivity().getResources().
				getDrawable(R.drawable.pin_start),getActivity());
		if(m_finishMarker == null)
			m_finishMarker = new Marker(getActivity().getResources().
				getDrawable(R.drawable.pin_finish),getActivity());
		m_markers.clear();
		m_startMarker.clear();
		m_finishMarker.clear();
		m_prevLatlng = null;
		if(m_mapView != null)
			m_mapView.getOverlays().clear();
		// One loop clears all five arrays by the length of m_location, which is safe because
		// setupData always gives them the same length.
		if(m_location != null) {
			for(int i = 0; i < m_location.length; i++) {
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
	 * The location string is used for both the title and the location. A null data set returns at
	 * once and leaves the arrays untouched.
	 */
	public void setupData(ParsedTrackingData parsedDataSet) {
		if(parsedDataSet != null) {
			final int count = parsedDataSet.getSize();
			m_title = new String[count];
			m_info = new String[count];
			m_location = new String[count];
			m_lat = new String[count];
			m_lon = new String[count];
			for(int i = 0; i < count; i++) {				
				m_location[i] = parsedDataSet.getLocation(i);
				m_title[i] = parsedDataSet.getLocation(i);
				m_info[i] = parsedDataSet.getInfo(i);
				m_lat[i] = parsedDataSet.getLat(i);
				m_lon[i] = parsedDataSet.getLon(i);
			}
		}
		else
			return;
	}

	  
	/**
	 * Works on local copies, so the prefix stripping below rewrites location names without
	 * touching the fields.
	 */
	public void createMap() {		
		int count = 0;
		int startOffset = 0;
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
			for(int i = 0; i < m_location.length; i++) {
				location[i] = m_location[i];
				title[i] = m_title[i];
				info[i] = m_info[i];
				lat[i] = m_lat[i];
				lon[i] = m_lon[i];
			}
		}


		if(location != null) {
			int placeInRoute = ROUTE_MIDDLE;
			Cursor cGeo = null;
			count = location.length;
			// The loop walks backwards: the highest index is treated as the start of the route and
			// index 0 as its end.
			for (int j = count - 1; j >= 0; j--) {
				// startOffset moves the start pin past skipped entries. With count 5 and index 4
				// equal to "US", startOffset becomes 1, so index 3 gets ROUTE_START. Null
				// locations and failed lookups do not shift it.
				if(j == count - 1 - startOffset)
					placeInRoute = ROUTE_START;
				else if(j == 0 && BaseListFragment.SELECTED_PKG.getStatusCode() == PackageData.DELIVERED_ID)
					placeInRoute = ROUTE_FINISH;
				else
					placeInRoute = ROUTE_MIDDLE;
				if(title[j] == null)
					title[j] = "";
				if(info[j] == null)
					info[j] = "";
				// Geocoding happens only when either coordinate is missing or empty.
				if(lat[j] == null || lon[j] == null || lat[j].equals("") || lon[j].equals("")) {
					if(location[j] == null)
						continue;
					else if(location[j].equals("US") || location[j].equals("")) {
						startOffset++;
						continue;
					}
					else { 
						boolean successfulAdd = false;
						// The stripped name is also the key used for the cache lookup and the name
						// stored afterwards, so lookups and inserts agree.
						location[j] = location[j].replace("FEDEX SMARTPOST ", "");
						location[j] = location[j].replace("SCF ", "");
						location[j] = location[j].replace("USPS - ", "");
						location[j] = location[j].replace("STREAMLITE - ", "");
						location[j] = location[j].replace("Streamlite - ", "");

						// cached geo
						if(cGeo != null)
							cGeo.close();
						cGeo = Variables.GEO_DB.getLatLon(location[j]);
						if(cGeo != null && cGeo.getCount() > 0) 
							try {
								cGeo.moveToFirst();
								double latitude = cGeo.getDouble(cGeo.getColumnIndex("latitude"));
								double longitude = cGeo.getDouble(cGeo.getColumnIndex("longitude"));
								cGeo.close();
								// addToDb is false because this point already came from the cache.
								addPointToMap(latitude, longitude, title[j], info[j], location[j], placeInRoute, false, "cached geo");
								successfulAdd = true;
							} catch (Exception e) {
								e.printStackTrace();
								successfulAdd = false;
							}

						if(!successfulAdd) {
							// method 1
							try {
								// Takes the first of up to five Geocoder matches. An empty list or
								// an exception falls through to the web request.
								List<Address> foundAddresses = m_gc.getFromLocationName(location[j], 5);
								if(foundAddresses.size() > 0) {	
									Address x = foundAddresses.get(0);
									addPointToMap(x.getLatitude(), x.getLongitude(), title[j], info[j], location[j], placeInRoute, true, "method 1");
								}
								else {
									Logger.e(TAG, "unable to create point with method 1");
									// method 2
									try {
										// When the web response has no results, getLatLng returns
										// null, so reading latLng[0] throws; the catch logs it and
										// the event gets no pin.
										double[] latLng = getLatLng(getLocationInfo(URLEncoder.encode(location[j], "UTF-8")));
										addPointToMap(latLng[0], latLng[1], title[j], info[j], location[j], placeInRoute, true, "method 2");
									}
									catch(Exception e) {
										Logger.e(TAG, "unable to create point with method 2", e);
									}
								}
							}
							catch(Exception e) {
								Logger.e(TAG, "unable to create point with method 1");
								// method 2
								try {
									double[] latLng = getLatLng(getLocationInfo(URLEncoder.encode(location[j], "UTF-8")));
									addPointToMap(latLng[0], latLng[1], title[j], info[j], location[j], placeInRoute, true, "method 2");
								}
								catch(Exception e1) {
									Logger.e(TAG, "unable to create point with method 2", e1);
								}
							}
						}
					}
				}
				else {
					// Parses the given coordinates into microdegrees, truncating toward zero:
					// "12.5" becomes 12500000 and "-74.25" becomes -74250000. This path skips the
					// duplicate check, sets no pin drawable, leaves m_prevLatlng unchanged and
					// writes nothing to the cache.
					try {
						GeoPoint point = new GeoPoint(
								(int) (Double.parseDouble(lat[j]) * 1000000.0),
								(int) (Double.parseDouble(lon[j]) * 1000000.0));
						OverlayItem overlayitem = new OverlayItem(point, title[j], info[j]);

						if(overlayitem != null && point != null && m_mc != null){
							m_markerAdded = true;
							m_markers.addOverlay(overlayitem);
						}
					} catch (Exception e) {
						Logger.e(TAG, "unable to create point from lat/lon", e);
					}
				}
			}
			if(cGeo != null)
				cGeo.close();
		}
		// Empties the local copies once the points have been built.
		for(int i = 0; location != null && i < location.length; i++) {
			lon[i] = null;
			lat[i] = null;
			info[i] = null;
			title[i] = null;
			location[i] = null;
		}
	}

	/**
	 * Draw a point on the map at provided latitude and
	 * longitude.
	 *  
	 * @param lat Latitude to draw point at
	 * @param lon Logitude to draw point at
	 * @param title Title of point
	 * @param info Additional info about the point
	 * @param location Location name, used for logging and the geo cache
	 * @param placeInRoute indicates if point is beginning, end or middle of route
	 * @param addToDb Add this geo point to database
	 * @param method Name of the lookup method, used for logging
	 */
	private void addPointToMap(double lat, double lon, String title, String info, String location, int placeInRoute, boolean addToDb, String method) {
		// Converts degrees to the integer microdegrees that GeoPoint uses; 12.5 becomes 12500000.
		m_latlng = new GeoPoint(
				(int) (lat * 1000000.0),
				(int) (lon * 1000000.0));
		// A point is dropped only when it matches the previous point in both latitude and
		// longitude.
		if(m_prevLatlng == null || (m_prevLatlng.getLatitudeE6() != m_latlng.getLatitudeE6()  || m_prevLatlng.getLongitudeE6() != m_latlng.getLongitudeE6())) {
			OverlayItem overlayitem = new OverlayItem(m_latlng, title, info);
			// Without a controller the point is logged as an error, but m_prevLatlng is still
			// updated below.
			if(m_mc != null) {
				final Drawable pin;
				if(placeInRoute == ROUTE_START)
					pin = getResources().getDrawable(R.drawable.pin_start);
				else if(placeInRoute == ROUTE_FINISH)
					pin = getResources().getDrawable(R.drawable.pin_finish);
				else
					pin = getResources().getDrawable(R.drawable.pin);
				overlayitem.setMarker(pin);
				// Puts the bottom centre of the pin on the point: a 20x30 drawable gets the bounds
				// (-10, -30, 10, 0).
				pin.setBounds(	0 - pin.getIntrinsicWidth()/2,
								0 - pin.getIntrinsicHeight(),
								pin.getIntrinsicWidth()/2,
								0);
				m_markers.addOverlay(overlayitem);
				m_markerAdded = true;
			} else 
				Logger.e(TAG, "Unable to add point. Map controller is null");
			m_prevLatlng = m_latlng;
			Logger.d(TAG, "Adding point for " + location + " " + lat + ", " + lon  + " to map. Used " + method + ".");
		}

		// Runs even when a duplicate point was dropped, so every geocoded name is still written to
		// the cache.
		if(addToDb)
			Variables.GEO_DB.insertLatLon(location, lat, lon);
	}

	/**
	 * Get info about the location from google based on address
	 * 
	 * @param address Address to retrieve info for
	 * @return JSONObject of that location
	 */
	public static JSONObject getLocationInfo( String address ) {
		StringBuilder stringBuilder ;
		JSONObject jsonObject;

		// The caller must URL-encode the address; createMap encodes it as UTF-8 first.
		HttpGet httpGet = new HttpGet(
				"http://maps.google.com/maps/api/geocode/json?address=" +
						address + "&ka&sensor=false");

		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		stringBuilder = new StringBuilder();

		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			int b;
			// Each byte is appended as one char with a value from 0 to 255, one byte per
			// character.
			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		jsonObject = new JSONObject();

		try {
			jsonObject = new JSONObject(stringBuilder.toString());
		} catch (JSONException e) {
		}

		return jsonObject;
	}

	/**
	 * Grab the lon/lat from results from google. Parse the resultant
	 * jsonobject.
	 * 
	 * @param jsonObject JSONObject to parse for lon/lat
	 * @return computed latitude/longitude
	 */
	public static double[] getLatLng(JSONObject jsonObject){

		Double lon = new Double(0);
		Double lat = new Double(0);
		double[] ret = null;

		try {
			// An object with no "results" key throws JSONException here, which is caught, and null
			// is returned.
			final JSONArray results = (JSONArray) jsonObject.get("results");
			// An empty results array leaves ret null, so no point is made.
			if(results != null && results.length() > 0) {
				// Reads results[0].geometry.location; the returned array holds latitude first and
				// longitude second.
				lon = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
	                    .getJSONObject("geometry").getJSONObject("location")
	                    .getDouble("lng");

				lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
	                    .getJSONObject("geometry").getJSONObject("location")
	                    .getDouble("lat");
				ret = new double[]{lat, lon};
			}

		} catch (JSONException e) {
		}

		return ret;
	}
}
