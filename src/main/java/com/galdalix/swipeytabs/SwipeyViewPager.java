package com.galdalix.swipeytabs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off.
 */
public class SwipeyViewPager extends ViewPager
{
	private boolean m_pagingEnabled = true;

	public SwipeyViewPager(Context context)
	{
		super(context);
	}

	public SwipeyViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * @param enabled false keeps the pager on its page: touches no longer swipe it
	 */
	public void setPagingEnabled(boolean enabled)
	{
		m_pagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return m_pagingEnabled && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return m_pagingEnabled && super.onInterceptTouchEvent(ev);
	}
}
