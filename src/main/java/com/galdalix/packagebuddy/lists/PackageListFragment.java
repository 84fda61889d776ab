/*
 * Sets up the list of active packages by giving BaseListFragmentActive one PackageDB filter and
 * the active list index before it is created.
 */
package com.galdalix.packagebuddy.lists;

import android.os.Bundle;

import com.galdalix.packagebuddy.base.BaseListFragmentActive;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.utilities.PackageDB;

//Fragment to display all active packages
public class PackageListFragment extends BaseListFragmentActive {

    @Override
    public void onCreate(Bundle savedInstanceState) {
            // The filter and the list type must be assigned before super.onCreate, because that
            // call runs the base class's setup with them.
            m_filter = PackageDB.FILTEROUT_ARCHIVE;
            m_listType = PackageManager.ACTIVE_PACKAGE_INDEX;
            super.onCreate(savedInstanceState);
    }

}
