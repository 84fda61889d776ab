//Stand-in for the Google Maps v2 map (a renderer; it draws nothing). It keeps what the app gives it: markers,
//polylines, the camera and the info window adapter, readable through getters so a test can see what was drawn.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	private final List<Marker> m_markers = new ArrayList<Marker>();
	private final List<Polyline> m_polylines = new ArrayList<Polyline>();
	private CameraPosition m_camera = null;
	private InfoWindowAdapter m_infoWindowAdapter = null;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	/** Removes the markers and polylines. */
	public void clear() {
		m_markers.clear();
		m_polylines.clear();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		m_infoWindowAdapter = adapter;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		m_markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		m_polylines.add(polyline);
		return polyline;
	}

	public void moveCamera(CameraUpdate update) {
		apply(update);
	}

	public void animateCamera(CameraUpdate update) {
		apply(update);
	}

	//A new target keeps the last zoom
	private void apply(CameraUpdate update) {
		if (update.m_position != null) {
			m_camera = update.m_position;
		} else {
			m_camera = new CameraPosition(update.m_target, m_camera != null ? m_camera.zoom : 0);
		}
	}

	/** The markers added since the last clear, in order. */
	public List<Marker> getMarkers() {
		return m_markers;
	}

	/** The polylines added since the last clear, in order. */
	public List<Polyline> getPolylines() {
		return m_polylines;
	}

	/** The camera's last position, null until the camera was moved. */
	public CameraPosition getCameraPosition() {
		return m_camera;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return m_infoWindowAdapter;
	}
}
