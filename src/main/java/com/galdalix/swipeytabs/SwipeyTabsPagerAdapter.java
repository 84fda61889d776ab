package com.galdalix.swipeytabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galdalix.base.BaseDynamicFragment;

import java.util.ArrayList;

/**
 * Pages of a SwipeyViewPager, each a fragment with a title shown by SwipeyTabs. The pages are kept
 * in the fragment manager under the tag "android:switcher:&lt;pager id&gt;:&lt;position&gt;".
 */
public class SwipeyTabsPagerAdapter extends FragmentPagerAdapter
{
	private final Context m_context;
	private final FragmentManager m_fragmentManager;
	//The tabs select their page on it
	final SwipeyViewPager m_viewPager;
	private final ArrayList<TabInfo> m_tabs = new ArrayList<TabInfo>();

	private static final class TabInfo
	{
		private final String title;
		private final Class<?> cls;
		private final Bundle args;

		TabInfo(String title, Class<?> cls, Bundle args)
		{
			this.title = title;
			this.cls = cls;
			this.args = args;
		}
	}

	public SwipeyTabsPagerAdapter(Context context, FragmentManager fm, SwipeyViewPager viewPager)
	{
		super(fm);
		m_context = context;
		m_fragmentManager = fm;
		m_viewPager = viewPager;
	}

	/**
	 * Adds a page made from the fragment class with the given arguments
	 */
	public void addTab(String title, Class<?> cls, Bundle args)
	{
		m_tabs.add(new TabInfo(title, cls, args));
	}

	@Override
	public int getCount()
	{
		return m_tabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return m_tabs.get(position).title;
	}

	/**
	 * @return the live page at this position, or a new one when it does not exist yet
	 */
	@Override
	public Fragment getItem(int position)
	{
		Fragment f = findPage(position);
		if (f == null)
		{
			TabInfo tab = m_tabs.get(position);
			f = Fragment.instantiate(m_context, tab.cls.getName(), tab.args);
		}
		return f;
	}

	/**
	 * Also tells every live page that has a view to show the new data
	 */
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();

		for (int i = 0; i < getCount(); i++)
		{
			Fragment f = findPage(i);
			if (f instanceof BaseDynamicFragment && f.getView() != null)
				((BaseDynamicFragment) f).update();
		}
	}

	private Fragment findPage(int position)
	{
		return m_fragmentManager.findFragmentByTag("android:switcher:" + m_viewPager.getId() + ":" + getItemId(position));
	}
}
