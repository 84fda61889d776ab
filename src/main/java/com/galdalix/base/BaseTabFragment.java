/*
 * Fragment version of the tab state, adding preferences, a root view and a lock flag. Preferences
 * are read before the base onCreate, options-menu callbacks are enabled, and references are
 * cleared before the base onDestroy.
 */
package com.galdalix.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.galdalix.swipeytabs.SwipeyTabs;
import com.galdalix.swipeytabs.SwipeyTabsPagerAdapter;
import com.galdalix.swipeytabs.SwipeyViewPager;

public class BaseTabFragment extends SherlockFragment
{
	public final String				TAG			= getClass().getSimpleName();

	protected SwipeyViewPager 		m_viewPager = null;
	protected SwipeyTabsPagerAdapter m_adapter 	= null;
	protected View 					m_view 		= null;
	protected SwipeyTabs 			m_tabs 		= null;
	protected SharedPreferences 	m_prefs 	= null;
	protected int 					m_index 	= 0;
	
	protected boolean 				m_isLocked 	= false;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	m_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
    }

	@Override
	public void onStop()
	{
		// Stopping resets the stored index to 1, whichever tab was showing.
		m_index = 1;
		
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		m_adapter = null;
		m_view = null;
		m_viewPager = null;
		m_tabs = null;
		
		super.onDestroy();
	}

	public void setCurrentTab(int index)
	{
		// An exception while moving the pager is printed and swallowed, so m_index may already
		// hold the new value even though the pager did not change page.
		try
		{
			m_index = index;
			if (m_viewPager != null)
				m_viewPager.setCurrentItem(index);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public int getCurrentTab()
	{
		// Reports the pager's live position rather than m_index; -1 means no pager is attached.
		return m_viewPager != null ? m_viewPager.getCurrentItem() : -1;
	}
	
	public void setPagingEnable(boolean enable)
	{
		m_viewPager.setPagingEnabled(enable);
	}
}
