//Stand-in for the Google Maps v2 marker options: position, title, snippet and icon of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng m_position;
	String m_title;
	String m_snippet;
	BitmapDescriptor m_icon;

	public MarkerOptions position(LatLng position) {
		m_position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		m_title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		m_snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		m_icon = icon;
		return this;
	}
}
