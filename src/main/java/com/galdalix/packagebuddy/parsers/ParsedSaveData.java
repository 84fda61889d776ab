/*
 * Writes parsed settings straight into the app's default SharedPreferences, one key per call, and
 * gathers parsed PackageData objects into a list for lookup by index. Each apply method parses the
 * string to its type before editing, so a malformed number throws before anything is written.
 */
package com.galdalix.packagebuddy.parsers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.galdalix.packagebuddy.utilities.PackageData;

import java.util.Vector;

/**
 * Save Data Container
 *
 */
public class ParsedSaveData
{
	private SharedPreferences prefs;
	private Vector<PackageData> packages;

	public ParsedSaveData(Context c)
	{
		packages = new Vector<PackageData>();
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
	}

	public void applyBoolSetting(String pref, String val)
	{
		Editor e = prefs.edit();
		e.putBoolean(pref, Boolean.parseBoolean(val));
		// commit() writes synchronously on the calling thread, and its success flag is not checked
		// here.
		e.commit();
	}

	public void applyIntSetting(String pref, String val)
	{
		Editor e = prefs.edit();
		e.putInt(pref, Integer.parseInt(val));
		e.commit();
	}

	public void applyLongSetting(String pref, String val)
	{
		Editor e = prefs.edit();
		e.putLong(pref, Long.parseLong(val));
		e.commit();
	}
	
	public void applyFloatSetting(String pref, String val)
	{
		Editor e = prefs.edit();
		e.putFloat(pref, Float.parseFloat(val));
		e.commit();
	}

	public void applyStringSetting(String pref, String val)
	{
		Editor e = prefs.edit();
		e.putString(pref, val);
		e.commit();
	}

	public int getPackageCount()
	{
		return packages.size();
	}

	public void addPackage(PackageData pkg)
	{
		packages.addElement(pkg);
	}

	public PackageData getPackage(int i)
	{
		// An out-of-range index returns null, so callers must null-check.
		if (i >= packages.size()) {
			return null;
		} else {
			return packages.elementAt(i);
		}
	}
	
	/**
	 * After clean the package list is null, but settings already committed stay in preferences.
	 */
	public void clean() {
		packages.clear();
		packages = null;
	}

}
