/*
 * Holds one carrier's parsed tracking result: display colours, a status code, single-valued
 * summary fields, and per-event lists filled by append setters, where index i across the lists
 * describes one event and index 0 is used as the latest. Date and time getters format through Time
 * using caller-supplied format codes h and d. Location getters join only the non-empty parts.
 * getSummaryData and getEventData turn the data into lists of string maps for display. A second
 * dataset attached with appendDataSet supplies a fallback delivery date and the events for carrier
 * index 1.
 */
package com.galdalix.packagebuddy.parsers;

import android.graphics.Color;

import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.utilities.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Storage class that holds a complete dataset for a carrier
 *
 */
public class ParsedTrackingData
{
	/**
	 * Optional second dataset set by appendDataSet; clean() leaves it untouched.
	 */
	private ParsedTrackingData carrier2data;
	
	// Style
	private int backgroundColor;
	private int textColor;
	private int secTextColor;
	private int titleTextColor;
	
	// Status
	private int statusCode;
	
	// Summary Info
	private int numItems;
	private String trackID;
	private String trackSumCity;
	private String trackSumState;
	private String trackSumZip;
	private String trackSumCountry;
	private String trackClass;
	private String trackService;
	private String trackWeight;
	private String trackSignedBy;
	private String trackShipDate;
	private String trackDeliveredAt;
	private String trackDeliveryDate;
	
	// Event Info
	private Vector<String> trackTime;
	private Vector<String> trackDate;
	private Vector<String> trackEvent;
	private Vector<String> trackCity;
	private Vector<String> trackState;
	private Vector<String> trackZip;
	private Vector<String> trackCountry;
	private Vector<String> trackLat;
	private Vector<String> trackLon;
	
	public ParsedTrackingData()
	{
		carrier2data = null;
		
		trackID = null;
		// statusCode stays 0 until setStatusCode is called. getSummaryData compares it with
		// PackageData.DELIVERED_ID to decide whether the delivery date is marked as an estimate.
		statusCode = 0;
		numItems = 0;
		// Colours are ARGB ints with full alpha: opaque black background, light grey body and
		// secondary text, and a white title.
		backgroundColor = 0xff000000;
		textColor = 0xffcccccc;
		secTextColor = 0xffcccccc;
		titleTextColor = 0xffffffff;
		
		// Summary
		trackSumCity = null;
		trackSumState = null;
		trackSumZip = null;
		trackSumCountry = null;
		
		trackClass = null;
		trackService = null;
		trackWeight = null;
		
		trackSignedBy = null;
		trackShipDate = null;
		trackDeliveredAt = null;
		trackDeliveryDate = null;
		
		// Events
		trackTime = new Vector<String>();
		// Each event list grows only through its own setter, so the lists can differ in length.
		// Every indexed getter checks against its own list and returns an empty string past that
		// list's end.
		trackDate = new Vector<String>();
		trackEvent = new Vector<String>();	
		
		trackCity = new Vector<String>();	
		trackState = new Vector<String>();
		trackZip = new Vector<String>();
		trackCountry = new Vector<String>();
					
		trackLat = new Vector<String>();
		trackLon = new Vector<String>();
	}
	
	/**
	 * Counts events by trackEvent alone, so this is the row driver for getEventData even when
	 * other lists are shorter.
	 */
	public int getSize()
	{
		return trackEvent.size();
	}
	
	/**
	 * numItems is set only as a side effect of getSummaryData, so this returns 0 until that method
	 * has produced a list.
	 */
	public int numSummaryItems()
	{
		return numItems;
	}
	
	public int getBackgroundColor()
	{
		return backgroundColor;
	}
	
	public int getTitleTextColor()
	{
		return titleTextColor;
	}
	
	public int getTextColor()
	{
		return textColor;
	}
	
	public int getSecTextColor()
	{
		return secTextColor;
	}
	
	public int getStatusCode()
	{
		return statusCode;
	}
	
	/**
	 * Builds two lines: the date formatted with code 0, a newline, then the event text. Either
	 * part may be empty.
	 */
	public String getInfo(int i)
	{
		String s = "";
		s += getDate(i, 0) + "\n";
		s += getEvent(i);
		return s;
	}
	
	
	public String getService()
	{
		return trackService;
	}
	
	public String getPkgClass()
	{
		return trackClass;
	}
	
	public String getWeight()
	{
		return trackWeight;
	}
	
	public String getSignedBy()
	{
		return trackSignedBy;
	}
	
	public String getDeliveredAt()
	{
		return trackDeliveredAt;
	}
	
	public String getShipDate()
	{
		return trackShipDate;
	}
	
	public String getDeliveryDate()
	{
		return trackDeliveryDate;
	}
	
	/**
	 * The index argument is ignored, because summary fields hold a single value each.
	 */
	public String getSumCity(int i)
	{
		return trackSumCity;
	}
	
	public String getSumState(int i)
	{
		return trackSumState;
	}
	
	public String getSumZip(int i)
	{
		return trackSumZip;
	}
	
	public String getSumCountry(int i)
	{
		return trackSumCountry;
	}
	
	public String getTrackID()
	{
		return trackID;
	}
	
	public void setBackgroundColor(String s)
	{
		// Color.parseColor throws IllegalArgumentException for a string it does not recognise.
		backgroundColor = Color.parseColor(s);
	}
	
	public void setTitleTextColor(String s)
	{
		titleTextColor = Color.parseColor(s);
	}
	
	public void setTextColor(String s)
	{
		textColor = Color.parseColor(s);
	}
	
	public void setSecTextColor(String s)
	{
		secTextColor = Color.parseColor(s);
	}
	
	public void setStatusCode(String s)
	{
		// Throws NumberFormatException on non-numeric input.
		statusCode = Integer.parseInt(s);
	}
	
	public void setService(String s)
	{
		trackService = s;
	}
	
	public void setClass(String s)
	{
		trackClass = s;
	}
	
	public void setWeight(String s)
	{
		trackWeight = s;
	}
	
	public void setSignedBy(String s)
	{
		trackSignedBy = s;
	}
	
	public void setDeliveredAt(String s)
	{
		trackDeliveredAt = s;
	}
	
	public void setShipDate(String s)
	{
		trackShipDate = s;
	}
	
	public void setDeliveryDate(String s)
	{
		trackDeliveryDate = s;
	}
	
	public void setLon(String s)
	{
		trackLon.addElement(s);
	}
	public void setSumCity(String s)
	{
		trackSumCity = s;
	}
	public void setSumState(String s)
	{
		trackSumState = s;
	}
	
	public void setSumZip(String s)
	{
		trackSumZip = s;
	}
	
	public void setSumCountry(String s)
	{
		trackSumCountry = s;
	}
	
	public void setTrackID(String s)
	{
		trackID = s;
	}
	
	public void setLat(String l)
	{
		trackLat.addElement(l);
	}
	
	public void setCountry(String c)
	{
		trackCountry.addElement(c);
	}
	
	public void setZip(String z)
	{
		trackZip.addElement(z);
	}

	public void setState(String s)
	{
		trackState.addElement(s);
	}
	
	public void setCity(String c)
	{
		trackCity.addElement(c);
	}

	public void setEvent(String e)
	{
		trackEvent.addElement(e);
	}

	public void setDate(String d)
	{
		trackDate.addElement(d);
	}

	public void setTime(String t)
	{
		trackTime.addElement(t);
	}
	
	/**
	 * Only the event lists are cleared and nulled; summary fields, colours and carrier2data
	 * remain. After this, getSize, every event getter and both list builders throw
	 * NullPointerException.
	 */
	public void clean()
	{
		trackTime.clear();
		trackDate.clear();
		trackEvent.clear();
		trackCity.clear();
		trackState.clear();
		trackZip.clear();
		trackCountry.clear();
		trackLat.clear();
		trackLon.clear();
		
		trackTime = null;
		trackDate = null;
		trackEvent = null;
		trackCity = null;
		trackState = null;
		trackZip = null;
		trackCountry = null;
		trackLat = null;
		trackLon = null;
	}
	
	public void appendDataSet(ParsedTrackingData data)
	{
		carrier2data = data;
	}	
	
	public ParsedTrackingData getExtraDataSet()
	{
		return carrier2data;
	}
	
	/**
	 * Builds "event - location - date time" from index 0, with h and d passed through to Time as
	 * format codes. For example, event "Delivered" in city "Reno", state "NV" gives "Delivered -
	 * Reno, NV - " followed by the date and time. The separators are added even when location or
	 * date is empty. With no events it returns "No Status".
	 */
	public String getLatestStatus(int h, int d)
	{
		String s = "";
		
		if (trackEvent.size() > 0) {
			s += trackEvent.elementAt(0);
			s += " - " + getLocation(0);
			s += " - " + getDate(0, d);
			s += " " + getTime(0, h);
		} else {
			s = "No Status";
		}
		
		return s;
	}

	public String getLastestStatusDTTM(int h, int d)
	{
		// Uses the same index-0 date and time as getLatestStatus, but returns null rather than
		// text when there are no events.
		String s = null;
		
		if (trackEvent.size() > 0) {
			s = getDate(0, d) + " " + getTime(0, h);
		}
		
		return s;
	}

	public String getTime(int idx, int h)
	{
		// An index past the time list returns an empty string without calling Time.
		if (idx >= trackTime.size()) {
			return "";
		} else {
			return Time.convertTime(trackTime.elementAt(idx), h);
		}
	}

	public String getDate(int idx, int d)
	{
		// A stored empty date also short-circuits to an empty string, so Time.convertDate never
		// sees it. An empty result matches getEventData's initial curDate, so leading undated
		// events get no date header.
		if (idx >= trackDate.size() || trackDate.elementAt(idx).equals("")) {
			return "";
		} else {
			return Time.convertDate(trackDate.elementAt(idx), d);
		}
	}

	public String getEvent(int idx)
	{
		if (idx >= trackEvent.size()) {
			return "";
		} else {
			return trackEvent.elementAt(idx);
		}
	}
	
	public String getCity(int idx)
	{
		if (idx >= trackCity.size()) {
			return "";
		} else {
			return trackCity.elementAt(idx);
		}
	}
	
	public String getState(int idx)
	{
		if (idx >= trackState.size()) {
			return "";
		} else {
			return trackState.elementAt(idx);
		}
	}
	
	public String getZip(int idx)
	{
		if (idx >= trackZip.size()) {
			return "";
		} else {
			return trackZip.elementAt(idx);
		}
	}
	public String getCountry(int idx)
	{
		if (idx >= trackCountry.size()) {
			return "";
		} else {
			return trackCountry.elementAt(idx);
		}
	}
	
	public String getLat(int idx)
	{
		if (idx >= trackLat.size()) {
			return "";
		} else {
			return trackLat.elementAt(idx);
		}
	}
	
	public String getLon(int idx)
	{
		if (idx >= trackLon.size()) {
			return "";
		} else {
			return trackLon.elementAt(idx);
		}
	}
	
	/**
	 * Joins city, then state after ", ", zip after a space, and country after a space, skipping
	 * null or empty parts so no stray separator appears. For example, city "", state "NV", zip
	 * "89501", country "US" gives "NV 89501 US"; all parts empty gives "".
	 */
	public String getLocation(int idx)
	{
		String s = "";
		s = addString(s, getCity(idx), "");
		s = addString(s, getState(idx), ", ");
		s = addString(s, getZip(idx), " ");
		s = addString(s, getCountry(idx), " ");
		return s;
	}
	

	/*
	 * Build lists
	 */
	
	public List<HashMap<String, String>> getSummaryData(String carrier, String carrier2, String tracknum, int h, int d)
	{
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		
		// With no events the result is null even if summary fields are set, and numItems keeps its
		// previous value.
		if (getSize() <= 0) {
			return null;
		}
		
		String dest = "";
		// The destination uses the summary fields and puts country before zip, the reverse of
		// getLocation's order.
		dest = addString(dest, trackSumCity, "");
		dest = addString(dest, trackSumState, ", ");
		dest = addString(dest, trackSumCountry, " ");
		dest = addString(dest, trackSumZip, " ");
		
		// Labels begin with a space. appendToList skips any row whose value is null or empty, so
		// the list length depends on the data.
		data = appendToList(" Carrier", carrier, data, false);
		data = appendToList(" Tracking #", tracknum, data, false);
		data = appendToList(" Status", getEvent(0), data, false);
		
		// The local delivery date is tried first. Only when it converts to an empty string is the
		// attached dataset's delivery date used. Either way "(Est.)" is appended directly, with no
		// space, unless statusCode equals DELIVERED_ID.
		String deliveryDate = Time.convertDttm(trackDeliveryDate, h, d);
		String est = (statusCode == PackageData.DELIVERED_ID) ? "" : "(Est.)"; // No estimate
		
		if (!deliveryDate.equals("")) {
			deliveryDate += est;
		} else {
			if (carrier2data != null) {
				deliveryDate = Time.convertDttm(carrier2data.getDeliveryDate(), h, d);
				if (!deliveryDate.equals("")) {
					deliveryDate += est;
				}
			}
		}
		
		data = appendToList(" Destination", dest, data, false);
		data = appendToList(" Ship Date", Time.convertDate(trackShipDate, d), data, false);
		data = appendToList(" Delivery Date", deliveryDate, data, false);
		data = appendToList(" Signed For By", trackSignedBy, data, false);
		data = appendToList(" Pkg. Location", trackDeliveredAt, data, false);
		data = appendToList(" Class", trackClass, data, false);
		data = appendToList(" Service(s)", trackService, data, false);
		data = appendToList(" Weight", trackWeight, data, false);
		// Eleven rows can be added, so with every value present numItems is 10, one less than the
		// row count.
		numItems = data.size() - 1;
		
		return data;
	}
	
	/**
	 * carrier 0 lists this object's events and 1 lists the attached dataset's; any other value
	 * returns an empty list rather than null. Each change of formatted date inserts a header row
	 * holding only the date, followed by one row per event with time, event and location. All four
	 * keys are always present. For example, events dated D1, D1, D2 produce: header D1, event 0,
	 * event 1, header D2, event 2.
	 */
	public List<HashMap<String, String>> getEventData(int carrier, String trackNum, int h, int d)
	{
		String curDate = "";
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		
		if (carrier == 0) {
			if (getSize() <= 0) {
				return null;
			}
		
			// Iterates over trackEvent's length, so shorter lists for time, date or location
			// simply yield empty strings through their getters.
			for (int i = 0; i < trackEvent.size(); i++) {
				if (!getDate(i, d).equals(curDate)) {
					curDate = getDate(i, d);
					map = new HashMap<String, String>();
					
					map.put("date", getDate(i, d));
					map.put("time", "");
					map.put("event", "");
					map.put("location", "");
					data.add(map);
				}
				
				map = new HashMap<String, String>();
				map.put("date", "");
				map.put("time", getTime(i, h));
				map.put("event", getEvent(i));
				map.put("location", getLocation(i));
				data.add(map);
			}
		} else if (carrier == 1) {
			if (carrier2data == null || carrier2data.getSize() <= 0)  {
				return null;
			}
			
			for (int i = 0; i < carrier2data.getSize(); i++) {
				if (!carrier2data.getDate(i, d).equals(curDate)) {
					curDate = carrier2data.getDate(i, d);
					map = new HashMap<String, String>();
					
					map.put("date", carrier2data.getDate(i, d));
					map.put("time", "");
					map.put("event", "");
					map.put("location", "");
					data.add(map);
				}
				
				map = new HashMap<String, String>();
				map.put("date", "");
				map.put("time", carrier2data.getTime(i, h));
				map.put("event", carrier2data.getEvent(i));
				map.put("location", carrier2data.getLocation(i));
				data.add(map);
			}
		}
		
		return data;
	}
	
	
	// Local utils
	private String addString(String str, String elem, String alt)
	{
		if (elem != null && !elem.equals("")) {
			if (str.length() > 0) {
				str += alt;
			}
			str += elem;
		}
		return str;
	}
	
	/**
	 * Adds a col_1/col_2 row and returns the same list it was given. Every call here passes false
	 * for a, so rows appear only for non-empty values.
	 */
	private List<HashMap<String, String>> appendToList(String col1, String col2, List<HashMap<String, String>> data, boolean a)
	{
		// && binds tighter than ||, so this reads as (col2 non-empty) || a. With a true, the row
		// is added with an empty col_2.
		if (col2 != null && !col2.equals("") || a) {
			String c2 = (a) ? "" : col2;
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("col_1", col1);
			map.put("col_2", c2);
			data.add(map);
		}
		return data;
	}
}
