/*
 * Builds the tabbed settings pane used in the tablet layout of Settings, with the same four
 * preference tabs as the single-pane view. Settings.update calls update here, which resets each
 * tab's fragment.
 */
package com.galdalix.packagebuddy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdalix.base.BaseDynamicFragment;
import com.galdalix.base.BaseTabFragment;
import com.galdalix.packagebuddy.settings.PreferenceInfoListFragment;
import com.galdalix.packagebuddy.settings.PreferenceSaveListFragment;
import com.galdalix.packagebuddy.settings.PreferenceUpdateListFragment;
import com.galdalix.packagebuddy.settings.PreferenceVisualListFragment;
import com.galdalix.swipeytabs.SwipeyTabs;
import com.galdalix.swipeytabs.SwipeyTabsPagerAdapter;
import com.galdalix.swipeytabs.SwipeyViewPager;

/**
 * Fragment to hold information on the in depth settings options.
 */
public class SettingsDetailFragment extends BaseTabFragment {
	/*
	 * Create the tabbed settings view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View view;

		view = inflater.inflate(R.layout.settings_detail_fragment, container,
				false);
		
		m_viewPager = (SwipeyViewPager) view.findViewById(R.id.settingsViewPager);
		m_tabs = (SwipeyTabs) view.findViewById(R.id.swipeytabs);

		// Uses the hosting activity's fragment manager, not a child manager, for the tab
		// fragments.
		m_adapter = new SwipeyTabsPagerAdapter(
				getActivity(), getSherlockActivity().getSupportFragmentManager(),
				m_viewPager);
		
		// Add tabs
		m_adapter.addTab("Information", PreferenceInfoListFragment.class,
				null);
		m_adapter.addTab("Visual", PreferenceVisualListFragment.class,
				null);
		m_adapter.addTab("Account/Data", PreferenceSaveListFragment.class,
				null);
		m_adapter.addTab("Updating", PreferenceUpdateListFragment.class,
				null);

		m_viewPager.setAdapter(m_adapter);
		m_viewPager.setOnPageChangeListener(m_tabs);

		// Opens on m_index, which Settings sets through setCurrentTab once the fragment is found.
		m_viewPager.setCurrentItem(m_index);
		
		m_tabs.setAdapter(m_adapter);
				
		return view;
	}
	
	/**
	 * Resets every settings tab.
	 */
	public void update() {
		if (m_adapter != null) {
			// Each tab fragment must be a BaseDynamicFragment, or the cast fails.
			for(int i = 0; i < m_adapter.getCount(); ++i) {
				((BaseDynamicFragment) m_adapter.getItem(i)).reset();
			}
		}
	}
}
