/*
 * Sets up the sending list by joining two PackageDB filters and choosing the sending index before
 * BaseListFragmentActive is created.
 */
package com.galdalix.packagebuddy.lists;

import android.os.Bundle;

import com.galdalix.packagebuddy.base.BaseListFragmentActive;
import com.galdalix.packagebuddy.managers.PackageManager;
import com.galdalix.packagebuddy.utilities.PackageDB;

/*
 * Fragment to display Sent packages box
 */
public class PackageListSendFragment extends BaseListFragmentActive {

    @Override
    public void onCreate(Bundle savedInstanceState) {
            // The two filter constants are joined with " AND ", so a row must pass both; the
            // fields are set before super.onCreate runs.
            m_filter = PackageDB.FILTEROUT_ARCHIVE + " AND " + PackageDB.FILTEROUT_RECEIVE;
            m_listType = PackageManager.SENDING_PACKAGE_INDEX;
            super.onCreate(savedInstanceState);
    }
}
