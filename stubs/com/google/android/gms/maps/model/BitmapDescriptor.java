//Stand-in for the Google Maps v2 bitmap descriptor: it names the drawable resource of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int m_resourceId;

	BitmapDescriptor(int resourceId) {
		m_resourceId = resourceId;
	}
}
