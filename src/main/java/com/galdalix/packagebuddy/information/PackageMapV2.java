package com.galdalix.packagebuddy.information;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.galdalix.base.BaseActivity;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Shows the route of the selected package on a Maps v2 map (PackageMapFragmentV2).
 */
public class PackageMapV2 extends BaseActivity {
	/** The map inside PackageMapFragmentV2; the fragment creates it and keeps it here */
	public SupportMapFragment m_mapFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity gets its fragment back from the fragment manager
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PackageMapFragmentV2()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
