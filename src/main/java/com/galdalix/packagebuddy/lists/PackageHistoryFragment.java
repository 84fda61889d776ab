/*
 * Sets up the history list of archived packages by giving BaseListFragmentHistory a PackageDB
 * filter and a PackageManager list index before it is created.
 */
package com.galdalix.packagebuddy.lists;

import android.os.Bundle;

import com.galdalix.packagebuddy.base.BaseListFragmentHistory;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.utilities.PackageDB;

/*
 * Fragment to display all archived packages
 */
public class PackageHistoryFragment extends BaseListFragmentHistory {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both fields are assigned before super.onCreate, so the base class's own onCreate already
		// sees this screen's values.
		m_filter = PackageDB.FILTEROUT_ACTIVE;
		m_listType = PackageManager.ARCHIVE_PACKAGE_INDEX;
		super.onCreate(savedInstanceState);
	}
	
	
}
