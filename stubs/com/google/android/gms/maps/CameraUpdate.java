//Stand-in for the Google Maps v2 camera update: a new target, or a whole camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng m_target;
	final CameraPosition m_position;

	CameraUpdate(LatLng target, CameraPosition position) {
		m_target = target;
		m_position = position;
	}
}
