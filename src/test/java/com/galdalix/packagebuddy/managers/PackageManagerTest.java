/*
 * Stores four packages in the opened database, one for each mix of receiving and archived, then
 * builds the package manager's lists. It checks that each package lands in the right lists: all
 * four together, the two unarchived as active and the two archived as archive, with receiving and
 * sending split inside each.
 */
package com.galdalix.packagebuddy.managers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.utilities.PackageData;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerTest {

	static PackageData store(String tracknum, boolean receiving, boolean archived) {
		PackageData p = new PackageData();
		// The stored number has a T in front, yet the assertions expect getRealTracknum to give it
		// without one.
		p.setTracknum("T" + tracknum);
		p.setCarrier("ups");
		p.setCarrierCode(1);
		p.setCloudID("ups" + tracknum);
		p.setRecieving(receiving);
		p.setArchived(archived);
		p.setID((int) Variables.PKG_DB.insertPackage(p));
		return p;
	}

	@Test
	public void storedPackagesAreSplitIntoTheLists() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The shared PKG_DB field is cleared before openDB, and store then writes through whatever
		// openDB put there.
		Variables.PKG_DB = null;
		Utilities.openDB(ctx);
		store("1ZRECEIVE", true, false);
		store("1ZSEND", false, false);
		store("1ZRECEIVED", true, true);
		store("1ZSENT", false, true);

		PackageManager pm = PackageManager.getInstance();
		pm.buildPackageLists(ctx, -1);

		assertEquals(4, pm.getList(PackageManager.ALL_PACKAGES_INDEX).size());
		assertEquals(2, pm.getList(PackageManager.ACTIVE_PACKAGE_INDEX).size());
		assertEquals("1ZRECEIVE", pm.getList(PackageManager.RECEIVING_PACKAGE_INDEX).get(0).getRealTracknum());
		assertEquals("1ZSEND", pm.getList(PackageManager.SENDING_PACKAGE_INDEX).get(0).getRealTracknum());
		assertEquals(2, pm.getList(PackageManager.ARCHIVE_PACKAGE_INDEX).size());
		assertEquals("1ZRECEIVED", pm.getList(PackageManager.RECEIVED_PACKAGE_INDEX).get(0).getRealTracknum());
		assertEquals("1ZSENT", pm.getList(PackageManager.SENT_PACKAGE_INDEX).get(0).getRealTracknum());
	}
}
