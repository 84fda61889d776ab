//Stand-in for the Google Maps v2 map fragment (support-v4): its view is an empty FrameLayout, its map a GoogleMap
//stand-in that keeps what it is given.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap m_map = new GoogleMap();

	public static SupportMapFragment newInstance(GoogleMapOptions options) {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	public GoogleMap getMap() {
		return m_map;
	}
}
