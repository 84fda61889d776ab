/*
 * Draws the selected package's tracking history on a Google map. update() starts a worker thread
 * that copies the tracking rows (cleanData, setupData) and turns each row into a coordinate in
 * createMap, queuing markers and a connecting line; the thread then sends ADD_MARKER and ADD_LINES
 * to a main-thread Handler, which puts them on the map. A coordinate comes from the row itself,
 * else from the GEO_DB cache, else from the platform Geocoder, else from the Google geocoding web
 * service, and looked-up points are written back to the cache. The worker and the handler share
 * m_markerOptions, m_rectOptions and m_latlng, while the static m_drawingMap flag lets only one
 * draw run at a time.
 */
package com.galdalix.packagebuddy.information;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galdalix.base.BaseActivity;
import com.galdalix.base.BaseInfoFragment;
import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.PackageInfoFragment;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.parsers.ParsedTrackingData;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.utilities.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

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
 * Run onActivityCreated before any drawing message is handled, because the handler fetches the map
 * again from m_mapFragment when m_map is still null.
 */
public class PackageMapFragmentV2 extends BaseInfoFragment
{

	// true while the drawing thread runs, so that update() doesn't start another one
	public static volatile boolean m_drawingMap = false;
	// true when an update came while a draw ran; it is drawn once that draw is done
	private boolean m_updateSkipped = false;
	
	/**
	 * Rebuilt on every createMap run from the current activity, and used only by the worker
	 * thread.
	 */
	private Geocoder m_gc = null;
	private GoogleMap m_map = null;
	private SupportMapFragment m_mapFragment = null;
	/**
	 * Holds the segments between consecutive distinct points of one draw; createMap replaces it
	 * and ADD_LINES adds it to the map.
	 */
	private PolylineOptions m_rectOptions = null;
	/**
	 * The worker thread fills this through addPointToLine and the UI thread reads it in
	 * ADD_MARKER; update() clears it before each new draw starts.
	 */
	private Vector<PackageMarkerOptions> m_markerOptions = new Vector<PackageMarkerOptions>();
	private TextView tvTitle = null;
	
	/**
	 * ADD_MARKER is always sent before ADD_LINES, so the markers are placed before the line and
	 * its final camera animation.
	 */
	private static final int ADD_MARKER = 0;
	private static final int ADD_LINES = 1;
	/**
	 * Passed as pir to addPointToLine to pick the pin icon: the oldest shown row gets START, and
	 * row 0 gets FINISH only for a delivered package.
	 */
	private static final int ROUTE_START = 0;
	private static final int ROUTE_MIDDLE = 1;
	private static final int ROUTE_FINISH = 2;

	/**
	 * m_prevLatlng is the last point put on the route and is used to merge duplicates and draw
	 * segments; m_latlng is the point being added, and once createMap is done it is the last one
	 * resolved, which ADD_LINES centres on.
	 */
	private LatLng m_prevLatlng = null;
	private LatLng m_latlng = null;

	public int m_lastPackage = -1;
	/**
	 * setupData fills these with one entry per tracking row, all of the same length; cleanData
	 * empties them.
	 */
	public String[] m_info = null;
	public String[] m_title = null;
	public String[] m_location = null;
	public String[] m_lat = null;
	public String[] m_lon = null;
	public Vector<Double> m_latitude = new Vector<Double>();
	public Vector<Double> m_longitude = new Vector<Double>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // The SupportMapFragment is stored on the host activity, which is Main or else is treated
        // as PackageMapV2, so a recreated fragment reuses the same map.
        Class<?> theClass = getActivity().getClass();
		Logger.d("map from class: " + theClass.getName());
        Activity a;
        if(getActivity().getClass().getName().equals("com.galdalix.packagebuddy.Main")) {
            a = (Main)getActivity();
            m_mapFragment = ((Main)a).m_mapFragment;
        } else {
            a = (PackageMapV2)getActivity();
            m_mapFragment = ((PackageMapV2)a).m_mapFragment;
        }

		// A new map fragment is built and placed in R.id.mapview only when the activity holds
		// none; it is then saved back to the activity.
		if(m_mapFragment == null){
			// Get a handle to the Map Fragment
			FragmentManager fm = getChildFragmentManager();

			GoogleMapOptions op = new GoogleMapOptions();
			// zOrderOnTop places the map's surface on top of its window's other surfaces.
			op.zOrderOnTop(true);
			op.zoomControlsEnabled(true); // enable zoom controls
			m_mapFragment = SupportMapFragment.newInstance(op);
            if(getActivity().getClass().getName().equals("com.galdalix.packagebuddy.Main")) {
                ((Main)a).m_mapFragment = m_mapFragment;
            } else {
                ((PackageMapV2)a).m_mapFragment = m_mapFragment;
            }

			fm.beginTransaction().replace(R.id.mapview, m_mapFragment,
					"mapFragment").commit();
			// Runs the commit at once, so the fragment is attached before getMap is called below.
			fm.executePendingTransactions();
		}

		// The map may not be ready yet and then this is null; the handler asks again before
		// drawing.
		m_map = m_mapFragment.getMap();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.package_map_v2, container, false);

		// Must be set before update() runs, because update() colours this title.
		tvTitle = (TextView) m_view.findViewById(R.id.tvTitle);
		
		// force an update
		update();		
	
		return m_view; 
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// In a single pane nothing is changed; getView() is null before the view exists, which
		// setMapTransparent ignores.
		if(BaseActivity.isDualPane())
			setMapTransparent((ViewGroup) getView(), (isVisibleToUser ? View.VISIBLE : View.INVISIBLE));
	}
	
	/**
	 * In dual-pane mode the map must be hidden when it isn't visible and shown when
	 * it is.
	 * 
	 * In this call, we simply recurse through the view tree and hide or show surface
	 * views depending on whats passed in
	 */
	
	private void setMapTransparent(ViewGroup group, int visibility) {
		// Only SurfaceView leaves change visibility; nested groups are searched and other views
		// are left alone.
		if (group == null) return;

		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				setMapTransparent((ViewGroup) child, visibility);
			} else if (child instanceof SurfaceView) {
				child.setVisibility(visibility);
			}
		}
	}

	public void reset() {

	}

	public void update()
	{
		// SELECTED_PKG is shared static state from the list fragment; with no selection the map is
		// not drawn at all.
		if(BaseListFragment.SELECTED_PKG == null)
			Logger.d(TAG, "No selected package");
		else
		{
			try
			{
				// The AND keeps the carrier colour's RGB bits and limits its alpha byte by the
				// mask; a missing colour or any other failure is only logged, and drawing still
				// goes ahead.
				tvTitle.setBackgroundColor(CarrierManager.MAP_COLORS.get(BaseListFragment.SELECTED_PKG.getCarrier()) & 0xccffffff);
			} catch (Exception e) {
				Logger.e(TAG, "Unable to set title background", e);
			}
			
			try
			{
				// Create thread
				Thread thread = new Thread()
				{				
					@Override
					public void run() 
					{
						try
						{
							// remove old data
							Logger.d(TAG, "Drawing map");
							
							// The row arrays are replaced here, and createMap copies them again
							// before it edits them.
							cleanData();
							// copy data
							setupData(PackageInfoFragment.m_packageResponse.getCarrier1Data());
							// create the map from our data
							createMap();
							// The handler was created on the UI thread, so all map calls run
							// there, in the order these messages were sent.
							handler.sendEmptyMessage(ADD_MARKER);
							handler.sendEmptyMessage(ADD_LINES);
						}
						catch(Exception e)
						{
							Logger.e(TAG, "Error loading package map.", e);
						}
						finally
						{
							// Cleared on the UI thread once the handler has taken this draw's data
							handler.post(new Runnable() { public void run() {
								// This runnable is queued behind ADD_MARKER and ADD_LINES, so a
								// re-run update() cannot clear m_markerOptions before those
								// messages have read it.
								m_drawingMap = false;
								// The data may have changed since this draw read it
								if(m_updateSkipped) { m_updateSkipped = false; update(); }
							} });
						}
					}				 
				};
				
				// The flag is set just before the thread starts and cleared once the handler has
				// drawn its data, so this check holds a new draw back while an earlier one is running.
				if(m_drawingMap == true)
				{
					// don't fire off a call until the last call is complete; it draws this one then
					m_updateSkipped = true;
					// Several updates skipped during one draw collapse into a single redraw.
					return;
				}
				
				// Old markers and queued marker data are cleared before the new thread fills
				// m_markerOptions again, also while the map is not ready.
				m_markerOptions.clear();
				// While the map is not ready, clearing it and setting the adapter are left to the
				// handler.
				if(m_map != null)
				{
					// set info window layout
					Logger.d("Setting up map properties.");
					m_map.clear();
					// getInfoWindow returns null, so the default window frame is kept and
					// getInfoContents fills it from R.layout.marker with the marker's title and
					// snippet.
					m_map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

						@Override
						public View getInfoWindow(Marker arg0) {
							return null;
						}

						@Override
						public View getInfoContents(Marker marker) {
							View v  = getActivity().getLayoutInflater().inflate(R.layout.marker, null);
							TextView tvTitle = (TextView)v.findViewById(R.id.title);
							TextView tvInfo = (TextView)v.findViewById(R.id.info);
							tvTitle.setText(marker.getTitle().toString());
							tvInfo.setText(marker.getSnippet().toString());
							return v;
						}
					});
				}
				
				// Set on the UI thread before the start, so another update() call on that thread
				// sees the draw as busy.
				m_drawingMap = true;
				thread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Built when the fragment is constructed on the UI thread, so handleMessage runs there.
	 */
	private Handler handler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) {
			
    		// If the map is still not ready, the message is dropped and nothing is drawn for it.
    		if(m_map == null)
    		{
				// set info window layout
    			m_map = m_mapFragment.getMap();
    			// The map is not ready yet: nothing can be drawn on it
    			if(m_map == null)
    				return;
				Logger.d("Setting up map properties.");
				m_map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

					@Override
					public View getInfoWindow(Marker arg0) {
						return null;
					}

					@Override
					public View getInfoContents(Marker marker) {
						View v  = getActivity().getLayoutInflater().inflate(R.layout.marker, null);
						TextView tvTitle = (TextView)v.findViewById(R.id.title);
						TextView tvInfo = (TextView)v.findViewById(R.id.info);
						tvTitle.setText(marker.getTitle().toString());
						tvInfo.setText(marker.getSnippet().toString());
						return v;
					}
				});
    		}
        	switch(msg.what)
    		{
    		case ADD_MARKER:
    		{
    			try
    			{
					// Replaces what an earlier draw put on the map with a marker for every entry
					// in m_markerOptions (its line follows). The camera moves to each one, so it
					// ends on the last entry.
					m_map.clear();
					for(int i=0; i<m_markerOptions.size(); i++)
					{
						LatLng latLng = new LatLng(m_markerOptions.elementAt(i).lat, m_markerOptions.elementAt(i).lon);
						
						MarkerOptions mo = new MarkerOptions()
							.position(latLng)
							.title(m_markerOptions.elementAt(i).title)
							.snippet(m_markerOptions.elementAt(i).info)
							.icon(BitmapDescriptorFactory.fromResource(m_markerOptions.elementAt(i).icon));

						m_map.addMarker(mo);
						m_map.moveCamera(CameraUpdateFactory.newLatLng(latLng));

					}
				} catch (Exception e) {
				
					Logger.e(TAG, "Error adding marker");
					e.printStackTrace();
				}
    		}
    		break;
    		case ADD_LINES:
    		{
    			try
    			{
		    		// The camera ends at zoom 5 on m_latlng; with the backward loop in createMap
		    		// that is the resolved point nearest row 0.
		    		m_map.addPolyline(m_rectOptions);
		    		CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(m_latlng)
							.zoom(5)                   
							.build();
		    		
					m_map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    			}
    			catch(Exception e)
    			{
    				Logger.e(TAG, "Error adding line");
    				e.printStackTrace();
    			}
    		}
    		break;
    		}
        }
	};

	/**
	 * Every array is cleared up to m_location.length, which relies on setupData having made them
	 * all the same length.
	 */
	public void cleanData()
	{
		if(m_location != null)
		{
			for(int i=0; i<m_location.length; i++)
			{
				m_location[i] = m_title[i] = m_info[i] = m_lat[i] = m_lon[i] = null;
			}
		}
		
		m_info = null;
		m_location = null;
		m_title = null;
		m_lat = null;
		m_lon = null;	
	}

	/**
	 * With a null data set the arrays stay null after cleanData, so createMap draws nothing; title
	 * and location both hold the row's location text.
	 */
	public void setupData(ParsedTrackingData parsedDataSet)
	{
		// load tracking data
		if(parsedDataSet == null)
			return;

		int size = parsedDataSet.getSize();
		m_title = new String[size];
		m_info = new String[size];
		m_location = new String[size];
		m_lat = new String[size];
		m_lon = new String[size];
		
		for(int i=0; i<size; i++)
		{
			m_location[i] = parsedDataSet.getLocation(i);
			m_title[i] = parsedDataSet.getLocation(i);
			m_info[i] = parsedDataSet.getInfo(i);
			m_lat[i] = parsedDataSet.getLat(i);
			m_lon[i] = parsedDataSet.getLon(i);
		}
	}
	
	public void createMap()
	{
		// Each run starts a fresh line and forgets the previous point, so a new draw never links
		// to an old one.
		m_rectOptions = new PolylineOptions();
		m_prevLatlng = null; // reset marker and line
		m_gc = new Geocoder(getActivity());
		String[] location = null;
		String[] title = null;
		String[] info = null;
		String[] lat = null;
		String[] lon = null;
		
		// The local copies are the ones edited later (prefixes stripped, nulls made empty) and
		// nulled at the end.
		if (m_location != null && m_location.length > 0)
		{
			location = new String[m_location.length];
			title = new String[m_title.length];
			info = new String[m_info.length];
			lat = new String[m_lat.length];
			lon = new String[m_lon.length];
			
			for(int i=0; i<m_location.length; i++)
			{
				location[i] = m_location[i];
				title[i] = m_title[i];
				info[i] = m_info[i];
				lat[i] = m_lat[i];
				lon[i] = m_lon[i];
			}
		}
		
		//only draw map if we have data
		if(location != null)
		{
			Cursor cGeo = null;
			int index = 0;
			int size = location.length;
			int pir = ROUTE_MIDDLE;
			
			// Rows are walked from the last index down to 0. Example with size 4: row 3 is START;
			// if row 3 is "US", index becomes 1 and row 2 becomes START; row 0 is FINISH when
			// delivered.
			for(int j=size-1; j>=0; j--)
			{
				pir = ROUTE_MIDDLE;
				if(j == size-1-index)
					pir = ROUTE_START;
				else if(j == 0 && BaseListFragment.SELECTED_PKG.getStatusCode() == PackageData.DELIVERED_ID)
					pir = ROUTE_FINISH;
				
				if(title[j] == null)
					title[j] = "";

				if(info[j] == null)
					info[j] = "";
				
				// Coordinates given in the row win over any lookup, but only when both are
				// non-empty.
				if(lat[j] != null 
				&& lon[j] != null 
				&& !lat[j].equals("") 
				&& !lon[j].equals(""))
				{
					// lets first try to create the latlng
					try
					{
						// Points given with coordinates get a marker and a line like looked-up
						// ones. A parse failure drops the point silently.
						m_latlng = new LatLng(Double.parseDouble(lat[j]), Double.parseDouble(lon[j]));
						addPointToLine(title[j], info[j], location[j], pir, false, "coordinates");
					}
					catch(Exception e){ }
				}
				// next, try to lookup the address and get lat/lng
				else if(location[j] != null)
				{
					// check for us or blank, continue if we encounter either
					if(location[j].equals("US") || location[j].equals(""))
					{
						index++;
						continue;
					}
					
					// remove all identifying junk
					location[j] = location[j].replace("FEDEX SMARTPOST ", "");
					location[j] = location[j].replace("SCF ", "");	
					location[j] = location[j].replace("USPS - ", "");	
					location[j] = location[j].replace("STREAMLITE - ", "");	
					location[j] = location[j].replace("Streamlite - ", "");
			
					// Only one cursor is kept open: it is closed before each new lookup and once
					// after the loop.
					if(cGeo != null)
						cGeo.close();
					cGeo = Variables.GEO_DB.getLatLon(location[j]);
					boolean dbHasValues = false;

					// On a cache hit the first row's columns are used and saveToDb is false, so
					// the point is not written again.
					if(cGeo != null && cGeo.getCount() > 0)
					{
						try
						{
							cGeo.moveToFirst();
							double latitude = cGeo.getDouble(cGeo.getColumnIndex("latitude"));
							double longitude = cGeo.getDouble(cGeo.getColumnIndex("longitude"));
							
							m_latlng = new LatLng(latitude, longitude);
							
							if (m_latlng != null) 
							{
								addPointToLine(title[j], info[j], location[j], pir, false, "cached geo");
								dbHasValues = true;
							}
						} catch(Exception e) {
							e.printStackTrace();
							dbHasValues = false;
						}
					}			
											
					if(!dbHasValues)
					{
						try
			            {
				            List<Address> foundGeocode;
							// At most one result is asked for; an empty list and a thrown
							// exception both fall through to the HTTP lookup below.
							foundGeocode = m_gc.getFromLocationName(location[j], 1);
							
							if (foundGeocode.size() > 0) 
				            {
								Address x = foundGeocode.get(0);
					            
					            m_latlng = new LatLng(x.getLatitude(), x.getLongitude());
					            
					            if (m_latlng != null)
					            {
									// Create point
									addPointToLine(title[j], info[j], location[j], pir, true, "method 1");
					            }
				            }
							else
							{
								Logger.e(TAG, "unable to create point with method 1");
								// use via http api
								try
								{
									// The location is URL-encoded as UTF-8 before it is put into
									// the query string.
									JSONObject j1 = getLocationInfo(URLEncoder.encode(location[j], "UTF-8"));
									m_latlng = getLatLon(j1);
									if (m_latlng != null) 
						            {
										addPointToLine(title[j], info[j], location[j], pir, true, "method 2");
						            }
								} catch (Exception e) {
									Logger.e(TAG, "unable to create point with method 2", e);
								} 
							}
			            }
			            catch(Exception e)
			            {
			            	Logger.e(TAG, "unable to create point with method 1");
			            	// use via http api
							try
							{
								JSONObject j1 = getLocationInfo(	URLEncoder.encode(location[j], "UTF-8"));
								m_latlng = getLatLon(j1);
								if (m_latlng != null) 
					            {
					            	addPointToLine(title[j], info[j], location[j], pir, true, "method 2");
					            }
							} catch (Exception ex) {
								Logger.e(TAG, "unable to create point with method 2", ex);
							}
			            }
					}
				}
			}
			if(cGeo != null)
				cGeo.close();
		}

		// clean up
		for(int i=0; location != null && i<location.length; i++)
		{
			location[i] = null;
			title[i] = null;
			info[i] = null;
			lat[i] = null;
			lon[i] = null;
		}
	}

	/**
	 * Built on the worker thread and read by ADD_MARKER on the UI thread.
	 */
	private static class PackageMarkerOptions
	{
		public double lat;
		public double lon;
		public String title;
		public String info;
		public int icon;
	}
	
	/**
	 * Needs m_latlng to be set. A point exactly equal to the previous one adds no marker or
	 * segment; it puts its info above the last marker's info and can turn that marker into FINISH.
	 * Example: rows A, A, B give two markers and one A–B segment.
	 */
	private void addPointToLine(String title, String info, String location, int pir, boolean saveToDb, String method)
	{
        // does the point exist?
        if(m_prevLatlng == null 
        || (m_prevLatlng.latitude != m_latlng.latitude || m_prevLatlng.longitude != m_latlng.longitude))
        {
			PackageMarkerOptions pmo = new PackageMarkerOptions();
			pmo.title = title;
			pmo.info = info;
			pmo.lat = m_latlng.latitude;
			pmo.lon = m_latlng.longitude;
			
			switch(pir)
			{
			case ROUTE_START:
				pmo.icon = R.drawable.pin_start;
				break;
			case ROUTE_FINISH: 
				pmo.icon = R.drawable.pin_finish;
				break;
			default: 
				pmo.icon = R.drawable.pin;
				break;
			}
            
			m_markerOptions.add(pmo);
            
            // is this the first point
            if(m_prevLatlng != null)
            	m_rectOptions.add(m_prevLatlng, m_latlng).width(5).color(Color.rgb(150, 170, 57));

            m_prevLatlng = m_latlng;
            Logger.d(TAG, "Adding point for " + location + " " + m_latlng.latitude + ", " + m_latlng.longitude + " to map. Used " + method + ".");
        }
        else
        {
        	if(pir == ROUTE_FINISH)
        		m_markerOptions.elementAt(m_markerOptions.size()-1).icon = R.drawable.pin_finish;
        	m_markerOptions.elementAt(m_markerOptions.size()-1).info = info + "\n\n" + m_markerOptions.elementAt(m_markerOptions.size()-1).info;
        }
                    
        // Runs even when the point was merged, so every geocoded name is cached.
        if(saveToDb) // add newly geocoded values to the db
        	Variables.GEO_DB.insertLatLon(location, m_latlng.latitude, m_latlng.longitude);
	}
	
	/**
	 * The address must already be URL-encoded. The body is read byte by byte, each byte taken as
	 * one char. Network errors are ignored and leave the text empty, which fails to parse, so an
	 * empty JSONObject is returned.
	 */
	private JSONObject getLocationInfo(String address) 
	{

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
		    {
		        stringBuilder.append((char) b);
		    }

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		
		JSONObject jsonObject = new JSONObject();

		try {
		    jsonObject = new JSONObject(stringBuilder.toString());
		} catch (JSONException e) {

		    e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Takes lat and lng from the first entry of "results"; a missing or empty array raises a
	 * JSONException, so null is returned and the caller adds no point.
	 */
	private LatLng getLatLon(JSONObject jsonObject) 
	{

		Double lon = 0.0;
		Double lat = 0.0;
		LatLng result = null;
	
		try 
		{
			lon = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
		        .getJSONObject("geometry").getJSONObject("location")
		        .getDouble("lng");
	
		    lat = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
		          .getJSONObject("geometry").getJSONObject("location")
		          .getDouble("lat");
	
		    result = new LatLng(lat, lon);
		} 
		catch (JSONException e) 
		{
		    e.printStackTrace();
		}
	
		return result;
	}

	/**
	 * Always returns false and ignores threshold, so this fragment never consumes the event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev, int threshold) {
		return false;
	}
}
