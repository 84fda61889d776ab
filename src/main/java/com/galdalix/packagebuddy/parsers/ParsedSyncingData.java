/*
 * Gathers parsed PackageData into two separate lists: packages to keep and packages to remove.
 * Each list is appended by its own setter and read back by index alongside a count method. An
 * index past the end of either list returns null.
 */
package com.galdalix.packagebuddy.parsers;

import com.galdalix.packagebuddy.utilities.PackageData;

import java.util.Vector;

/**
 * Container for parsed syncing data: packages to keep and packages to remove
 *
 */
public class ParsedSyncingData
{
	private Vector<PackageData> packages;
	private Vector<PackageData> remove;

	public ParsedSyncingData()
	{
		packages = new Vector<PackageData>();
		remove = new Vector<PackageData>();
	}

	public void setPackage(PackageData pkg)
	{
		packages.addElement(pkg);
	}
	
	public void setRemove(PackageData pkg)
	{
		remove.addElement(pkg);
	}
	
	public int getNumPackages()
	{
		return packages.size();
	}
	
	public int getNumRemoves()
	{
		return remove.size();
	}
	
	public PackageData getPackage(int i)
	{
		if (i >= packages.size()) {
			return null;
		} else {
			return packages.elementAt(i);
		}
	}
	
	public PackageData getRemove(int i)
	{
		if (i >= remove.size()) {
			return null;
		} else {
			return remove.elementAt(i);
		}
	}
	
	/**
	 * Drops both lists, so every later call on this object throws NullPointerException.
	 */
	public void clean()
	{
		packages.clear();
		packages = null;
		remove.clear();
		remove = null;
	}
}
