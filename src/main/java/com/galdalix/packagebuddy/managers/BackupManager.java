/*
 * Writes the package table, and optionally the preferences, to an XML file on external storage,
 * and reads such a file back into the database. load and the first save method ask the user first
 * through dialogs, while the four-argument save does the writing itself. Loading runs on a worker
 * thread behind a progress dialog, and a Handler closes that dialog when the thread is done.
 * backupData reads the backup preferences, works out whether enough time has passed since the last
 * backup and, if so, calls save with packages only. Both paths open the shared database through
 * Utilities.openDB and use Variables.PKG_DB.
 */
package com.galdalix.packagebuddy.managers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.handlers.HandlerSave;
import com.galdalix.packagebuddy.parsers.ParsedSaveData;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.utilities.Dialogs;
import com.galdalix.utilities.FileIOManager;
import com.galdalix.utilities.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class BackupManager {
	
	//Log Tag
	private static final String TAG = "BackupManager";
	//Default filepath
	public static final String DIR_PATH = "/Android/data/com.galdalix.packagebuddy.backup/";
	public static final String OLD_DIR_PATH = "/PackageBuddy/";
	//Default filename
	private static final String BKP_FILENAME = "tracking_list_bkp";
	
	//Background backup settings
	public static final String BACKUP_SAVE_PREF = "backupSavePref";
	public static final String BACKUP_TIME_PREF = "backupTimePref";
	public static final String BACKUP_METHOD_PREF = "backupMethodPref";
	public static final String LAST_BACKUP_PREF = "lastBackupPref";
	/**
	 * backupData compares METHOD_BACKGROUND with the backup method preference and FILE_DATE with
	 * the file name format preference.
	 */
	private static final int METHOD_BACKGROUND = 0;
	private static final int FILE_DATE = 1;
	
	//Load packages to list
	public static void load(final String filename, final Context context){
		// The spinner chooses how packages are imported, and it is only shown while the packages
		// box is ticked.
		final Spinner spinOptions = new Spinner(context);
		final CheckBox cbSettings = new CheckBox(context);
		final CheckBox cbPackages = new CheckBox(context);
		cbSettings.setText(R.string.cb_load_settings);
		cbPackages.setText(R.string.cb_load_packages);
		cbPackages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cbPackages.isChecked())
					spinOptions.setVisibility(View.VISIBLE);
				else
					spinOptions.setVisibility(View.GONE);
			}
		});
		// setChecked does not fire the click listener, so the spinner is made visible directly
		// below to match the ticked box.
		cbPackages.setChecked(true);	
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            context, R.array.importOptions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinOptions.setAdapter(adapter);
        spinOptions.setVisibility(View.VISIBLE);
		LinearLayout ly = new LinearLayout(context);
		ly.setOrientation(LinearLayout.VERTICAL);
		ly.addView(cbSettings);
		ly.addView(cbPackages);
		ly.addView(spinOptions);
		AlertDialog.Builder loadAlert = Dialogs.createAlert(context, R.string.title_load_data, R.string.msg_load_select);
		loadAlert.setView(ly);
		loadAlert.setPositiveButton(R.string.alert_load, new DialogInterface.OnClickListener() {
			ProgressDialog pd = null;
			// The Handler is created along with the listener, before any button is pressed, and
			// the worker thread's empty message makes it dismiss the progress dialog. If pd is
			// missing or already gone, the exception is ignored.
			Handler handler = new Handler(){
				@Override
		        public void handleMessage(Message msg){
					try{
			            if(pd.isShowing()){
			                pd.dismiss();
			            }
					}catch(Exception e){}
		        }
			};
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				pd = Dialogs.createProgressBar(context, pd,
						R.string.title_load_files, R.string.msg_load_files, 0, 0, false);
				pd.show();
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							String xml = FileIOManager.readFileAsString(filename);
							HandlerSave saveHandler = new HandlerSave(context, cbSettings.isChecked());
							try {
								// Elements with an empty tag name are removed from the text before
								// it is parsed. A SAXException is only logged, and whatever the
								// handler had parsed up to that point is still imported.
								Xml.parse(xml.replace("<>true</>", "").replace("<>false</>", ""), saveHandler);
							} catch (SAXException e) {
								Logger.d(TAG, "Error parsing XML", e);
							}
							if(cbPackages.isChecked()){
								Utilities.openDB(context);
								ParsedSaveData parsedDataSet = saveHandler.getParsedData();
								for (int i = 0; i < parsedDataSet.getPackageCount(); i++) {
									PackageData packageData = parsedDataSet.getPackage(i);
									// The cloud ID is the carrier followed by the real tracking
									// number, so the same shipment gets the same ID on every
									// import.
									packageData.setCloudID(packageData.getCarrier() + packageData.getRealTracknum());
									// Option 2 imports every package, option 1 updates existing ones
									if (Utilities.existsPackage(packageData) < 0 || 
											spinOptions.getSelectedItemPosition() == 2) {
										// When existsPackage returns a negative value, the package
										// is inserted under any option. Under option 2 every
										// package is inserted, even ones already in the database.
										Variables.PKG_DB.insertPackage(packageData);
									} else if(spinOptions.getSelectedItemPosition() == 1){
										if(Utilities.existsPackage(packageData)>0) {
											// The positive result of existsPackage is used as the
											// row ID, so the update overwrites the existing row
											// and does not add a new one.
											packageData.setID(Utilities.existsPackage(packageData));
											Variables.PKG_DB.updatePackage(packageData);
										}
									}
								}
								parsedDataSet.clean();
							}
						} catch (IOException e) {
							Logger.d(TAG, "Error reading from file", e);
						}
						// The lists are rebuilt and the progress dialog is dismissed even when
						// reading the file failed.
						PackageManager.getInstance().buildPackages(context, false);
						handler.sendEmptyMessage(0);
					}
				};
				thread.start();
			}
		});
		loadAlert.setNegativeButton(R.string.alert_cancel, null);
		loadAlert.show();
	}

	//Function call to save packages to list
		public static void save(final String fileName, final Context context, boolean skipDiag){
			// With skipDiag the user is not asked, and only packages are written, without
			// settings.
			if(!skipDiag) {
				
				final CheckBox cbSettings = new CheckBox(context);
				final CheckBox cbPackages = new CheckBox(context);
				cbSettings.setText(R.string.cb_save_settings);
				cbPackages.setText(R.string.cb_save_packages);
				cbPackages.setChecked(true);
				LinearLayout ly = new LinearLayout(context);
				ly.setOrientation(LinearLayout.VERTICAL);
				ly.addView(cbSettings);
				ly.addView(cbPackages);
				
				AlertDialog.Builder saveAlert = Dialogs.createAlert(context, R.string.title_save_data, R.string.msg_save_select);
				saveAlert.setView(ly);
				saveAlert.setPositiveButton(R.string.alert_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// If neither box is ticked, nothing is written.
						if(cbSettings.isChecked() || cbPackages.isChecked())
							save(context, fileName, cbSettings.isChecked(), cbPackages.isChecked());
					}
				});
				saveAlert.setNegativeButton(R.string.alert_cancel, null);
				saveAlert.show();
				
			} else {
				save(context, fileName, false, true);
			}
		}
		
		// Function call to save packages to list
		public static void save(Context context, String fileName, boolean settings, boolean packages){
			// The name is checked for ".xml" anywhere in it, so "list.xml.old" is kept as it is,
			// while "list" becomes "list.xml".
			if(!fileName.contains(".xml"))
				fileName += ".xml";
			// Check if external storage is available
			try {
				if (!Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					// The toast only warns the user; the method still goes on to try writing the
					// file.
					Toast.makeText(context,
							R.string.error_no_storage, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Logger.e(TAG, "Error checking for External Storage", e);
			}

			// Set filename, directory, and filestream
			File pbDir = new File(Environment.getExternalStorageDirectory()+DIR_PATH);
			
			if (!pbDir.exists()) {
				pbDir.mkdirs();
			}

			// Setup output file
			File newxmlfile = new File(pbDir, fileName);
			try {
				// FileOutputStream truncates the file, so an existing backup with the same name is
				// replaced, not appended to.
				newxmlfile.createNewFile();
			} catch (IOException e) {
				Logger.e(TAG, "Can't create new file error.", e);
			}
			FileOutputStream fileos = null;
			try {
				fileos = new FileOutputStream(newxmlfile);
			} catch (FileNotFoundException e) {
				Logger.e(TAG, "Can't create file output stream.", e);
			}

			// Open database
			Cursor cursor = null;
			try {
				Utilities.openDB(context);
				// Get package list from database
				cursor = Variables.PKG_DB.getAllPackages(null, null);
				cursor.moveToFirst();
				XmlSerializer serializer = Xml.newSerializer();
				try {
					serializer.setOutput(fileos, "UTF-8");
				} catch (Exception e) {
					Logger.e(TAG, "Unable to set out to filestream.", e);
				}

				// Assemble XML with packages
				try {
					serializer.startDocument(null, true);
					serializer.setFeature(
									"http://xmlpull.org/v1/doc/features.html#indent-output",
									true);
					serializer.startTag(null, "PackageBuddy");
					if(settings)
						serializer = PreferenceManager.createXMLList(context, serializer);
					if(packages) {
						serializer.startTag(null, "PackageList");
						for (int i = 0; i < cursor.getCount(); i++) {
							PackageData packageData = new PackageData(cursor);
							serializer = packageData.toXML(serializer);
							cursor.moveToNext();
						}
						serializer.endTag(null, "PackageList");
					}
					serializer.endTag(null, "PackageBuddy");
					serializer.endDocument();
					serializer.flush();

					// Close file
					fileos.close();

					// Alert user of successful backup
					Toast.makeText(context,
							"Tracking data has been backed-up to SD card to "
									+ fileName + ".", Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Logger.e(TAG, "Error writing to file", e);
					Toast.makeText(context,
							"Error writing list to " + fileName + ".",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Logger.e(TAG, "Error opening db", e);
			}
			// The cursor is closed whether or not any step above failed. The database stays open:
			// the lists and the service share it.
			if (cursor != null)
				cursor.close();
		}
		
		//Backs up data in the background of application
		public static void backupData(Context context) {
			// Current time in seconds
			long currentTime = 0;

			// Get values from settings
			SharedPreferences mPrefs = android.preference.PreferenceManager
					.getDefaultSharedPreferences(context);
			// The list preferences are stored as strings and parsed to int. A missing time frame
			// gives -1, which turns background backup off.
			int backupMethod = Integer.parseInt(mPrefs.getString(BACKUP_METHOD_PREF,"0"));
			int bkpNameFormat = Integer.parseInt(mPrefs.getString(BACKUP_SAVE_PREF,"0"));
			int bkpTimeFrame = Integer.parseInt(mPrefs.getString(BACKUP_TIME_PREF, "-1"));
			long lastBackup = mPrefs.getLong(LAST_BACKUP_PREF, 0);
			long wantedSeconds = 0;
			boolean bkpNeeded = true;

			// Setup filename string
			String saveFileName = "";
			// Translate backup frequency setting
			switch (bkpTimeFrame) {
			case 0:
				wantedSeconds = 86400;
				break;
			case 1:
				wantedSeconds = 172800;
				break;
			case 2:
				wantedSeconds = 259200;
				break;
			case 3:
				wantedSeconds = 432000;
				break;
			case 4:
				wantedSeconds = 604800;
				break;
			case 5:
				wantedSeconds = 2592000;
				break;
			}
			// Translate current system time to seconds
			currentTime = System.currentTimeMillis() / 1000;
			// Check if list needs backed up
			if (bkpTimeFrame > -1 && backupMethod == METHOD_BACKGROUND) {
				// With lastBackup 1000 and currentTime 90000 under frame 0, 89000 > 86400, so a
				// backup is due. The new time is stored before save runs, so it is recorded even
				// if the write fails.
				if ((currentTime - lastBackup) > wantedSeconds) {
					bkpNeeded = true;
					// Log backup time in preferences
					mPrefs.edit().putLong(LAST_BACKUP_PREF, currentTime).commit();
				} else
					bkpNeeded = false;
			} else
				bkpNeeded = false;

			// Actual backup of information
			if (bkpNeeded == true) {
				// Store todays date in filename
				Calendar cal = Calendar.getInstance();
				// Calendar.MONTH counts from 0, so 1 is added. For example, the third month and
				// fifth day give "03" and "05" after zero-padding.
				String month = Integer.toString((cal.get(Calendar.MONTH) + 1));
				String day = Integer.toString(cal.get(Calendar.DATE));
				String year = Integer.toString(cal.get(Calendar.YEAR));
				// Pre-fix a 0 if month or date is single digit
				if ((cal.get(Calendar.MONTH) + 1) < 10)
					month = "0" + month;
				if (cal.get(Calendar.DATE) < 10)
					day = "0" + day;
				// Setup filename string
				saveFileName = BKP_FILENAME;
				// Append todays date to filename in MM_DD_YYYY format
				if(bkpNameFormat == FILE_DATE)
					saveFileName += "_" + month + "_" + day + "_" + year;
				// Only packages are saved in the background, and save adds the ".xml" ending to
				// the name.
				save(context, saveFileName, false, true);
				Logger.d(TAG, "Backing up data");
			}
			
		}

}
