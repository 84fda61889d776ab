//Stand-in for the Google Maps v1 MapActivity (a renderer stand-in): a plain Activity that asks isRouteDisplayed.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
