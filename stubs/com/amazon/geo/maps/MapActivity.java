//Stand-in for the Amazon maps MapActivity (a renderer stand-in): a plain Activity that asks isRouteDisplayed.
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
