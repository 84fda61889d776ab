/*
 * Shows a selected package's tracking scans as pins on a map view. update() clears the old markers
 * on the UI thread and then starts a worker thread. On that thread, setupData copies the carrier's
 * scans into parallel string arrays, and createMap turns each scan into a point. It uses the
 * scan's own coordinates if present, otherwise a local place-name cache, the device geocoder and
 * then a web geocoding request, in that order. The points are collected in one marker overlay,
 * which the handler attaches to the map before zooming to it. Geocoded coordinates are written
 * back to the cache through addPointToMap.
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

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.Overlay;
import com.amazon.geo.maps.OverlayItem;
import com.galdalix.base.BaseInfoFragment;
import com.galdalix.packagebuddy.PackageInfoFragment;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.parsers.ParsedTrackingData;
import com.galdalix.packagebuddy.utilities.MarkerAmazon;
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

public class PackageMapFragmentAmazon extends BaseInfoFragment {
	private MapController m_mc;
	private static volatile boolean m_drawingMap = false;
	private View m_view = null;
	private MapView m_mapView = null;
	private TextView tvTitle = null;
	/**
	 * ADD_OVERLAYS and ROUTE_START share the value 0, but they are never compared with each other:
	 * one is a handler message code and the other a route kind in createMap.
	 */
	private static final int ADD_OVERLAYS = 0, ROUTE_START = 0, ROUTE_MIDDLE = 1, ROUTE_FINISH = 2;
	/**
	 * Set whenever an item goes into m_markers and reset by cleanData; the handler attaches the
	 * overlay only when it is true.
	 */
	private boolean m_markerAdded = false;
	/**
	 * Starting at -1 makes the first touch-down always count as a first tap, since the gap is then
	 * larger than 250 ms.
	 */
	private long m_lastTouchTime = -1;
	private Geocoder m_gc = null;
	/**
	 * Holds the last point that addPointToMap added, so a scan at the same spot as the one before
	 * it is not pinned twice; cleanData resets it to null.
	 */
	private GeoPoint m_prevLatlng = null;
	private GeoPoint m_latlng = null;

	private MarkerAmazon m_markers;
	private MarkerAmazon m_startMarker;
	private MarkerAmazon m_finishMarker;
	
	/**
	 * Parallel arrays with one slot per scan, all of equal length, filled by setupData and nulled
	 * by cleanData.
	 */
	public String[] m_info = null;
	public String[] m_title = null;
	public String[] m_location = null;
	public String[] m_lat = null;
	public String[] m_lon = null;
	
	// Needed for the map markers
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				List<Overlay> mapOverlays = m_mapView.getOverlays();
				if (m_markerAdded) {
					m_markers.finishOverlay();
					mapOverlays.add(m_markers);
					// The zoom level is fixed at 5 no matter how far apart the pins are.
					m_mc.setZoom(5);
					// m_markerAdded ensures there is at least one item here. createMap walks from
					// the end of the data down to index 0, so the last item added comes from the
					// lowest-index scan that has a position.
					m_mc.animateTo(m_markers.getItem(m_markers.size() - 1).getPoint());
					Logger.d(TAG, "Added markers to map");
				} else
					Logger.d(TAG, "No markers to add");
				m_mapView.postInvalidate();
			} catch (Exception ex) {
				Logger.e(TAG, "Unable to add markers.", ex);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		m_view = inflater.inflate(R.layout.package_map_amazon, container, false);
		m_mapView = (MapView) m_view.findViewById(R.id.mapview);
		tvTitle = (TextView) m_view.findViewById(R.id.tvTitle);
		m_mc = m_mapView.getController();
		// The geocoder is the first lookup createMap tries for place names that are neither in the
		// cache nor given with coordinates.
		m_gc = new Geocoder(getActivity());
		m_mapView.setBuiltInZoomControls(true);
		// update() reads tvTitle, so it has to run after the view lookups above.
		update();
		return m_view;
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
		// Detaches the inflated view from any parent it is still attached to once the base
		// teardown has run.
		if (m_view != null) {
			ViewGroup parentViewGroup = (ViewGroup) m_view.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeView(m_view);
			}
		}
	}
	
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	// A second touch-down within 250 ms zooms in at the touched point
	@Override
	public boolean dispatchTouchEvent(MotionEvent e, int offset) {
		// m_mc is null until onCreateView has run; until then the event is consumed with no zoom.
		if (m_mc != null) {
			long currentTime = System.currentTimeMillis();
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				// Example: downs at 1000 ms and 1200 ms give a gap of 200, so the map zooms. The
				// stored time is not updated on a zoom, so a down at 1240 also zooms, but one at
				// 1300 only records its time.
				if ((currentTime - m_lastTouchTime) < 250) {
					// The x position is shifted left by the caller's offset, while y is used as
					// given.
					m_mc.zoomInFixing((int) e.getX() - offset, (int) e.getY());
					Logger.d(TAG, "Zooming into X=" + e.getX() + ", Y=" + e.getY() + " with offset=" + offset);
				} else
					m_lastTouchTime = currentTime;
			}
		}
		// Returns true for every event, including when no zoom happens.
		return true;
	}
	
	@Override
	public void update() {
		try {
			if (BaseListFragment.SELECTED_PKG == null) {
				Logger.d(TAG, "No selected package");
			} else {
				// The AND keeps the carrier colour's RGB and limits alpha to at most 0xCC; for
				// example 0xFF3366AA becomes 0xCC3366AA.
				tvTitle.setBackgroundColor(CarrierManager.MAP_COLORS.get(BaseListFragment.SELECTED_PKG.getCarrier()) & 0xCCffffff);
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							Logger.d(TAG, "Drawing map");
							// If the carrier data is null, setupData leaves the arrays null, so
							// createMap adds nothing and the handler logs that there are no
							// markers.
							setupData(PackageInfoFragment.m_packageResponse.getCarrier1Data());
							createMap();
							// Overlays are attached and the map is moved in the handler, on the
							// thread that created the fragment, not on this worker thread.
							handler.sendEmptyMessage(ADD_OVERLAYS);
						} catch (Exception e) {
							Logger.e(TAG, "Error loading package map.", e);
						} finally {
							// Cleared on the UI thread once the handler has taken this draw's data
							handler.post(new Runnable() { public void run() { m_drawingMap = false; } });
						}
					}
				};
				// The flag is static, so it is shared by every instance; while a draw thread runs,
				// further updates only repaint instead of starting a second thread. The flag is
				// set and the old markers cleared here, on the UI thread, before the thread starts.
				if (!m_drawingMap) {
					cleanData();
					m_drawingMap = true;
					thread.start();
				} else if (m_mapView != null)
					m_mapView.postInvalidate();
			}
		} catch (Exception e) {
			Logger.e(TAG, "Error loading package map.", e);
		}
	}
	
	/**
	 * Creates the three pin overlays on first use, empties them, removes every overlay from the
	 * map and drops the scan arrays. It calls getActivity(), so it needs the fragment to be
	 * attached.
	 */
	public void cleanData() {
		m_markerAdded = false;
		if (m_markers == null) {
			m_markers = new MarkerAmazon(getActivity().getResources().getDrawable(R.drawable.pin), getActivity());
		}
		if (m_startMarker == null) {
			m_startMarker = new MarkerAmazon(getActivity().getResources().getDrawable(R.drawable.pin_start), getActivity());
		}
		if (m_finishMarker == null) {
			m_finishMarker = new MarkerAmazon(getActivity().getResources().getDrawable(R.drawable.pin_finish), getActivity());
		}
		m_markers.clear();
		m_startMarker.clear();
		m_finishMarker.clear();
		m_prevLatlng = null;
		if (m_mapView != null)
			m_mapView.getOverlays().clear();
		// Each element is cleared before the arrays themselves are dropped.
		if (m_location != null) {
			for (int i = 0; i < m_location.length; ++i) {
				m_title[i] = m_info[i] = m_location[i] = m_lat[i] = m_lon[i] = null;
			}
		}
		m_title = m_info = m_location = m_lat = m_lon = null;
	}
	
	/**
	 * m_title is filled from the location text as well, so each pin's title is its place name. A
	 * null data set leaves the arrays untouched.
	 */
	public void setupData(ParsedTrackingData parsedDataSet) {
		if (parsedDataSet != null) {
			int size = parsedDataSet.getSize();
			m_title = new String[size];
			m_info = new String[size];
			m_location = new String[size];
			m_lat = new String[size];
			m_lon = new String[size];
			for (int x = 0; x < size; x++) {
				m_location[x] = parsedDataSet.getLocation(x);
				m_title[x] = parsedDataSet.getLocation(x);
				m_info[x] = parsedDataSet.getInfo(x);
				m_lat[x] = parsedDataSet.getLat(x);
				m_lon[x] = parsedDataSet.getLon(x);
			}
		}
	}
	
	/**
	 * Works on local copies of the field arrays. The loop runs from the last index down to 0,
	 * picking a route kind for each scan and then placing it by coordinates, cache or geocoding.
	 */
	public void createMap() {
		String[] location = null, title = null, info = null, lat = null, lon = null;
		if (m_location != null && m_location.length > 0) {
			location = new String[m_location.length];
			title = new String[m_title.length];
			info = new String[m_info.length];
			lat = new String[m_lat.length];
			lon = new String[m_lon.length];
			for (int x = 0; x < m_location.length; x++) {
				location[x] = m_location[x];
				title[x] = m_title[x];
				info[x] = m_info[x];
				lat[x] = m_lat[x];
				lon[x] = m_lon[x];
			}
		}
		if (location != null) {
			int cnt = 0, route = ROUTE_MIDDLE;
			Cursor cGeo = null;
			int size = location.length;
			for (int loop = (size - 1); loop >= 0; loop--) {
				// cnt counts the "US" or empty entries skipped at the end of the data, which moves
				// the start pin to the next entry. Example: with size 4 and index 3 being "US",
				// cnt becomes 1, so index 2 gets ROUTE_START.
				if (loop == (size - 1 - cnt))
					route = ROUTE_START;
				else if (loop == 0 && BaseListFragment.SELECTED_PKG.getStatusCode() == PackageData.DELIVERED_ID)
					route = ROUTE_FINISH;
				else
					route = ROUTE_MIDDLE;
				// Null title and info become empty strings before an OverlayItem is built from
				// them.
				title[loop] = (title[loop] == null) ? "" : title[loop];
				info[loop] = (info[loop] == null) ? "" : info[loop];
				// Scans with their own coordinates go straight into m_markers. There is no
				// route-specific pin, no repeat check and no cache write for them.
				if (lat[loop] != null && lon[loop] != null && !lat[loop].equals("") && !lon[loop].equals("")) {
					try {
						// Degrees are turned into integer microdegrees, for example "47.6062" into
						// 47606200; the cast truncates toward zero.
						GeoPoint point = new GeoPoint((int) (Double.parseDouble(lat[loop])*1e6), (int)(Double.parseDouble(lon[loop])*1e6));
						OverlayItem overlayitem = new OverlayItem(point, title[loop], info[loop]);
						if (overlayitem != null && point != null && m_mc != null) {
							m_markerAdded = true;
							m_markers.addOverlay(overlayitem);
						}
					} catch (Exception e) {
						Logger.e(TAG, "unable to create point from lat/lon", e);
					}
				} else if (location[loop] != null) {
					// Skipped entries still advance cnt, so the start marker moves past them.
					if (location[loop].equals("US") || location[loop].equals("")) {
						cnt++;
						continue;
					}
					// Carrier prefixes are removed so the remaining place name serves both as the
					// geocoding query and as the cache key.
					location[loop] = location[loop].replace("FEDEX SMARTPOST ", "");
					location[loop] = location[loop].replace("SCF ", "");
					location[loop] = location[loop].replace("USPS - ", "");
					location[loop] = location[loop].replace("STREAMLITE - ", "");
					location[loop] = location[loop].replace("Streamlite - ", "");
					boolean found = false;
					// The cursor from the previous iteration is closed before it is replaced.
					if (cGeo != null)
						cGeo.close();
					cGeo = Variables.GEO_DB.getLatLon(location[loop]);
					if (cGeo != null && cGeo.getCount() > 0) {
						try {
							cGeo.moveToFirst();
							double lat1 = cGeo.getDouble(cGeo.getColumnIndex("latitude"));
							double lon1 = cGeo.getDouble(cGeo.getColumnIndex("longitude"));
							cGeo.close();
							// A cache hit is passed with addToDb false, so it is not written to
							// the cache again.
							addPointToMap(lat1, lon1, title[loop], info[loop], location[loop], route, false, "cached geo");
							found = true;
						} catch (Exception e) {
							e.printStackTrace();
							found = false;
						}
					}
					if (!found) {
						// Try the device geocoder first, then the web geocoding service
						try {
							// Up to five matches are requested, but only the first is used.
							List<Address> a = m_gc.getFromLocationName(location[loop], 5);
							if (a.size() > 0) {
								Address addr = a.get(0);
								addPointToMap(addr.getLatitude(), addr.getLongitude(), title[loop], info[loop], location[loop], route, true, "method 1");
							} else {
								Logger.e(TAG, "unable to create point with method 1");
								try {
									// getLatLng returns null when "results" is absent or
									// empty, so latLng[0] throws and lands in the catch.
									double[] latLng = getLatLng(getLocationInfo(URLEncoder.encode(location[loop], "UTF-8")));
									addPointToMap(latLng[0], latLng[1], title[loop], info[loop], location[loop], route, true, "method 2");
								} catch (Exception ex) {
									Logger.e(TAG, "unable to create point with method 2", ex);
								}
							}
						} catch (Exception ex) {
							// When the device geocoder throws, the web request is tried the same
							// way as when it returns no match.
							Logger.e(TAG, "unable to create point with method 1");
							try {
								double[] latLng = getLatLng(getLocationInfo(URLEncoder.encode(location[loop], "UTF-8")));
								addPointToMap(latLng[0], latLng[1], title[loop], info[loop], location[loop], route, true, "method 2");
							} catch (Exception exx) {
								Logger.e(TAG, "unable to create point with method 2", exx);
							}
						}
					}
				}
			}
			// Closes the cursor left open by the last lookup in the loop.
			if (cGeo != null)
				cGeo.close();
		}
		// Clears the local copies once every scan has been handled.
		for (int i = 0; location != null && i < location.length; ++i)
			lon[i] = lat[i] = info[i] = title[i] = location[i] = null;
	}
	
	/**
	 * Adds one pin with a route-specific drawable unless it repeats the previous point, and then
	 * caches the name's coordinates if addToDb is set.
	 */
	private void addPointToMap(double lat, double lon, String title, String info, String location, int route, boolean addToDb, String method) {
		m_latlng = new GeoPoint((int) (lat * 1e6), (int)(lon * 1e6));
		// A point is skipped when it shares both its latitude and its longitude with the previous
		// added point.
		if (m_prevLatlng == null || (m_prevLatlng.getLatitudeE6() != m_latlng.getLatitudeE6() || m_prevLatlng.getLongitudeE6() != m_latlng.getLongitudeE6())) {
			OverlayItem overlayitem = new OverlayItem(m_latlng, title, info);
			if (m_mc != null) {
				Drawable d;
				if (route == ROUTE_START)
					d = getResources().getDrawable(R.drawable.pin_start);
				else if (route == ROUTE_FINISH)
					d = getResources().getDrawable(R.drawable.pin_finish);
				else
					d = getResources().getDrawable(R.drawable.pin);
				overlayitem.setMarker(d);
				// Anchors the pin's bottom centre on the point; for example, a 32x48 drawable gets
				// bounds (-16, -48, 16, 0).
				d.setBounds(0 - d.getIntrinsicWidth() / 2, 0 - d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
				m_markers.addOverlay(overlayitem);
				m_markerAdded = true;
			} else
				Logger.e(TAG, "Unable to add point. Map controller is null");
			m_prevLatlng = m_latlng;
			Logger.d(TAG, "Adding point for " + location + " " + lat + ", " + lon + " to map. Used " + method + ".");
		}
		// The cache write happens even when the point was skipped as a repeat.
		if (addToDb)
			Variables.GEO_DB.insertLatLon(location, lat, lon);
	}
	
	/**
	 * Sends a GET to a web geocoding service with an address that is already URL-encoded. It
	 * returns the parsed JSON body, or an empty JSONObject if the request or the parsing fails.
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
			while ((b = stream.read()) != -1)
				stringBuilder.append((char) b);
		} catch (ClientProtocolException e) {}
		catch (IOException e) {}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(stringBuilder.toString());
		} catch (JSONException e) {}
		return jsonObject;
	}
	
	/**
	 * Reads geometry.location from the first result and returns it as {lat, lng}, in that order.
	 */
	public static double[] getLatLng(JSONObject jsonObject) {
		Double lon = new Double(0), lat = new Double(0);
		double[] latlng = null;
		try {
			JSONArray array = (JSONArray) jsonObject.get("results");
			if (array != null && array.length() > 0) {
				lon = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
				lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
				latlng = new double[] { lat, lon };
			}
		} catch (JSONException e) {}
		return latlng;
	}
}
