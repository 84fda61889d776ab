/*
 * Checks pull-to-refresh on the main screen's package list. Three packages are stored with
 * different statuses and archive flags, the list is pulled, and the toast and stored status codes
 * show which packages were updated. A second part sets BaseListFragmentActive.m_isUpdating to true
 * and checks that a pull during another update closes its refreshing header again.
 */
package com.galdalix.packagebuddy.base;

import static com.galdalix.packagebuddy.PackageInfoTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.galdalix.packagebuddy.AppTest;
import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.PackageInfoTest;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class ActiveListTest extends AppTest {

	@Test
	public void pullUpdatesEveryActivePackage() throws Exception {
		PackageData books = storePackage("usps", "9400110200881234567890", "Books", 0, "", true, false);
		PackageData parts = storePackage("dhl", "1234567890", "Parts", 1, "Picked up", false, false);
		PackageData old = storePackage("ups", "1Z999AA10123456784", "Old shoes", 1, "Arrival Scan", true, true);
		Main main = startMain();
		main.refreshLists(false);
		// Waits until the list has drawn its rows before pulling.
		waitUntil(() -> texts(main.getWindow().getDecorView()).contains("Books"));

		PackageInfoTest.pull(main.findViewById(R.id.list));
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// Only the two non-archived packages are counted.
		assertEquals("Updated 2 of 2 packages.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, stored(books).getStatusCode());
		assertTrue(stored(books).getStatus().startsWith("Processed through Sort Facility - Denver"));
		assertEquals(3, stored(parts).getStatusCode());
		//Archived packages are left alone
		assertEquals(1, stored(old).getStatusCode());

		//A pull while another list updates closes its header again
		setStatic(BaseListFragmentActive.class, "m_isUpdating", new java.util.concurrent.atomic.AtomicBoolean(true));
		PullToRefreshListView header = (PullToRefreshListView) main.findViewById(R.id.list);
		// m_isUpdating is already true, so this pull must end without running an update.
		PackageInfoTest.pull(header);
		assertTrue(header.isRefreshing());
		// The header starts refreshing from the pull and must close without the update running.
		waitUntil(() -> !header.isRefreshing());
	}
}
