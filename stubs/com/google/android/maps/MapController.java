//Stand-in for the Google Maps v1 MapController: it sets the zoom level and center its MapView keeps.
package com.google.android.maps;

public class MapController {

	private final MapView m_mapView;

	MapController(MapView mapView) {
		m_mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		m_mapView.m_zoom = zoomLevel;
		return m_mapView.m_zoom;
	}

	public void animateTo(GeoPoint point) {
		m_mapView.m_center = point;
	}

	/** Zooms in one level; the center stays, as there is no projection to fix the pixel with. */
	public boolean zoomInFixing(int xPixel, int yPixel) {
		m_mapView.m_zoom++;
		return true;
	}
}
