/*
 * Collects latitude and longitude strings in two separate lists. The setters append to them one at
 * a time and the getters read them back by index. An index past the end returns an empty string.
 */
package com.galdalix.packagebuddy.parsers;

import java.util.Vector;

/**
 * Holds parsed latitude/longitude points
 * 
 */
public class ParsedMappingData
{
	private Vector<String> trackLon;
	private Vector<String> trackLat;
	
	public ParsedMappingData()
	{
		trackLon = new Vector<String>();
		trackLat = new Vector<String>();
	}
	
	public void setLat(String l)
	{
		trackLat.addElement(l);
	}
	
	public void setLon(String l)
	{
		trackLon.addElement(l);
	}
	
	public String getLat(int i)
	{
		if (i >= trackLat.size()) {
			return "";
		} else {
			return trackLat.elementAt(i);
		}
	}
	
	public String getLon(int i)
	{
		if (i >= trackLon.size()) {
			return "";
		} else {
			return trackLon.elementAt(i);
		}
	}
	
	/**
	 * Empties both lists and then nulls them, so any later set or get call on this object throws
	 * NullPointerException.
	 */
	public void clean()
	{
		trackLon.clear();
		trackLat.clear();
		trackLon = null;
		trackLat = null;
	}
}
