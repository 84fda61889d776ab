//Stand-in for the Google Maps v2 polyline options: the points, width and colour of a line to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> m_points = new ArrayList<LatLng>();
	float m_width;
	int m_color;

	public PolylineOptions add(LatLng... points) {
		Collections.addAll(m_points, points);
		return this;
	}

	public PolylineOptions width(float width) {
		m_width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		m_color = color;
		return this;
	}
}
