/*
 * Static wrappers over android.util.Log. Each call is written only if the shared level is at or
 * below the call's priority. A null tag becomes the default tag, and String.valueOf turns a null
 * message into "null".
 */
package com.galdalix.utilities;

import android.util.Log;

/**
 * Static logging helper; messages below the level set by setLevel are dropped.
 */
public class Logger {
	private static final String DEFAULT_TAG = "PackageBuddy";
	/**
	 * Starts at ERROR, so d, i and w stay silent until setLevel lowers it; Log.DEBUG lets every
	 * method through.
	 */
	private static int m_level = Log.ERROR;

	/**
	 * Sets the lowest android.util.Log level that is written
	 */
	public static void setLevel(int level) {
		m_level = level;
	}

	public static void d(String msg) {
		d(DEFAULT_TAG, msg);
	}

	public static void d(String tag, String msg) {
		d(tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (m_level <= Log.DEBUG)
			Log.d(tag(tag), String.valueOf(msg), tr);
	}

	public static void i(String msg) {
		if (m_level <= Log.INFO)
			Log.i(DEFAULT_TAG, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (m_level <= Log.WARN)
			Log.w(tag(tag), String.valueOf(msg));
	}

	public static void e(String msg) {
		e(DEFAULT_TAG, msg, null);
	}

	public static void e(String msg, Throwable tr) {
		e(DEFAULT_TAG, msg, tr);
	}

	public static void e(String tag, String msg) {
		e(tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (m_level <= Log.ERROR)
			Log.e(tag(tag), String.valueOf(msg), tr);
	}

	/**
	 * Log needs a tag, so null falls back to the default.
	 */
	private static String tag(String tag) {
		return tag == null ? DEFAULT_TAG : tag;
	}
}
