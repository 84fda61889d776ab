package com.galdalix.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectionDetector {
	private Context m_context;

	public ConnectionDetector(Context context) {
		m_context = context;
	}

	/**
	 * @return true when the active network is connected or connecting
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			return info != null && info.isConnectedOrConnecting();
		}
		return false;
	}
}
