/*
 * Shows one title per adapter page in a horizontal row and marks the current page's title bold and
 * selected. setAdapter registers an observer, so any adapter data change rebuilds the whole row.
 * It also reads the pager's current item before the first build. A tap asks the adapter's pager to
 * change page. The pager reports back through onPageSelected, which only re-marks the existing
 * tabs. setAdapter must run before any change notice, since buildTabs reads m_adapter.
 */
package com.galdalix.swipeytabs;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the adapter's page titles with the current one in bold. Tapping a title shows its page.
 * Set it as the pager's OnPageChangeListener so it follows the swipes.
 */
public class SwipeyTabs extends LinearLayout implements ViewPager.OnPageChangeListener
{
	private SwipeyTabsPagerAdapter m_adapter = null;
	/**
	 * Index of the marked tab. It survives rebuilds, so after a data change the same position
	 * stays bold; if it is beyond the new count, no tab is marked.
	 */
	private int m_current = 0;

	private final DataSetObserver m_observer = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			buildTabs();
		}
	};

	public SwipeyTabs(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setAdapter(SwipeyTabsPagerAdapter adapter)
	{
		// Detaches from the previous adapter so its changes no longer rebuild this row.
		if (m_adapter != null)
			m_adapter.unregisterDataSetObserver(m_observer);

		m_adapter = adapter;
		m_adapter.registerDataSetObserver(m_observer);
		// Read before building so the first markCurrent marks the page already shown; the adapter
		// must be non-null here.
		m_current = m_adapter.m_viewPager.getCurrentItem();
		buildTabs();
	}

	private void buildTabs()
	{
		removeAllViews();

		for (int i = 0; i < m_adapter.getCount(); i++)
		{
			// A final copy per iteration, so each listener keeps its own page index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(m_adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setEllipsize(TextUtils.TruncateAt.END);
			tab.setPadding(4, 8, 4, 8);
			tab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					m_adapter.m_viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 splits the row evenly: with 4 pages, each tab gets a quarter.
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		markCurrent();
	}

	private void markCurrent()
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == m_current);
			tab.setTypeface(null, i == m_current ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	@Override
	public void onPageSelected(int position)
	{
		m_current = position;
		markCurrent();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	@Override
	public void onPageScrollStateChanged(int state) { }
}
