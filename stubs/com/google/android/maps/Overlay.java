//Stand-in for the Google Maps v1 Overlay: the base of what MapView.getOverlays holds.
package com.google.android.maps;

public abstract class Overlay {
}
