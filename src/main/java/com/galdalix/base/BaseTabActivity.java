/*
 * Adds tab state to the base activity: the chosen tab index and references to a swipe pager, its
 * adapter and its tab strip, which start null and are dropped in onDestroy after the base ad
 * teardown.
 */
package com.galdalix.base;

import com.galdalix.swipeytabs.SwipeyTabs;
import com.galdalix.swipeytabs.SwipeyTabsPagerAdapter;
import com.galdalix.swipeytabs.SwipeyViewPager;

public class BaseTabActivity extends BaseActivity
{
	public final String				TAG			= getClass().getSimpleName();
	
	protected int					m_index		= 0;
	protected SwipeyViewPager		m_viewPager	= null;
	protected SwipeyTabsPagerAdapter m_adapter		= null;
	protected SwipeyTabs			m_tabs		= null;
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		m_adapter = null;
		m_viewPager = null;
		m_tabs = null;
	}
	
	public void setCurrentTab(int index)
	{
		// The index is stored even while the pager is null; only an existing pager is moved.
		m_index = index;
		if (m_viewPager != null)
			m_viewPager.setCurrentItem(index);
	}
	
	public void setPagingEnable(boolean enable)
	{
		m_viewPager.setPagingEnabled(enable);
	}
}
