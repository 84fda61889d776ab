//Stand-in for the Google Maps v1 MapView (a renderer stand-in; it draws nothing): a ViewGroup from a layout that keeps its
//overlays, zoom level and center so a test can read them.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private final List<Overlay> m_overlays = new ArrayList<Overlay>();
	private final MapController m_controller = new MapController(this);
	int m_zoom = 1;
	GeoPoint m_center = new GeoPoint(0, 0);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public MapController getController() {
		return m_controller;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	/** The overlays on the map; callers add to and clear this list. */
	public List<Overlay> getOverlays() {
		return m_overlays;
	}

	public int getZoomLevel() {
		return m_zoom;
	}

	public GeoPoint getMapCenter() {
		return m_center;
	}
}
