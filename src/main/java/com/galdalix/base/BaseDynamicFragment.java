package com.galdalix.base;

import android.view.MotionEvent;

/**
 * A page whose content is rebuilt from the shared data on request
 */
public interface BaseDynamicFragment
{
	/** Reloads the page from the current data */
	public void update();

	/** Returns the page to its initial state */
	public void reset();

	/** Lets the page handle a touch that its activity received; offset is the page's x offset */
	public boolean dispatchTouchEvent(MotionEvent ev, int offset);
}
