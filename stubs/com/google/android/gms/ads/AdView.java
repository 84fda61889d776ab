//Stand-in for the Google Mobile Ads banner view (no ad service here): an empty view that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A banner view usable from a layout; it shows no ad.
 */
public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		//No ad service to ask
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
