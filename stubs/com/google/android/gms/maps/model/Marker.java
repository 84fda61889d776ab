//Stand-in for the Google Maps v2 marker: what GoogleMap.addMarker was given.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng m_position;
	private final String m_title;
	private final String m_snippet;

	public Marker(MarkerOptions options) {
		m_position = options.m_position;
		m_title = options.m_title;
		m_snippet = options.m_snippet;
	}

	public LatLng getPosition() {
		return m_position;
	}

	public String getTitle() {
		return m_title;
	}

	public String getSnippet() {
		return m_snippet;
	}
}
