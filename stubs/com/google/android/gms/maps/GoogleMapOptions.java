//Stand-in for the Google Maps v2 map options: the setters the app calls, which change nothing here.
package com.google.android.gms.maps;

public class GoogleMapOptions {

	public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
		return this;
	}

	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		return this;
	}
}
