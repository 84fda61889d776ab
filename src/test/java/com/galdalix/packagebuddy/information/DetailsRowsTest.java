/*
 * Checks that a package's details screen lists its rows in the order they were added. A stored
 * package gets a second carrier, Main opens, and the test taps the package's row in the active
 * list, then waits for the details list to fill. It then walks the expected headings and events
 * and requires each to appear after the one before it, among the texts the adapter gives.
 */
package com.galdalix.packagebuddy.information;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.UiTest;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class DetailsRowsTest extends UiTest {

	/** The texts of every row, as the list gets them from its adapter */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// The null check lets a list with no adapter yet give an empty list, so waitUntil can poll
		// before the details load.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			out.addAll(texts(adapter.getView(i, null, list)));
		return out;
	}

	@Test
	public void detailsRowsComeInTheOrderTheyWereAdded() {
		PackageData p = storePackage("fedex", "02931503799192766595", "Lamp", 1, "", true, false);
		p.setCarrier2("usps");
		p.setCarrier2Code(PackageData.getCarrierIndexByCode("usps"));
		Variables.PKG_DB.updatePackage(p);
		Main main = startMain();
		ListView active = list(main, "Active Packages");
		waitUntil(() -> texts(active).contains("Lamp"));
		click(active, "Lamp");
		ListView details = ((PullToRefreshListView) main.findViewById(R.id.listview)).getRefreshableView();
		waitUntil(() -> rows(details).contains("arrived at fedex location"));
		//Summary, carrier 2's events, then carrier 1's, each under its header
		List<String> rows = rows(details);
		// Each expected row must sit at a greater index than the one before. A missing row gives
		// -1, which fails because last starts at -1 and only grows.
		int last = -1;
		for (String row : new String[] { "Summary", "FedEx SmartPost", "Tracking history, carrier 2", "arrived at post office",
				"Tracking history", "arrived at fedex location" }) {
			assertTrue(row, rows.indexOf(row) > last);
			last = rows.indexOf(row);
		}
	}
}
