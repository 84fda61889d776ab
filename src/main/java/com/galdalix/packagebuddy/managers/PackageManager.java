package com.galdalix.packagebuddy.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.galdalix.base.BaseActivity;
import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.PackageListsFragment;
import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.utilities.PackageDB;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.packagebuddy.widgets.WidgetProvider;
import com.galdalix.utilities.Logger;
import com.galdalix.utilities.Time;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton holding the package lists built from the package database. Each loaded package sits in
 * mainPackages and packageData, and also either in the archive list plus sent or received, or in
 * the active list plus sending or receiving.
 */
public class PackageManager
{
	private static final String TAG = "PackageManager";
	
	/**
	 * Positions accepted by getList and getIndex; getIndex does not handle ALL_PACKAGES_INDEX and
	 * returns -1 for it.
	 */
	public static final int ACTIVE_PACKAGE_INDEX = 0;
	public static final int RECEIVING_PACKAGE_INDEX = 1;
	public static final int SENDING_PACKAGE_INDEX = 2;
	public static final int ARCHIVE_PACKAGE_INDEX = 3;
	public static final int RECEIVED_PACKAGE_INDEX = 4;
	public static final int SENT_PACKAGE_INDEX = 5;
	public static final int ALL_PACKAGES_INDEX = 6;
	public static final int REBUILD = 1;
	
	// preferences relating to packages
	public static String DELIVERED_PREF = "deliveredPref";
	
	public PackageData[] mainPackages = null;
	public Vector<PackageData> packageData = null;
	public Vector<PackageData> archivePackageData = null;
	public Vector<PackageData> activePackageData = null;
	public Vector<PackageData> sentPackageData = null;
	public Vector<PackageData> sendingPackageData = null;
	public Vector<PackageData> receivedPackageData = null;
	public Vector<PackageData> receivingPackageData = null;
	
	
	private static boolean m_assignDefault = false; // should the singleton assign default selected package
	protected static PackageManager m_instance = null; // singleton instance
	private final AtomicBoolean m_isLoadingPackages = new AtomicBoolean(false); // are packages being loaded currently
	
	protected PackageManager()
	{
		Logger.d(TAG, "Creating package manager");
	}
	
	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static PackageManager getInstance()
	{
		if (m_instance == null)
			m_instance = new PackageManager();
		return m_instance;
	}
	
	public boolean isLoading()
	{
		return m_isLoadingPackages.get();
	}
	
	public static void setAssignDefault(boolean value)
	{
		m_assignDefault = value;
	}
	
	/**
	 * Finds the current object with the same ID, so a caller holding an object from an earlier
	 * build can switch to the rebuilt one. Returns null for a null reference, before any build, or
	 * when the ID is no longer loaded or not yet loaded by a build in progress.
	 */
	public PackageData getUpdatedReference(PackageData reference)
	{
		if (reference == null)
			return null;
		
		// A build on another thread may replace the array or empty its slots meanwhile.
		PackageData[] packages = mainPackages;
		if (packages != null)
		{
			for (int i = 0; i < packages.length; i++)
			{
				if (packages[i] != null && packages[i].getID() == reference.getID())
					return packages[i];
			}
		}
		
		return null;
	}
	
	/**
	 * The vectors start out null, so this needs at least one build first. Returns -1 for a null
	 * pkg or an unhandled index.
	 */
	public int getIndex(PackageData pkg, int listIndex)
	{
		if (pkg == null)
			return -1;
		switch(listIndex)
		{
			case ACTIVE_PACKAGE_INDEX:
				return activePackageData.indexOf(pkg);
			case SENDING_PACKAGE_INDEX:
				return sendingPackageData.indexOf(pkg);
			case RECEIVING_PACKAGE_INDEX:
				return receivingPackageData.indexOf(pkg);
			case SENT_PACKAGE_INDEX:
				return sentPackageData.indexOf(pkg);
			case RECEIVED_PACKAGE_INDEX:
				return receivedPackageData.indexOf(pkg);
			case ARCHIVE_PACKAGE_INDEX:
				return archivePackageData.indexOf(pkg);
		}
		return -1;
	}
	
	/**
	 * Returns the live vector, which the next build clears and refills; null for an unknown index.
	 */
	public Vector<PackageData> getList(int index)
	{
		switch(index)
		{
			case ACTIVE_PACKAGE_INDEX:
				return activePackageData;
			case SENT_PACKAGE_INDEX:
				return sentPackageData;
			case SENDING_PACKAGE_INDEX:
				return sendingPackageData;
			case RECEIVED_PACKAGE_INDEX:
				return receivedPackageData;
			case RECEIVING_PACKAGE_INDEX:
				return receivingPackageData;
			case ARCHIVE_PACKAGE_INDEX:
				return archivePackageData;
			case ALL_PACKAGES_INDEX:
				return packageData;
		}
		return null;
	}
	
	// build the package lists, optionally refreshing the displayed lists
	public void buildPackages(final Context ctx, final boolean refreshList)
	{
		try
		{
			buildPackageLists(ctx, -1);
			// With refreshList set, ctx must be a Main; a failed cast is caught below like a build
			// error.
			if (refreshList)
				((Main)ctx).refreshLists(true); 
		}
		catch(Exception ex)
		{
			Logger.e(TAG, "Error building packages", ex);
			try
			{
				// On any failure the "listTabs" fragment, if present, is still updated with -1; a
				// failure there is only logged.
				PackageListsFragment tabs = (PackageListsFragment)((BaseActivity)ctx).getSupportFragmentManager().findFragmentByTag("listTabs");
				if(tabs != null)
					tabs.update(-1);
			}
			catch (Exception ex2)
			{
				Logger.e(TAG,"Error updating lists",ex2);
			}
		}
	}
	
	// build the package lists, keeping the referenced package selected
	public void buildPackages(final Context ctx, PackageData reference, final boolean refreshList)
	{
		try
		{
			// A null reference passes -1, so no row replaces the current selection.
			int id = -1;
			if (reference!=null)
				id = reference.getID();
			buildPackageLists(ctx,id);
			if(refreshList)
				((Main)ctx).refreshLists(true); 
		}
		catch(Exception ex)
		{
			Logger.e(TAG, "Error building packages", ex);
		}
	}
	
	// build the package list on a thread
	public void buildPackagesThread(final Context ctx, final boolean refreshList)
	{
		// refreshLists is called from this new thread, not from the caller's thread.
		Thread packageThread = new Thread() 
		{
		     public void run() 
		     {
		    	 try
		 		{
			    	 buildPackageLists(ctx, -1);
			    	 if (refreshList)
						 ((Main)ctx).refreshLists(true);
		 		}
		 		catch(Exception ex)
		 		{
		 			Logger.e(TAG, "Error building packages", ex);
		 		}
		     }
		};
		packageThread.start();
	}
	
	// build the package list on a thread
	public void buildPackagesThreadWidget(final Context ctx)
	{
		Thread packageThread = new Thread()
		{
			public void run()
			{
				try
				{
					buildPackageLists(ctx, -1);
					WidgetProvider.refresh(ctx);
				} 
				catch (Exception ex)
				{
					Logger.e(TAG, "Error building packages and widget", ex);
				}
			}
		};
		packageThread.start();
	}
	
	// build the package list on a thread
	public void buildPackagesThread(final Context ctx, final PackageData reference, final boolean refreshList)
	{
		Thread packageThread = new Thread() 
		{
		     public void run() 
		     {
		    	 try
		 		{
			    	 int id = -1;
					if (reference!=null)
						id = reference.getID();
			    	 buildPackageLists(ctx, id);
			    	 if (refreshList)
			    		 ((Main)ctx).refreshLists(true);
		 		}
		 		catch(Exception ex)
		 		{
		 			Logger.e(TAG, "Error building packages", ex);
		 		}
		     }
		};
		packageThread.start();
	}
	
	/**
	 * Rebuilds on a new thread keeping reference selected, without refreshing the displayed lists.
	 */
	public void buildPackagesThreadReset(final Context ctx, final PackageData reference, boolean refreshList)
	{
		Thread packageThread = new Thread() 
		{
		     public void run() 
		     {
		    	 try
		 		{
			    	 int id = -1;
					if (reference!=null)
						id = reference.getID();
			    	 buildPackageLists(ctx,id);
		 		}
		 		catch(Exception ex)
		 		{
		 			Logger.e(TAG, "Error building packages", ex);
		 		}
		     }
		};
		packageThread.start();
	}
	
	public void buildPackagesAndRefreshWidget(final Context ctx)
	{
		Thread packageThread = new Thread() 
		{
		     public void run() 
		     {
		    	 try
		 		{
			    	 buildPackageLists(ctx, -1);
			    	 WidgetProvider.refresh(ctx);
		 		}
		 		catch(Exception ex)
		 		{
		 			Logger.e(TAG, "Error building packages", ex);
		 		}
		     }
		};
		packageThread.start();
	}
	
	// builds the package lists from the package database
	public void buildPackageLists(Context ctx, int selectedID)
	{
		// A build already in progress makes this call return at once; the flag is cleared at the
		// end even when loading fails. It is checked and set in one step, so two threads cannot
		// both start a build.
		if (!m_isLoadingPackages.compareAndSet(false, true)) // let activities know that lists are being built
			return;
		
		// From here until the new array is made, mainPackages is null and getUpdatedReference
		// finds nothing.
		if (mainPackages != null) // free up references to packages
		{
			for (int i = 0; i < mainPackages.length; i++)
			{
				mainPackages[i] = null;
			}
			mainPackages = null;
		}
		
		// All seven vectors are created together, so checking packageData alone is enough.
		if (packageData == null) // package vector have not been initialized yet
		{
			packageData = new Vector<>();
			archivePackageData = new Vector<>();
			receivedPackageData = new Vector<>();
			sentPackageData = new Vector<>();
			activePackageData = new Vector<>();
			receivingPackageData = new Vector<>();
			sendingPackageData = new Vector<>();
		}
		
		// clear all the vectors back to normal
		packageData.clear();
		// Vectors are cleared and refilled in place, so references returned by getList see the new
		// contents.
		archivePackageData.clear();
		receivedPackageData.clear();
		sentPackageData.clear();
		activePackageData.clear();
		receivingPackageData.clear();
		sendingPackageData.clear();
		
		Cursor packageCursor = null;
		
		try
		{
			String sortQuery = Utilities.createSortQuery(ctx);
			
			try
			{
				Utilities.openDB(ctx);
				// main package database
				packageCursor = Variables.PKG_DB.getAllPackages(null,sortQuery);
			}
			catch (IllegalStateException ex)
			{
				// On IllegalStateException the database is opened again and the query is retried
				// once; a second failure goes to the outer catch.
				Logger.e(TAG, "Error, db not open, trying again", ex);
				Utilities.openDB(ctx);
				packageCursor = Variables.PKG_DB.getAllPackages(null,sortQuery);
			}
			
			// preferences
			SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
			
			// load all the packages				
			if ((packageCursor != null) && (packageCursor.getCount() > 0))
			{
				int cursorTotal = packageCursor.getCount();
				
				// The array is sized from the row count and sizeCounter advances once per row, so
				// it stays within bounds.
				mainPackages = new PackageData[packageCursor.getCount()];
				
				int sizeCounter = 0;
				PackageData fEvent = null;
				PackageData fHistory = null;
				
				Vector<PackageData> primaryActivePackageData = new Vector<>();
				
				while (packageCursor.moveToNext())
				{
					mainPackages[sizeCounter] = new PackageData(packageCursor);
					
					// Only the matching row replaces SELECTED_PKG; with -1 the existing selection
					// is kept.
					if (selectedID>-1 && mainPackages[sizeCounter].getID() == selectedID)
					{
						BaseListFragment.SELECTED_PKG = mainPackages[sizeCounter];
					}
					
					// add package to primary list
					packageData.add(mainPackages[sizeCounter]);
					
					// Archived packages keep the query's sort order. Active ones are gathered
					// first so they can be sorted by ETA before being copied out.
					if (mainPackages[sizeCounter].isArchived())
					{
						if (fHistory == null)
							fHistory = mainPackages[sizeCounter];
						// add package to archive list
						archivePackageData.add(mainPackages[sizeCounter]);
						if (mainPackages[sizeCounter].isReceiving())
							receivedPackageData.add(mainPackages[sizeCounter]);
						else
							sentPackageData.add(mainPackages[sizeCounter]);
					}
					else
					{
						if (fEvent == null)
							fEvent = mainPackages[sizeCounter];
						// add package to active list
						primaryActivePackageData.add(mainPackages[sizeCounter]);
						// get etas for package, set it
						EtaData eta = getETA(sizeCounter,0);
						// The smaller ETA of the two detail fields wins; for example 3 days from
						// one and 998 from the other gives 3.
						EtaData eta2 = getETA(sizeCounter,1);
						if (eta2.eta < eta.eta)
							eta = eta2;
						mainPackages[sizeCounter].setETA(eta.eta);
						mainPackages[sizeCounter].setETADesc(eta.desc);
					}
					sizeCounter++;
				}
				
				Logger.d(TAG, "Total packages in DB: " + cursorTotal + ". Total packages loaded: " + mainPackages.length);
				
				// sort data
				if (settings.getBoolean("sortByETAPref", true))
				{
					// Ascending ETA puts day counts first, then 997, 998 and 999. Collections.sort
					// is stable, so equal ETAs keep the query order.
					Collections.sort( primaryActivePackageData, new Comparator()
						{
						    public int compare(Object o1, Object o2) 
						    {
						        return Integer.valueOf(((PackageData)o1).getETA()).compareTo(((PackageData)o2).getETA());
						    }
						});
				}
				
				// update active lists
				for (int i = 0; i < primaryActivePackageData.size(); i++)
				{
					activePackageData.add(primaryActivePackageData.get(i));
					if (primaryActivePackageData.get(i).isReceiving())
						receivingPackageData.add(primaryActivePackageData.get(i));
					else
						sendingPackageData.add(primaryActivePackageData.get(i));
				}
				
				
				// assign if needed
				if (m_assignDefault && fEvent != null && BaseListFragment.SELECTED_PKG == null)
				{
					// A non-null fEvent means at least one package went into the active list, so
					// index 0 exists.
					BaseListFragment.SELECTED_PKG = activePackageData.get(0);
				}
			}
			else
			{
				Logger.d(TAG, "No cursor data");
			}
		}
		catch (Exception ex)
		{
			Logger.e(TAG, "Error building package list", ex);
		}
		// Closed outside the try, so the cursor is released whether loading succeeded or failed.
		if (packageCursor != null)
			packageCursor.close();
		
		m_isLoadingPackages.set(false);
	}
	
	/**
	 * ETA result: either the number of days until delivery or one of the marker codes 997, 998 or
	 * 999.
	 */
	private class EtaData
	{
		public int eta = 998;
		public String desc = "";
	}
	
	/**
	 * dir 0 reads getDetails and any other value reads getDetails2. Status code 2 gives 999.
	 * Without a usable date, a status of 0 or below gives 998 and anything higher gives 997.
	 */
	private EtaData getETA(int index, int dir)
	{
		// declare variables
		String response;
		EtaData returnData = new EtaData();
		if (dir == 0) // get the correct details
			response = mainPackages[index].getDetails();
		else
			response = mainPackages[index].getDetails2();
		// extract the delivery date
		int pos = response.indexOf("<DeliveryDate>") + 14; 
		// The +14 above is the length of "<DeliveryDate>", so pos points at the start of the date
		// text.
		int endpos = response.indexOf("</DeliveryDate>");
		
		
		if (pos < 0 || endpos < 0 || response.substring(pos, endpos).equals("")) // couldn't get any info, either package status or delivery date
		{
			if (mainPackages[index].getStatusCode() == PackageData.DELIVERED_ID) // the package has been delivered
				returnData.eta = 999;
			else // everything else.
				returnData.eta = mainPackages[index].getStatusCode() <= 0 ? 998 : 997;
		}
		else
		{
			returnData.desc = response.substring(pos, endpos); // package is still in transit or out for delivery. try to get date
			if (mainPackages[index].getStatusCode() != PackageData.DELIVERED_ID) // package has not been delivered yet, try to find eta
			{
				try
				{
					// Expects a month name, then the day, then the year; with commas removed it
					// splits on spaces into those three parts.
					String[] date = (returnData.desc.replace(",","")).split(" ");
					  
					Calendar calendar = Calendar.getInstance();
					calendar.set(Integer.parseInt(date[2]), Time.convertMonth(date[0]), Integer.parseInt(date[1]));
					
					long now = Calendar.getInstance().getTimeInMillis()/1000;
					long end = calendar.getTimeInMillis()/1000;
					
					// Integer division truncates toward zero, so 36 hours ahead gives 1 day. Any
					// parse failure falls to the status-based code below.
					int days = (int)((end-now)/86400);
					returnData.eta = days;
				}
				catch (Exception ex)
				{
					returnData.eta = mainPackages[index].getStatusCode() <= 0 ? 998 : 997;
				}
			}
			else // package has been delivered
			{
				returnData.eta = 999;
			}
		}
		return returnData;
	}
	
	// moves package to history after it has been delivered and is over the max time to keep as delivered
	public void moveDeliveredPackages(Context context, SharedPreferences settings)
	{
		// get the max time a package can stay delivered
		String movePref = settings.getString(DELIVERED_PREF, "1");
		// The preference holds whole days as text; "1" gives 86,400,000 ms.
		long moveTime = Long.parseLong(movePref)*86400000L;
		
		Cursor packageCursor = null;
		try
		{
			long curTime = System.currentTimeMillis();
			// Archived packages are filtered out, so each package is moved at most once per run.
			packageCursor = Variables.PKG_DB.getAllPackages(PackageDB.FILTEROUT_ARCHIVE,null);
			//iterate through all packages
			while (packageCursor.moveToNext())
			{
				//get package
				PackageData packageData = new PackageData(packageCursor);
				//check if delivered, time has run out
				Logger.d(TAG, "time elapsed: " + (curTime-packageData.getDTTM()) + ", move time: " + moveTime);
				// Status code 2 is delivered. A DTTM of -1 archives the package at once, whatever
				// the elapsed time.
				if (packageData.getStatusCode() == PackageData.DELIVERED_ID && (curTime-packageData.getDTTM() > moveTime || packageData.getDTTM() == -1))
				{
					Logger.d(TAG, "Moving package " + packageData.getCloudID() + " to archived.");
					//reset the package data
					packageData.setArchived(true);
					//update db
					Variables.PKG_DB.updatePackage(packageData);
					//sync command to cloud
					SyncManager.syncCommandThread(context, SyncManager.CMD_UPDATE, packageData, packageData.getCloudID());
				}

			}
		}
		catch (Exception ex)
		{
			Logger.e(TAG, "Error moving package to history", ex);
		}
		if (packageCursor != null)
			packageCursor.close();
	}
}
