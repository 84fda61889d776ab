//Stand-in for the Google Maps v2 polyline: the points GoogleMap.addPolyline was given.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> m_points;

	public Polyline(PolylineOptions options) {
		m_points = new ArrayList<LatLng>(options.m_points);
	}

	public List<LatLng> getPoints() {
		return m_points;
	}
}
