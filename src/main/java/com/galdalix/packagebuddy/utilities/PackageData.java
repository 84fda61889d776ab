package com.galdalix.packagebuddy.utilities;

import android.database.Cursor;

import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.utilities.FileIOManager;
import com.galdalix.utilities.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * This is a class for storing data on a package
 */
public class PackageData 
{	
	/* 
	 * Initiate a few required String variables
	 */
	public final String TAG = this.getClass().getSimpleName();

	/*
	 * Initiate a few useful packaged related defaults
	 */
	public static final int NO_STATUS_ID = 0;
	public static final int TRANSIT_ID = 1;
	public static final int DELIVERED_ID = 2;
	public static final int RETURNED_ID = 3;
	
	/*
	 * Initiate the internal package data variables
	 */
	private int 	m_id = 0;					// local ID (corresponds to tableID)
	private int 	m_userID = -1;				// Server user ID (identifies user on server database)
	private String 	m_cloudID = "";				// Server ID (corresponds to the cloud server)
	
	private long	m_timestamp = -1;			// When the local package record was created or changed
	private String	m_tracknum = "";			// Tracking number of this package
	private String	m_description = "";			// Description of this package
	private String	m_carrier = "";				// Name of the carrier (UPS, USPS, etc)
	private int 	m_carrierCode = 0;			// Carrier code (numeric identifier of this carrier)
	private String	m_status = "Unknown";		// Current String package status, descriptive	
	private int		m_statusCode = -1;			// Corresponding code for current package status
	private boolean m_isReceiving = true;		// Flag for whether we are receiving this package or sending it
	private boolean m_isArchived = false;		// Flag for whether the package is archived or not
	private String 	m_details = "";				// Tracking details for this package
	/**
	 * Boxed, so setDTTM may store null. toXML writes a null value as -1, the same as this default.
	 */
	private Long	m_dttm = (long) -1;			// Timestamp of when these details were last updated
	
	private String	m_hash = "";				// Identifying checksum string of this package
	
	private String	m_carrier2 = "";			// Name of the carrier2 (secondary carrier)
	private int 	m_carrier2Code = -1;		// Carrier code for carrier2 (secondary carrier)
	private String 	m_details2 = "";			// Tracking details from carrier2

	private int 	m_etaDays = 998;			// Number of days until estimated delivery
	private String	m_etaDesc = "";				// Description of estimated delivery information
	
	/**
	 * Default constructor
	 */
	public PackageData()
	{
		// Do nothing
	}
	
	/**
	 * Package constructor. 
	 * @param jsonObj JSONObject package from server
	 */
	public PackageData(JSONObject jsonObj)
	{
		setFromJSONObject(jsonObj);
	}
	
	/**
	 * Package constructor. 
	 * @param c Database cursor data in tuple corresponding to this package
	 */
	public PackageData(Cursor c)
	{
		setFromCursor(c);
	}

	/**
	 * Package constructor.
	 * @param packageData PackageData object from which to fill this object
	 */
	public PackageData(PackageData packageData)
	{
		setFromPackageData(packageData);
	}
	
	// Getters
	/**
	 * Get the internal database ID of this package
	 * @return Package's ID
	 */
	public int getID()					{ return m_id; }
	
	/**
	 * Get the user ID corresponding to the server's user ID
	 * @return Package's user ID
	 */
	public int getUserID()				{ return m_userID; }
	
	/**
	 * Get the cloud server's ID for this package
	 * @return Package's cloudID
	 */
	public String getCloudID()			{ return m_cloudID; }
	
	/**
	 * Return the timestamp of when the package was last modified locally
	 * @return Package modified date
	 */
	public long getTimestamp()			{ return m_timestamp; }
	
	/** 
	 * @return the tracking number
	 */
	public String getTracknum()			{ return m_tracknum; }
	
	/**
	 * @return formatted tracking number (no preceding T)
	 */
	public String getRealTracknum()		
	{ 
		// Always drops the first character, which holds the "T" prefix that setFromJSONObject
		// adds: "T1Z999" gives "1Z999". A value of length 0 or 1 gives "".
		return m_tracknum.length() > 1 ? m_tracknum.substring(1, m_tracknum.length()) : "";
	}
	
	/**
	 * @return the package description
	 */
	public String getDescription()		{ return m_description; }
	
	/**
	 * @return carrier used for this package
	 */
	public String getCarrier()			{ return m_carrier; }
	
	/**
	 * @return carrier code of the package's carrier
	 */
	public int getCarrierCode()			{ return m_carrierCode; }

	/**
	 * @return sortable index denoting position of the carrier, -1 if not found
	 */
	public int getCarrierCodeIndex()	
	{ 
		// Looks up by the exact stored name. setCarrier lowercases it, but the cursor and JSON
		// paths store it as given. Returns the carrier's order, not an array position.
		return CarrierManager.MAP_CARRIERS.get(m_carrier) != null ? CarrierManager.MAP_CARRIERS.get(m_carrier).getOrder() : -1;
	}
	
	/**
	 * @return String status of the package (descriptive)
	 */
	public String getStatus()			{ return m_status; }
	
	/**
	 * @return integer code of the package status
	 */
	public int getStatusCode()			{ return m_statusCode; }
	
	/**
	 * @return boolean, true if package is being received
	 */
	public boolean isReceiving()		{ return m_isReceiving; }
	
	/**
	 * @return boolean, true if package is archived
	 */
	public boolean isArchived()			{ return m_isArchived; }	
	
	/**
	 * @return String tracking details
	 */
	public String getDetails()			{ return m_details; }
	
	/**
	 * @return timestamp of the details being last updated
	 */
	public Long getDTTM()				{ return m_dttm; }	
	
	/**
	 * @return carrier2 used for package (not necessarily populated)
	 */
	public String getCarrier2()			{ return m_carrier2; }
	
	/**
	 * @return carrier code for package (not necessarily populated)
	 */
	public int getCarrier2Code()		{ return m_carrier2Code; }
	
	/**
	 * @return sortable index denoting position of carrier2, -1 if not found
	 */
	public int getCarrier2CodeIndex()	
	{ 
		// Same lookup for carrier2. setCarrier2 does not lowercase, so the name must already match
		// a MAP_CARRIERS key.
		return CarrierManager.MAP_CARRIERS.get(m_carrier2) != null ? CarrierManager.MAP_CARRIERS.get(m_carrier2).getOrder() : -1;
	}
	
	/**
	 * @return String tracking details for package carrier2
	 */
	public String getDetails2()			{ return m_details2; }
	
	/**
	 * @return Number of days until ETA
	 */
	public int getETA()					{ return m_etaDays; }
	
	/**
	 * @return String description of estimated arrival
	 */
	public String getETADesc()			{ return m_etaDesc; }	
	
	// Setters
	/**
	 * Set the internal database ID of the package.
	 * @param id Package's ID
	 */
	public void setID(int id)				{ m_id = id; }
	
	/**
	 * Set the user ID used when syncing with cloud server.
	 * @param id Package's user ID
	 */
	public void setUserID(int id)			{ m_userID = id; }
	
	/**
	 * Set the cloud server's ID for this package.
	 * @param code Server ID
	 */
	public void setCloudID(String code)		{ m_cloudID = code.toUpperCase(); }
	
	/**
	 * Set the timestamp of when the package was last modified locally.
	 * @param time
	 */
	public void setTimestamp(long time)		{ m_timestamp = time; }
	
	/** 
	 * Set the tracking number.
	 * @param str
	 */
	public void setTracknum(String str)		{ m_tracknum = str.replaceAll("[^-a-zA-Z0-9]+","").toUpperCase(); }
	
	/**
	 * Set the package description
	 * @param str
	 */
	public void setDescription(String str)	{ m_description = str; }
	
	/**
	 * Set the carrier
	 * @param str
	 */
	public void setCarrier(String str)		{ m_carrier = str.toLowerCase(); }
	
	/**
	 * Set the carrier code
	 */
	public void setCarrierCode(int code)	{ m_carrierCode = code; }
	
	/**
	 * Set the status
	 * @param str
	 */
	public void setStatus(String str)		{ m_status = str; }
	
	/**
	 * Set the status code
	 * @param code
	 */
	public void setStatusCode(int code)		{ m_statusCode = code; }
	
	/**
	 * Set whether we are receiving this package
	 * @param bool
	 */
	public void setRecieving(boolean bool)	{ m_isReceiving = bool; }
	
	/**
	 * Set whether the package is archived.
	 * @param bool
	 */
	public void setArchived(boolean bool)	{ m_isArchived = bool; }
	
	/**
	 * Set the details
	 * @param str
	 */
	public void setDetails(String str)		{ m_details = str; } 
	
	/**
	 * Set the details timestamp
	 * @param num
	 */
	public void setDTTM(Long num)			{ m_dttm = num; }	
	
	/**
	 * Set the carrier2
	 * @param str
	 */
	public void setCarrier2(String str)		{ m_carrier2 = str; }
	
	/**
	 * Set the carrier2 code
	 */
	public void setCarrier2Code(int code)	{ m_carrier2Code = code; }
	
	/**
	 * Set the carrier2 details
	 * @param str
	 */
	public void setDetails2(String str)		{ m_details2 = str; }

	/**
	 * Set the number of days until estimated arrival
	 * @param days number of days until estimated arrival
	 */
	public void setETA(int days)			{ m_etaDays = days; }
	
	/**
	 * Set the description of estimated arrival
	 * @param desc description of estimated arrival
	 */
	public void setETADesc(String desc)		{ m_etaDesc = desc; }	
	
	// Hashes
	/**
	 * Sets the checksum hash value for this package
	 * @param str
	 */
	public void setHash (String str)	{ m_hash = str; }
	
	/**
	 * Get the checksum hash of this package, computed from the description and flags if not set
	 * @return hash string
	 */
	public String getHash ()
	{
		// The empty string means "not computed". The hash is built once and cached, so later
		// changes to the description or flags do not change it until setHash("") clears it.
		// Example: description "Book", receiving, not archived gives md5("Book10").
		if ( m_hash.equals("") )
		{
			String isReceivingStr = m_isReceiving ? "1" : "0";
			String isArchivedStr = m_isArchived ? "1" : "0";
			m_hash = FileIOManager.md5(m_description + isReceivingStr + isArchivedStr);
		}

		return m_hash;
	}
	
	/**
	 * Set all package values using a cursor from the database
	 * @param c
	 */
	public void setFromCursor (Cursor c) 
	{
		// The cursor must be on a row and have every column named here. This leaves m_hash,
		// m_etaDays and m_etaDesc unchanged. The tracking number is taken as stored, prefix
		// included.
		m_id = c.getInt(c.getColumnIndex("_id"));
		m_userID = c.getInt(c.getColumnIndex("user_id"));
		m_cloudID = c.getString(c.getColumnIndex("code"));
		m_timestamp = c.getLong(c.getColumnIndex("timestamp"));
		m_tracknum = c.getString(c.getColumnIndex("tracknum"));
		m_description = c.getString(c.getColumnIndex("description"));		
		
		m_carrier = c.getString(c.getColumnIndex("carrier"));
		m_carrierCode = c.getInt(c.getColumnIndex("carrier_code"));
		m_status = c.getString(c.getColumnIndex("status"));
		m_statusCode = c.getInt(c.getColumnIndex("status_code"));
		
		// The flags are stored as integers; any positive value counts as true.
		m_isReceiving = c.getInt(c.getColumnIndex("receive")) > 0;
		m_isArchived = c.getInt(c.getColumnIndex("archived")) > 0;
		m_details = c.getString(c.getColumnIndex("details"));
		m_dttm = c.getLong(c.getColumnIndex("dttm"));
		m_carrier2 = c.getString(c.getColumnIndex("carrier2"));
		m_carrier2Code = c.getInt(c.getColumnIndex("carrier2_code"));
		m_details2 = c.getString(c.getColumnIndex("details2"));
	}
	
	/**
	 * Set all package values from a JSONObject
	 * @param obj package from server
	 */
	public void setFromJSONObject (JSONObject obj) 
	{
		try 	
		{
			// All required keys share one try. The first missing key stops the block: fields
			// before it are already assigned, and the rest keep their previous values.
			m_cloudID = obj.getString("code");
			m_userID = obj.getInt("user_id");
			m_timestamp = obj.getLong("timestamp");
			// The server sends the bare number. The one-character prefix is added here, and
			// getRealTracknum strips it again before sending.
			m_tracknum = "T" + obj.getString("tracknum");
			m_description = obj.getString("description");		

			m_carrier = obj.getString("carrier");
			// The code comes from the carrier's order in MAP_CARRIERS, not from the JSON; a name
			// that is no key there gives -1, as getCarrierCodeIndex does.
			m_carrierCode = getCarrierCodeIndex();
			m_status = obj.getString("status");
			m_statusCode = obj.getInt("status_code");
			
			m_isReceiving = obj.getInt("receive") > 0;
			m_isArchived = obj.getInt("archived") > 0;
			m_details = obj.getString("details");
			m_carrier2 = obj.getString("carrier2");
			m_details2 = obj.getString("details2");
			
			// An unknown carrier2 leaves m_carrier2Code at its previous value, -1 by default.
			if(CarrierManager.MAP_CARRIERS.get(m_carrier2) != null)
			{
				m_carrier2Code = CarrierManager.MAP_CARRIERS.get(m_carrier2).getOrder();
			}
		}
		catch(JSONException e)
		{ 
			Logger.e(TAG,"Error setting from JSON", e);
		}	
		// The optional keys have their own try blocks, so a missing one neither logs an error nor
		// skips the other. An absent key keeps the current value.
		try
		{
			m_dttm = obj.getLong("last_update_dttm");
		}
		catch(JSONException e)
		{
			// Optional field
		}
		try
		{
			m_id = obj.getInt("local_id");
		}
		catch(JSONException e)
		{
			// Optional field
		}
		
	}
	
	/**
	 * Set all values from another PackageData object
	 * @param packageData
	 */
	public void setFromPackageData(PackageData packageData)
	{
		// Copies every field except m_hash, m_etaDays and m_etaDesc, which keep this object's
		// values.
		m_id = packageData.getID();
		m_userID = packageData.getUserID();
		m_cloudID = packageData.getCloudID();
		m_timestamp = packageData.getTimestamp();
		m_tracknum = packageData.getTracknum();
		m_description = packageData.getDescription();
		m_carrier = packageData.getCarrier();
		m_carrierCode = packageData.getCarrierCode();
		m_status = packageData.getStatus();
		m_statusCode = packageData.getStatusCode();
		m_isReceiving = packageData.isReceiving();
		m_isArchived = packageData.isArchived();
		m_details = packageData.getDetails();
		m_dttm = packageData.getDTTM();
		m_carrier2 = packageData.getCarrier2();
		m_carrier2Code = packageData.getCarrier2Code();
		m_details2 = packageData.getDetails2();
	}
	
	/**
	 * Call to return JSON of this package.
	 * @return (JSONObject) this package as a JSONObject
	 */
	public JSONObject toJSONObject()
	{
		JSONObject retJSON = null;
		try
		{
			retJSON = new JSONObject();
			// local_id is echoed so that setFromJSONObject can restore m_id from a server reply.
			// user_id is not sent.
			retJSON.put("local_id", m_id);
			retJSON.put("code", m_cloudID);
			retJSON.put("timestamp", m_timestamp);
			// Sent without the local prefix, for example "1Z999", matching what setFromJSONObject
			// expects to receive.
			retJSON.put("tracknum", getRealTracknum());
			retJSON.put("description", m_description);
			retJSON.put("carrier", m_carrier);
			retJSON.put("carrier_id", m_carrierCode);	
			retJSON.put("status", m_status);
			retJSON.put("status_code", m_statusCode);
			// Written as booleans here, while setFromJSONObject reads these keys with getInt.
			retJSON.put("receive", m_isReceiving);
			retJSON.put("archived", m_isArchived);	
			retJSON.put("details", m_details);
			retJSON.put("last_update_dttm", m_dttm);
			retJSON.put("carrier2", m_carrier2);
			retJSON.put("carrier2_id", m_carrier2Code);	
			retJSON.put("details2", m_details2);
		}
		catch(JSONException e)
		{ 
			// Callers must handle a null result on failure.
			retJSON = null;
		}
		return retJSON;
	}

	/**
	 * Call to return XML of this package using proper formatting.
	 * @return (XmlSerializer) this package as a serializer
	 */
	public XmlSerializer toXML(XmlSerializer xmlSerializer)
	{
		try
		{ 
           	// Writes into the caller's serializer and returns that same serializer. The caller
           	// must have started the document. Any exception is swallowed, which can leave a
           	// Package tag open and the output partial.
           	xmlSerializer.startTag(null, "Package");
		 	{
		 		xmlSerializer.startTag(null, "TrackingNumber");
		 		xmlSerializer.text(getRealTracknum());
		 		xmlSerializer.endTag(null, "TrackingNumber");
		 		
		 		xmlSerializer.startTag(null, "Description");
		 		xmlSerializer.text(getDescription());
		 		xmlSerializer.endTag(null, "Description");
		 		
		 		xmlSerializer.startTag(null, "Carrier");
		 		xmlSerializer.text(getCarrier());
		 		xmlSerializer.endTag(null, "Carrier");
		 		
		 		xmlSerializer.startTag(null, "CarrierCode");
		 		xmlSerializer.text(Integer.toString(getCarrierCode()));
		 		xmlSerializer.endTag(null, "CarrierCode");

		 		xmlSerializer.startTag(null, "Status");
		 		xmlSerializer.text(getStatus());
		 		xmlSerializer.endTag(null, "Status");

		 		xmlSerializer.startTag(null, "StatusCode");
		 		xmlSerializer.text(Integer.toString(getStatusCode()));
		 		xmlSerializer.endTag(null, "StatusCode");		 		

		 		xmlSerializer.startTag(null, "SendReceive");
		 		xmlSerializer.text(isReceiving() ? "1" : "0");
		 		xmlSerializer.endTag(null, "SendReceive");
		 		
		 		xmlSerializer.startTag(null, "Archived");
		 		xmlSerializer.text(isArchived() ? "1" : "0");
		 		xmlSerializer.endTag(null, "Archived");

		 		xmlSerializer.startTag(null, "TrackingDetails");
		 		xmlSerializer.text(getDetails());
		 		xmlSerializer.endTag(null, "TrackingDetails");
		 		
		 		xmlSerializer.startTag(null, "LastUpdate");
		 		// A null DTTM is written as -1.
		 		xmlSerializer.text(Long.toString(getDTTM() != null ? getDTTM() : -1L));
		 		xmlSerializer.endTag(null, "LastUpdate");
		 	}
		 	xmlSerializer.endTag(null, "Package");
		}
		catch(Exception e)
		{
			// Do nothing			
		}
		return xmlSerializer;
	}
	
	////////////////////////////////////////////////////////////////////////
	// Make carrier lookups easy
	// Parses the list of all carriers to find the matching carrier
	
	/** 
	 * Return index of carrier found in CarrierManager.carrierData
	 * @param order that the carrier originally appeared in the list
	 * @return the list index of the found carrier, -1 if not found
	 */
	public static int getCarrierIndex (int order)
	{
		// Returns the array position of the first carrier whose order matches, not the order
		// itself. Null entries are skipped.
		int carrierIndex = -1;
		for(int ci = 0 ; ci < CarrierManager.carrierData.length ; ci++)
		{
			if(CarrierManager.carrierData[ci] != null && CarrierManager.carrierData[ci].getOrder() == order) 
			{
				carrierIndex = ci;
				break;
			}
		}
		
		return carrierIndex;
	}
	
	/**
	 * Return the order of the carrier found by name
	 * @param name Name of the carrier to locate
	 * @return the carrier's order in the overall list of carriers, -1 if not found
	 */
	public static int getCarrierIndexByName (String name)
	{
		// -1 indicates it hasn't been found
		int order = -1;
		
		// Now compare against supported carriers
		for(int ci = 0 ; ci < CarrierManager.carrierData.length ; ci++)
		{
			// Returns the carrier's order, not its array position. Unlike getCarrierIndex there is
			// no null check here, so every entry and the name must be non-null.
			if( name.equals(CarrierManager.carrierData[ci].getName()) )
			{
				order = CarrierManager.carrierData[ci].getOrder();
				break;
			}
		}
		
		return order;
	}	

	/**
	 * Get the order index of the original carrier found (the order of this carrier in the list
	 * of carriers) based on input carrier code value.
	 * @param code Code corresponding to the carrier being located.
	 */
	public static int getCarrierIndexByCode (String code)
	{
		// -1 indicates it hasn't been found
		int order = -1;
		
		// Now compare against supported carriers and check their code
		for(int ci = 0 ; ci < CarrierManager.carrierData.length ; ci++)
		{
			// Matches on the carrier's code string and returns its order; -1 if none matches. The
			// code must be non-null.
			if( code.equals(CarrierManager.carrierData[ci].getCode()) )
			{
				order = CarrierManager.carrierData[ci].getOrder();
				break;
			}
		}
		
		return order;
	}	
	
	/**
	 * Get the index of the provided carrier name in the list of carriers (the list index,
	 * not the carrier's order).
	 * @param name Name of the carrier being located.
	 */
	public static int getCarrierAlphaIndexByName (String name)
	{
		// -1 indicates it hasn't been found
		int sortedIndex = -1;
		
		// Now compare against supported carriers
		for(int ci = 0 ; ci < CarrierManager.carrierData.length ; ci++)
		{
			// Returns the array position, not the order, so it differs from getCarrierIndexByName
			// whenever the array is sorted differently from the order values.
			if( name.equals(CarrierManager.carrierData[ci].getName()) )
			{
				sortedIndex = ci;
				break;
			}
		}		
		
		return sortedIndex;
	}
}
