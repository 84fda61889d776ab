/*
 * Exports the app's settings for backup and sync. On first use, a fixed table of preference
 * entries is indexed by key. Then every indexed preference and every carrier toggle is written
 * either as XML elements into a caller's serializer or as URL-encoded JSON records appended to a
 * StringBuilder. Both export paths call initMapping first and share MAP_PREF and CarrierManager's
 * carrier table, so they cover the same set of preferences. Each JSON record is one
 * insert-or-update command for the settings table, and records are joined by a "%_%" separator.
 */
package com.galdalix.packagebuddy.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.structures.PackageAdapter;
import com.galdalix.packagebuddy.utilities.Notifier;
import com.galdalix.utilities.Logger;
import com.galdalix.utilities.PreferenceData;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class PreferenceManager
{
	public static Map<String,PreferenceData> MAP_PREF = null;
	/**
	 * Each entry's getKey() becomes its map key and its getName() the XML element name, and its
	 * getType() is sent alongside its value in JSON. A row added here appears in both the XML and
	 * the JSON export.
	 */
	public static PreferenceData [] preferenceData = {
		new PreferenceData("Theme",Variables.THEME_PREF,"0",PreferenceData.TYPE_STRING),
		
		new PreferenceData("BackupInteval","backupTimePref","0",PreferenceData.TYPE_STRING),
		new PreferenceData("BackupSaveFile","backupSavePref","0",PreferenceData.TYPE_STRING),
		new PreferenceData("UpdateInterval","updateIntervalPref","-1",PreferenceData.TYPE_STRING),
		new PreferenceData("SyncInterval","syncIntervalPref","-1",PreferenceData.TYPE_STRING),
		new PreferenceData("ArchivedDelivered",PackageManager.DELIVERED_PREF,"1",PreferenceData.TYPE_STRING),
		
		new PreferenceData("SelectAnyScanner","scannerPref",false,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("AutodetectCarriers","autodetectPref","0",PreferenceData.TYPE_STRING),
		new PreferenceData("NonFavoriteCarriers","favCarrierPref",true,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("ShowTracknum",PackageAdapter.SHOW_TRACKNUM_PREF,true,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("SortByETA","sortByETAPref",true,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("SortOption","sortListPref",0,PreferenceData.TYPE_INT),
		new PreferenceData("ShowETA",PackageAdapter.ETA_PREF,true,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("ShowLastRefreshed",PackageAdapter.REFRESH_PREF,true,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("LastRefreshColor",PackageAdapter.REFRESH_COLOR_PREF,false,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("ShowSendReceiveArrow",PackageAdapter.SEND_REC_PREF,true,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("ShowHistory","showHistoryPref",true,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("ShowSent","showSentPref",false,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("ShowReceived","showReceivedPref",false,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("ShowSend","showSendPref",false,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("ShowReceive","showReceivePref",false,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("HourFormat","hourPref","0",PreferenceData.TYPE_STRING),
		new PreferenceData("DateFormat","datePref","0",PreferenceData.TYPE_STRING),
		new PreferenceData("TextSize",PackageAdapter.TEXT_SIZE_PREF,false,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("NotifyStatus","statusPref","0",PreferenceData.TYPE_STRING),
		new PreferenceData("NotificationStyle",Notifier.NOTIFY_PREF,"0",PreferenceData.TYPE_STRING),
		new PreferenceData("NotificationAlertStyle",Notifier.NOTIFY_STYLE_PREF,"0",PreferenceData.TYPE_STRING),
		new PreferenceData("NotificationSound",Notifier.NOTIFY_SOUND_PREF,"content://settings/system/notification_sound",PreferenceData.TYPE_STRING),
		new PreferenceData("NotificationVibrate",Notifier.NOTIFY_VIBRATE_PREF,false,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("QuietTime",Notifier.QUIET_PREF,false,PreferenceData.TYPE_BOOLEAN),
		new PreferenceData("QuietTimeStart",Notifier.QUIET_START_PREF,"22",PreferenceData.TYPE_STRING),
		new PreferenceData("QuietTimeDuration",Notifier.QUIET_END_PREF,"8",PreferenceData.TYPE_STRING)
	};
	public static void initMapping()
	{
		// MAP_PREF is built only on the first call and reused afterwards, so the table is read
		// once. Entries that share a key collapse to the last one put.
		if (MAP_PREF == null)
		{
			MAP_PREF = new HashMap<String,PreferenceData>();
			for (int i = 0; i<preferenceData.length; i++)
			{
				MAP_PREF.put(preferenceData[i].getKey(),preferenceData[i]);
			}
		}
	}
	/**
	 * Writes into a serializer the caller has already set up and returns that same serializer; it
	 * neither starts nor ends the document. On an exception the error is logged, and the
	 * serializer comes back with the tags that were open at that point still unclosed.
	 */
	public static XmlSerializer createXMLList(Context ctx, XmlSerializer serializer)
	{
		// initialize the preference map
		initMapping();
		try
		{
			serializer.startTag(null, "Settings");
			SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
			// HashMap iteration order is unspecified, so the elements do not follow the order of
			// preferenceData.
			Iterator<Map.Entry<String,PreferenceData>> it = MAP_PREF.entrySet().iterator(); // loop through the map
	    	while (it.hasNext()) 
	    	{
	    		Map.Entry<String,PreferenceData> pairs = it.next();
	    		PreferenceData pData = pairs.getValue();
	    		serializer.startTag(null, pData.getName());
	    		serializer.text(pData.getValue(settings));
	    		serializer.endTag(null, pData.getName());
	    	} // end it
	    	serializer.startTag(null, "Carriers");
	    	// The loop bound leaves out the three blank entries that end the table.
	    	for (int i = 0; i<CarrierManager.carrierData.length-3; i++)
	    	{
	    		serializer.startTag(null, CarrierManager.carrierData[i].getPeference());
	    		// A carrier that was never stored in settings is written as false.
	    		serializer.text(Boolean.toString(settings.getBoolean(CarrierManager.carrierData[i].getPeference(), false)));
	    		serializer.endTag(null,CarrierManager.carrierData[i].getPeference());
	    	}
	    	serializer.endTag(null, "Carriers");
	    	serializer.endTag(null, "Settings");
		}
		catch (Exception ex)
		{
			Logger.e("PreferenceManager", "Unable to serialize settings.", ex);
		}
		return serializer;
	}
	
	/**
	 * Appends one record per mapped preference, then one per carrier, to the given builder and
	 * returns it. A carrier record that fails to build is printed and skipped, while the rest are
	 * still appended.
	 */
	public static StringBuilder createJSONList(Context ctx, StringBuilder stringBuild)
	{
		initMapping();
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
		Iterator<Map.Entry<String,PreferenceData>> it = MAP_PREF.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String,PreferenceData> pairs = it.next();
    		PreferenceData pData = pairs.getValue();
    		stringBuild = buildJSON(ctx,stringBuild,pData,settings);
		} // end it
		for (int i = 0; i<CarrierManager.carrierData.length-3; i++)
    	{
			JSONObject contact = new JSONObject();
    		try
			{
    			JSONObject valObj = new JSONObject();
				
				valObj.put("value", Boolean.toString(settings.getBoolean(CarrierManager.carrierData[i].getPeference(), false)));
				valObj.put("type", PreferenceData.TYPE_BOOLEAN);
    			
				contact.put("table", "settings");
	    		contact.put("preference", CarrierManager.carrierData[i].getPeference());
	    		// The inner object is stored as a JSON string, so value and type are encoded once
	    		// inside valObj and again within contact.
	    		contact.put("value",valObj.toString());
	    		
	    		contact.put("cmd", SyncManager.CMD_INSERT_OR_UPDATE);
	    		// The separator is added after encoding. URLEncoder turns every '%' into '%25' or
	    		// another '%' plus two hex digits, so "%_%" cannot occur inside an encoded record,
	    		// and splitting on it yields whole records.
	    		stringBuild.append(URLEncoder.encode(contact.toString(), "UTF-8") + "%_%");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
    	}
		return stringBuild;
	}
	
	/**
	 * Takes the value from pData.getValue(settings) and the key from getKey(), then formats the
	 * record exactly as the raw-value overload below does.
	 */
	public static StringBuilder buildJSON(Context ctx, StringBuilder stringBuild, PreferenceData pData, SharedPreferences settings)
	{
    	JSONObject contact = new JSONObject();
		try
		{
			JSONObject valObj = new JSONObject();
			valObj.put("value", pData.getValue(settings));
			valObj.put("type", pData.getType());
		
	    	contact.put("table", "settings");
	    	contact.put("preference", pData.getKey());
	    	contact.put("value", valObj.toString());
	    		
	    	contact.put("cmd", SyncManager.CMD_INSERT_OR_UPDATE);
	    	stringBuild.append(URLEncoder.encode(contact.toString(), "UTF-8") + "%_%");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return stringBuild;
	}
	/**
	 * For example, key "hourPref" with value "0" becomes
	 * {"table":"settings","preference":"hourPref","value":"{\"value\":\"0\",\"type\":T}","cmd":C}
	 * before encoding, where T is the given type and C is SyncManager.CMD_INSERT_OR_UPDATE.
	 */
	public static StringBuilder buildJSON(Context ctx, StringBuilder stringBuild, String key, String value, int type)
	{
		JSONObject contact = new JSONObject();
		try
		{
			JSONObject valObj = new JSONObject();
			valObj.put("value", value);
			valObj.put("type", type);
		
	    	contact.put("table", "settings");
	    	contact.put("preference", key);
	    	contact.put("value", valObj.toString());
	    		
	    	contact.put("cmd", SyncManager.CMD_INSERT_OR_UPDATE);
	    	stringBuild.append(URLEncoder.encode(contact.toString(), "UTF-8") + "%_%");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return stringBuild;
	}
}
