/*
 * Serves one extra carrier from the test server, starts Main and waits until the start-up carrier
 * check stamps its preference. It then checks that the add screen's carrier spinner lists the
 * served carrier. A forced second fetch must return the failure time and leave the stamp
 * unchanged.
 */
package com.galdalix.packagebuddy.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.widget.Spinner;

import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.PackageAdd;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.UiTest;
import com.galdalix.packagebuddy.structures.CarrierAdapter;

public class CarrierManagerTest extends UiTest {

	@Test
	public void dailyCheckAtStartBringsServedCarrierToSpinnerAndSameChecksumDownloadsNothing() {
		server.m_store.m_carriers.add("{\"name\":\"Harbor Freight\",\"color\":\"#123456\",\"id\":\"harbor\","
				+ "\"pref\":\"harborPref\",\"url\":\"http://127.0.0.1:_PORT_/carrier/track?tn=_trackID_\",\"index\":202}");
		Main main = startMain();
		waitUntil(() -> prefs.getLong(CarrierManager.CARRIER_LAST_CHECK_PREF, -1) > 0);

		tap(main, R.id.menu_add);
		PackageAdd add = next(main, PackageAdd.class);
		CarrierAdapter carriers = (CarrierAdapter) ((Spinner) add.findViewById(R.id.spinCarrier)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < carriers.getCount(); i++)
			names.add(carriers.getCarrierByPosition(i));
		assertTrue(names.contains("Harbor Freight"));

		//As the forced download from Settings calls it
		long downloaded = prefs.getLong(CarrierManager.CARRIER_LAST_CHECK_PREF, 0);
		// Passing true forces the fetch; CARRIER_FAIL_TIME as the result, together with the
		// unchanged stamp, is how the test sees that nothing new was downloaded.
		assertEquals(CarrierManager.CARRIER_FAIL_TIME, CarrierManager.getCarrierList(ctx, true));
		assertEquals(downloaded, prefs.getLong(CarrierManager.CARRIER_LAST_CHECK_PREF, 0));
	}
}
