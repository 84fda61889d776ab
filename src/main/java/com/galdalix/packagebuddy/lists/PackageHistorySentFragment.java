/*
 * Sets up the history list of sent packages by joining two PackageDB filters and choosing the sent
 * index before BaseListFragmentHistory is created.
 */
package com.galdalix.packagebuddy.lists;

import android.os.Bundle;

import com.galdalix.packagebuddy.base.BaseListFragmentHistory;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.utilities.PackageDB;

/*
 * Fragment to display sent packages
 */
public class PackageHistorySentFragment extends BaseListFragmentHistory {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The two filter constants are joined with " AND ", so a row must pass both; the fields
		// are set before super.onCreate reads them.
		m_filter = PackageDB.FILTEROUT_RECEIVE + " AND " + PackageDB.FILTEROUT_ACTIVE;
		m_listType = PackageManager.SENT_PACKAGE_INDEX;
		super.onCreate(savedInstanceState);
	}
	
}
