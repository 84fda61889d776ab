//Stand-in for the Google Play services availability check: it always answers SUCCESS, so Main picks Maps v2.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
