package com.galdalix.packagebuddy.managers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galdalix.packagebuddy.Variables;
import com.galdalix.utilities.Logger;

/**
 * HTTP access to the tracking script (base 0) and the API folder (base 1).
 * The system property "packagebuddy.server" (e.g. http://127.0.0.1:8080) points both at another server.
 */
public class NetworkManager {
	private static final String TAG = "NetworkManager";

	public static final String SERVER_PROPERTY = "packagebuddy.server";
	private static final String TRACKING_URL = "https://app.tracking-host.example/v2/track.php";
	private static final String API_URL = "https://app.tracker-sync.example/v2/";

	/**
	 * @return the URL of base 0 (tracking script) or 1 (API folder)
	 */
	public static String getBaseUrl(int base) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server != null && !server.equals(""))
			return server + (base == 0 ? "/v2/track.php" : "/v2/");
		return base == 0 ? TRACKING_URL : API_URL;
	}

	public static boolean checkInternetConnection(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Requests a script of one of the two bases
	 * @param slow true for tracking requests, which wait longer for the carrier
	 * @return the reply, or null on failure
	 */
	public static String getResponse(int base, String path, String params, String method, boolean slow) {
		return getResponse(getBaseUrl(base) + path, "", params, method, slow);
	}

	public static String getResponse(String url, String headers, String params, String method, boolean slow) {
		return getResponse(url, headers, params, method, null, true, null, slow);
	}

	/**
	 * @param headers extra request headers, "Name: value" lines
	 * @param params GET: appended after "?"; POST: the form body
	 * @param cookie sent as the Cookie header when given; cookies set by servers are kept by the cookie manager
	 */
	public static String getResponse(String url, String headers, String params, String method, String referer,
			boolean followRedirects, String cookie, boolean slow) {
		byte[] reply = request(url, headers, params, method, referer, followRedirects, cookie, slow);
		try {
			return reply == null ? null : new String(reply, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap getBitmap(String url, String headers, String params, String method, String cookie,
			String referer) {
		byte[] reply = request(url, headers, params, method, referer, true, cookie, false);
		return reply == null ? null : BitmapFactory.decodeByteArray(reply, 0, reply.length);
	}

	private static byte[] request(String url, String headers, String params, String method, String referer,
			boolean followRedirects, String cookie, boolean slow) {
		HttpURLConnection conn = null;
		try {
			boolean post = "POST".equals(method);
			if (!post && params != null && !params.equals(""))
				url += (url.contains("?") ? "&" : "?") + params;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(slow ? 45000 : 15000);
			conn.setInstanceFollowRedirects(followRedirects);
			conn.setRequestMethod(post ? "POST" : "GET");
			if (!Variables.USER_AGENT.equals(""))
				conn.setRequestProperty("User-Agent", Variables.USER_AGENT);
			if (referer != null && !referer.equals(""))
				conn.setRequestProperty("Referer", referer);
			if (cookie != null && !cookie.equals(""))
				conn.setRequestProperty("Cookie", cookie);
			if (headers != null) {
				for (String header : headers.split("\n")) {
					int colon = header.indexOf(':');
					if (colon > 0)
						conn.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
				}
			}
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write((params == null ? "" : params).getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.e(TAG, "HTTP " + conn.getResponseCode() + " from " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				bytes.write(buffer, 0, read);
			in.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			Logger.e(TAG, "Error getting response from " + url, e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Asks the API whether the user's hash is still valid; the script answers "valid" or "invalid"
	 */
	public static boolean isHashValid(int base, String script, String params) {
		String response = getResponse(base, script, params, "POST", false);
		return response != null && response.trim().equals("valid");
	}

	/**
	 * Keeps the cookies servers set (the captcha pages need them) for the following requests
	 */
	public static void startCookieManager(Context ctx) {
		if (!(CookieHandler.getDefault() instanceof CookieManager))
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	/**
	 * Deletes the app's cached files
	 */
	public static void clearCache(Context ctx) {
		File[] files = ctx.getCacheDir().listFiles();
		if (files != null) {
			for (File file : files)
				file.delete();
		}
	}

	/**
	 * Sends an error report on a package to the server
	 * @throws IOException when the server did not take it
	 */
	public static void submitBug(Context ctx, String carrier, String tracknum, String msg) throws IOException {
		String params = "carrier=" + URLEncoder.encode(carrier, "UTF-8")
				+ "&tracknum=" + URLEncoder.encode(tracknum, "UTF-8")
				+ "&msg=" + URLEncoder.encode(msg, "UTF-8");
		if (getResponse(1, "bug_report.php", params, "POST", false) == null)
			throw new IOException("Error report not sent");
	}
}
