/*
 * Backs up and restores the app's tracking data as XML on external storage, and keeps a cached
 * carrier list fresh from a remote service. The write path reads the shared package database
 * cursor and the default preferences into one PackageBuddy document, with optional Settings
 * (including Carriers) and PackageList sections. The read path parses such a file on a worker
 * thread with HandlerSave, merges packages into Variables.PKG_DB according to the chosen import
 * option, rebuilds the main list and then dismisses its progress dialog through a Handler. The
 * carrier refresh runs at most once per day, compares a server checksum with the stored one, and
 * replaces Variables.carrierData only when they differ.
 */
package com.galdalix.packagebuddy.utilities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.handlers.HandlerSave;
import com.galdalix.packagebuddy.parsers.ParsedSaveData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class FileIOManager 
{
	/**
	 * Returns the file names in the same order as the array; a null array yields null and an empty
	 * array yields an empty result.
	 */
	public static CharSequence[] getFiles(Context context, File[] fileInput)
	{										
		if (fileInput != null)
		{		
			CharSequence[] files = new CharSequence[fileInput.length];
			for (int i = 0; i < fileInput.length; i++)
				files[i] = fileInput[i].getName();		
			return files;
		}	
		return null;
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * digits, or an empty string if MD5 is unavailable.
	 */
	public static String md5(String s) 
	{
	    try 
	    {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	         
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
	        return hexString.toString();
	         
	    } catch (NoSuchAlgorithmException e) { }
	    return "";
	}
	
	/**
	 * Reads the whole file in one read call into a buffer sized from the file length and decodes
	 * it with the default charset.
	 */
	public static String readFileAsString(String filePath) throws java.io.IOException
	{
	    // File.length() is 0 for a missing file; the FileInputStream constructor then throws
	    // FileNotFoundException, which propagates as the declared IOException.
	    byte[] buffer = new byte[(int) new File(filePath).length()];
	    BufferedInputStream f = null;
	    try 
	    {
	    	f = new BufferedInputStream(new FileInputStream(filePath));
	    	f.read(buffer);
	    } 
	    finally 
	    {
	    	if (f != null) 
	    	{ 
	    		try 
	    		{ 
	    			f.close(); 
	    		} 
	    		catch (IOException ignored) { } 
	    	}
	    }
	    return new String(buffer);
	}
	
	/**
	 * Shows a load dialog for the given backup file; choosing Load starts the import on a
	 * background thread, and Cancel does nothing.
	 */
	public static void readFromFile(final String filename, final Context context) 
	{			
		final Spinner spinOptions = new Spinner(context);
		final CheckBox cbSettings = new CheckBox(context);
		final CheckBox cbPackages = new CheckBox(context);
		cbSettings.setText(R.string.cb_load_settings);
		cbPackages.setText(R.string.cb_load_packages);
		// The import-option spinner only matters for packages, so it is shown only while the
		// packages box is checked.
		cbPackages.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				if (cbPackages.isChecked())
					spinOptions.setVisibility(Spinner.VISIBLE);
				else
					spinOptions.setVisibility(Spinner.GONE);
			}		
		});
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				context, R.array.importOptions, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinOptions.setAdapter(adapter);
		// Starts hidden to match the initially unchecked packages box.
		spinOptions.setVisibility(Spinner.GONE);
		
		LinearLayout ly = new LinearLayout(context);
		ly.setOrientation(LinearLayout.VERTICAL);
		ly.addView(cbSettings); ly.addView(cbPackages); ly.addView(spinOptions);

		
		AlertDialog.Builder loadAlert = Utilities.createAlert(context, 
				R.string.title_load_data, R.string.msg_load_select);
		loadAlert.setView(ly);
		loadAlert.setPositiveButton(R.string.alert_load, new DialogInterface.OnClickListener() 
		{  
			// Shared between onClick, which assigns it before the worker starts, and the handler,
			// which dismisses it when the worker finishes.
			ProgressDialog pd = null;
			
			// Created when the listener is built, so messages are handled on that thread rather
			// than on the worker that sends them.
			Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (pd.isShowing())
					{
						try
						{
							pd.dismiss();
						}
						catch (Exception e) { }
					}
				}
			};
			
			public void onClick(final DialogInterface dialog, final int whichButton) 
			{	
				pd = Utilities.createProgressBar(
						context, pd, 
						R.string.title_load_files, 
						R.string.msg_load_files, 
						ProgressDialog.STYLE_SPINNER,	
						0, false);
				pd.show();
				
				Thread thread = new Thread()
				{
					public void run()
					{
						try 
		    			{						    
							String xml = FileIOManager.readFileAsString(filename);
							// The settings checkbox state goes to the parse handler; whether
							// packages are imported is decided below, after parsing.
							HandlerSave saveHandler = new HandlerSave(context, cbSettings.isChecked());
							
	    					try 
	    					{		    						
	    						Xml.parse(xml, saveHandler);
							} 
	    					catch (SAXException e) { e.printStackTrace(); }    					
	    					// A SAXException is only printed, so packages parsed before the error
	    					// are still imported.
	    					if (cbPackages.isChecked())
	    					{
	    						Variables.PKG_DB.open();	    						    						
	    						
	    						ParsedSaveData parsedDataSet = saveHandler.getParsedData();
		    					for (int i = 0; i < parsedDataSet.getPackageCount(); i++)
		    					{	
		    						PackageData packageData = parsedDataSet.getPackage(i);
		    						// The cloud ID is the carrier followed by the real tracking
		    						// number, e.g. carrier "X" and number "123" give "X123".
		    						packageData.setCloudID(packageData.getCarrier() + packageData.getRealTracknum());
		    						// Spinner position 2 always inserts, even duplicates; position
		    						// 1 updates a package whose lookup returns a positive ID; any
		    						// other position inserts only when the lookup is negative.
		    						if (Utilities.existsPackage(packageData) < 0 ||
		    								spinOptions.getSelectedItemPosition() == 2)
		    							Variables.PKG_DB.insertPackage(packageData);
		    						else if (spinOptions.getSelectedItemPosition() == 1 &&
		    								Utilities.existsPackage(packageData) > 0)
		    						{
		    							packageData.setID(Utilities.existsPackage(packageData));
		    							Variables.PKG_DB.updatePackage(packageData); 
		    						}
		    					}			    			 
		    					parsedDataSet.clean();
	    					}	      			    			
		    			} 
		    			catch (IOException e) { e.printStackTrace(); }
						
		    			// Runs after the IOException catch, so the list is rebuilt and the dialog
		    			// dismissed even when the file could not be read.
		    			Main.m_appHasFocus = true;
		    			Main.buildPackages(context);
				    	handler.sendEmptyMessage(0);
					}
				};
				
				thread.start();
			}
		});
		loadAlert.setNegativeButton(R.string.alert_cancel, null);
		loadAlert.show();					
	}

	/**
	 * With skipDiag the packages are written straight away without settings; otherwise the user
	 * picks the sections in a dialog.
	 */
	public static void writeToFile(final String fn, final Context ctx, boolean skipDiag) 
	{		
		if (!skipDiag)
		{
			final CheckBox cbSettings = new CheckBox(ctx);
			final CheckBox cbPackages = new CheckBox(ctx);
			cbSettings.setText(R.string.cb_save_settings);
			cbPackages.setText(R.string.cb_save_packages);
			
			LinearLayout ly = new LinearLayout(ctx);
			ly.setOrientation(LinearLayout.VERTICAL);
			ly.addView(cbSettings); ly.addView(cbPackages);
			
			AlertDialog.Builder saveAlert = Utilities.createAlert(ctx, 
					R.string.title_save_data, R.string.msg_save_select);
			saveAlert.setView(ly);
			saveAlert.setPositiveButton(R.string.alert_save, new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog, int whichButton) 
				{  
					// With neither box checked, Save closes the dialog without writing anything.
					if (cbSettings.isChecked() || cbPackages.isChecked())
					{
						writeToFile(ctx, 
								fn, 
								cbSettings.isChecked(),
								cbPackages.isChecked());						
					}
				} 
			});
			saveAlert.setNegativeButton(R.string.alert_cancel, null);
			saveAlert.show();
		}
		else
			writeToFile(ctx, fn, false, true);
	}
	
	/**
	 * Writes the chosen sections to PackageBuddy/<outputFile> on external storage, showing a toast
	 * for success or for an error while serializing.
	 */
	public static void writeToFile(Context ctx, String outputFile, boolean settings, boolean packages)
	{				
		// The test is a substring match, so a name like "a.xml.bak" keeps its name while "backup"
		// becomes "backup.xml".
		if (!outputFile.contains(".xml"))
			outputFile += ".xml";
		try
		{
			// Missing storage only triggers a toast; the method still goes on to attempt the
			// write.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
				Toast.makeText(ctx, R.string.error_no_storage, Toast.LENGTH_LONG).show(); 
		}
		catch (Exception e) { }
		
		File pbDir = new File(Environment.getExternalStorageDirectory() + "/PackageBuddy/");
		if (!pbDir.exists())
			pbDir.mkdirs();		
		File newxmlfile = new File(pbDir, outputFile);
		// Failures to create or open the file are swallowed here; any resulting error surfaces in
		// the serializer block below as the error toast.
		try
		{ newxmlfile.createNewFile(); }
		catch(IOException e)
		{ }		
		FileOutputStream fileos = null;       
		try
		{ fileos = new FileOutputStream(newxmlfile); }
		catch(FileNotFoundException e)
		{ }		
		Cursor cursor = null;
		
		try
		{
			// Opens the shared database and positions the cursor at the first row before the
			// package loop reads it.
			Utilities.openDB(ctx);
			cursor = Variables.PKG_DB.getAllPackages(null, null);
			cursor.moveToFirst();
			XmlSerializer serializer = Xml.newSerializer();
			try 
			{		
				serializer.setOutput(fileos, "UTF-8");
				serializer.startDocument(null, Boolean.valueOf(true));
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				serializer.startTag(null, "PackageBuddy");	
				
				if (settings)
				{
					serializer.startTag(null, "Settings");
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
					for (int i = 0; i < Variables.preferenceData.length; i++)
					{									
						serializer.startTag(null, Variables.preferenceData[i].getName());
						
						String toWrite = "";
						// Type codes 0 to 3 pick boolean, int, long and float; anything else is
						// read as a string, each falling back to the entry's own default.
						switch (Variables.preferenceData[i].getType())
						{
							case 0:
								toWrite = Boolean.toString(prefs.getBoolean(
										Variables.preferenceData[i].getAccessor(), 
										Variables.preferenceData[i].getBoolean()));
								break;
							case 1:
								toWrite = Integer.toString(prefs.getInt(
										Variables.preferenceData[i].getAccessor(), 
										Variables.preferenceData[i].getInt()));
								break;
							case 2:
								toWrite = Long.toString(prefs.getLong(
										Variables.preferenceData[i].getAccessor(), 
										Variables.preferenceData[i].getLong()));
								break;
							case 3:
								toWrite = Float.toString(prefs.getFloat(
										Variables.preferenceData[i].getAccessor(), 
										Variables.preferenceData[i].getFloat()));
								break;
							default:
								toWrite = prefs.getString(
										Variables.preferenceData[i].getAccessor(), 
										Variables.preferenceData[i].getString());
								break;
						}
						serializer.text(toWrite);
						serializer.endTag(null, Variables.preferenceData[i].getName());
					}
					
					serializer.startTag(null, "Carriers");
					// The last two carrierData entries are skipped; getCarrierList fills exactly
					// those two extra slots with default carriers.
					for (int i = 0; i < Variables.carrierData.length - 2; i++)
					{
						serializer.startTag(null, Variables.carrierData[i].getPeference());
						serializer.text(Boolean.toString(prefs.getBoolean(
								Variables.carrierData[i].getPeference(), true)));
						serializer.endTag(null, Variables.carrierData[i].getPeference());
					}
					serializer.endTag(null, "Carriers");
					
					serializer.endTag(null, "Settings");
				}
				if (packages)
				{
					serializer.startTag(null, "PackageList");
					// Builds one Package element per cursor row, advancing the cursor after each
					// so getCount() rows are written in query order.
					for (int i = 0; i < cursor.getCount(); i++)
					{
						PackageData packageData = new PackageData(cursor);
						serializer.startTag(null, "Package");														
							serializer.startTag(null, "TrackingNumber");
								serializer.text(packageData.getRealTracknum());
							serializer.endTag(null, "TrackingNumber");
							serializer.startTag(null, "Description");
								serializer.text(packageData.getDescription());
							serializer.endTag(null, "Description");
							serializer.startTag(null, "Carrier");
								serializer.text(packageData.getCarrier());
							serializer.endTag(null, "Carrier");
							serializer.startTag(null, "CarrierCode");
								serializer.text(Integer.toString(packageData.getCarrierCode()));
							serializer.endTag(null, "CarrierCode");
							serializer.startTag(null, "Status");
								serializer.text(packageData.getStatus());
							serializer.endTag(null, "Status");
							serializer.startTag(null, "StatusCode");
								serializer.text(Integer.toString(packageData.getStatusCode()));
							serializer.endTag(null, "StatusCode");
							serializer.startTag(null, "SendReceive");
								// Booleans are written as "1" or "0" rather than true or false.
								serializer.text(packageData.isReceiving() ? "1" : "0");
							serializer.endTag(null, "SendReceive");
							serializer.startTag(null, "Archived");
								serializer.text(packageData.isArchived() ? "1" : "0");
							serializer.endTag(null, "Archived");
							serializer.startTag(null, "TrackingDetails");
								serializer.text(packageData.getDetails());
							serializer.endTag(null, "TrackingDetails");
							serializer.startTag(null, "LastUpdate");
								serializer.text(Long.toString(packageData.getDTTM()));
							serializer.endTag(null, "LastUpdate");
						serializer.endTag(null, "Package");
						cursor.moveToNext();
					}		
					serializer.endTag(null, "PackageList");
				}
				serializer.endTag(null, "PackageBuddy");
				serializer.endDocument();			
				serializer.flush();			
				// The stream is closed only on the success path, just before the confirmation
				// toast.
				fileos.close();
				
				Toast.makeText(ctx, 
						"Tracking data has been backed-up to SD card to " + outputFile + ".", 
						Toast.LENGTH_SHORT).show();
			}
			catch (Exception e)
			{ Toast.makeText(ctx, "Error writing list to " + outputFile + ".", Toast.LENGTH_SHORT).show(); }
		}
		catch (Exception e) { }
		// Cleanup runs whether or not serialization failed; the cursor is still null if opening
		// the database threw.
		if (cursor != null)
			cursor.close(); 
		if (Variables.PKG_DB != null)
			Variables.PKG_DB.close(); 
	}
	
	/**
	 * Starts a background refresh of the carrier list when the last successful check is more than
	 * a day old.
	 */
	public static void getCarrierList(final Context context)
	{			
		Thread carrierThread = new Thread()
		{
			public void run()
			{
				final String FILENAME = "carrier_list.dat";
				String response = "";
				// The "c=1" request asks only for a checksum, which must carry the ":CHECKSUM"
				// marker to be trusted.
				String newChecksum = NetworkManager.getResponse(
						"GET", 
						"https://app.tracking-host.example/v2/", 
						"carrier_config.php", 
						"c=1");
				String checksum = PreferenceManager.getDefaultSharedPreferences(context)
												   .getString(Variables.CARRIER_CHECKSUM_PREF, "");
				
				if (newChecksum != null && newChecksum.contains(":CHECKSUM"))
				{
					// The stored checksum has the ":CHECKSUM" marker removed
					if (!checksum.equals(newChecksum.replace(":CHECKSUM", "")))
					{
						response = NetworkManager.getResponse("GET", "https://app.tracking-host.example/v2/", "carrier_config.php", "");
						// The full list is accepted only if it is non-empty and contains
						// END_OF_TRANSMISSION, which marks a complete transfer.
						if (response != null && !response.equals(""))
						{
							if (response.contains("END_OF_TRANSMISSION"))
							{			
								try
								{
									// MODE_PRIVATE replaces any earlier carrier_list.dat in
									// app-private storage, and the list is then read back from
									// that file.
									FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
									
									fos.write(response.getBytes());
									fos.close();
									
									byte[] buffer = new byte[1024];
									StringBuffer fileContent = new StringBuffer("");
									
									FileInputStream fis = context.openFileInput(FILENAME);
									int n;
									while ((n = fis.read(buffer)) != -1)
									{
										fileContent.append(new String(buffer));
									}
									fis.close();
									
									String list = fileContent.toString();
									// Everything from the END_OF_TRANSMISSION marker onward is
									// dropped before splitting.
									list = list.substring(0, list.indexOf("END_OF_TRANSMISSION"));
									
									Variables.initCarriers();
									
									// Each "%_%"-separated chunk is one JSON carrier object with
									// index, name, id, pref and url, plus optional urlCheck and
									// regex.
									String[] carriers = list.split("%_%");
									// Two extra slots, filled with default carriers below
									Variables.carrierData = new Carrier[carriers.length + 2];
									// For the last two indices carriers[i] is out of range; the
									// exception is caught and those slots get a default Carrier,
									// as does any chunk whose JSON fails to parse.
									for (int i = 0; i < Variables.carrierData.length; i++)
									{
										try
										{
											JSONObject jsonObj = new JSONObject(carriers[i]);
											Variables.carrierData[i] = new Carrier(
													jsonObj.getInt("index"),
													jsonObj.getString("name"),
													jsonObj.getString("id"),
													jsonObj.getString("pref"),
													Variables.m_mapIcons.get(
														jsonObj.getString("id")),
													jsonObj.getString("url"));
											if (jsonObj.has("urlCheck"))
												Variables.carrierData[i].setUrlCheck(
														jsonObj.getString("urlCheck"));
											if (jsonObj.has("regex"))
												Variables.carrierData[i].setRegex(
														jsonObj.getString("regex"));
										}
										catch (Exception ex)
										{ Variables.carrierData[i] = new Carrier(); }
									}						
									
									Log.d("FileIOManager", "Sucessfully received carrier file.");
									// The checksum and check time are saved only after a
									// successful download, so a matching checksum or a failed
									// fetch leaves the daily window open and the next call checks
									// again.
									PreferenceManager.getDefaultSharedPreferences(context)
													   .edit().putString(Variables.CARRIER_CHECKSUM_PREF, 
													   newChecksum.replace(":CHECKSUM", ""))
													   .commit();				
									PreferenceManager.getDefaultSharedPreferences(context)
											   		   .edit().putLong(Variables.CARRIER_LAST_CHECK_PREF, 
											   		   System.currentTimeMillis())
											   		   .commit();		
								}
								catch (Exception e) 
								{	
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		};
		
		// A default of -1 means a first run always starts the thread, because the elapsed time
		// then exceeds one day (86,400,000 ms).
		long lastCheck = PreferenceManager.getDefaultSharedPreferences(context)
				   						  .getLong(Variables.CARRIER_LAST_CHECK_PREF, -1);
		// Check for a new carrier list at most once a day
		if (System.currentTimeMillis() - lastCheck > 86400000L)
			carrierThread.start();
	}
}
