package com.galdalix.push;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import com.galdalix.packagebuddy.managers.NetworkManager;

/**
 * Base of the push managers: posts registration data to the push server.
 */
public class PushManager {
	/** Used by the managers for the retry backoff */
	protected static Random random = new Random();

	/** The push server's endpoint; the app's one server setting points it at another host too */
	public static URL url(String endpoint) throws MalformedURLException {
		String server = System.getProperty(NetworkManager.SERVER_PROPERTY);
		if (server != null && !server.equals(""))
			endpoint = server + new URL(endpoint).getPath();
		return new URL(endpoint);
	}

	/**
	 * Issues a form POST of the URL-encoded params to the endpoint.
	 * 
	 * @throws IOException when the post fails or the server answers other than 200
	 */
	protected static void post(String endpoint, Map<String, String> params) throws IOException {
		//Build the body as name=value pairs joined by '&'
		StringBuilder body = new StringBuilder();
		Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> param = iterator.next();
			body.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			if (iterator.hasNext())
				body.append('&');
		}
		byte[] bytes = body.toString().getBytes("UTF-8");

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url(endpoint).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			int status = conn.getResponseCode();
			if (status != 200)
				throw new IOException("Post failed with error code " + status);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
