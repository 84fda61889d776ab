//Stand-in for the Google Maps v1 OverlayItem: a point with a title, a snippet and an optional marker drawable.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint m_point;
	private final String m_title;
	private final String m_snippet;
	private Drawable m_marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		m_point = point;
		m_title = title;
		m_snippet = snippet;
	}

	public void setMarker(Drawable marker) {
		m_marker = marker;
	}

	public String getTitle() {
		return m_title;
	}

	public String getSnippet() {
		return m_snippet;
	}

	public GeoPoint getPoint() {
		return m_point;
	}
}
