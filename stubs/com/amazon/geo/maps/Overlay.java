//Stand-in for the Amazon maps Overlay: the base of what MapView.getOverlays holds.
package com.amazon.geo.maps;

public abstract class Overlay {
}
