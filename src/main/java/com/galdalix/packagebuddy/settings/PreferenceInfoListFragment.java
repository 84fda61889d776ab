package com.galdalix.packagebuddy.settings;

import android.view.MotionEvent;

import com.galdalix.base.BaseDynamicFragment;
import com.galdalix.packagebuddy.R;

/**
 * <p>A fragment that deals with the information (display) preference settings.
 * 
 * @see PreferenceListFragment
 */
public class PreferenceInfoListFragment extends PreferenceListFragment implements
		BaseDynamicFragment {

	/**
	 * XML id for information preferences.
	 * 
	 * @see R.xml#info_preferences
	 */
	public PreferenceInfoListFragment() {
		xmlId = R.xml.info_preferences;
	}

	@Override
	public void update() {
		// Do nothing.
	}

	@Override
	public void reset() {
		// Do nothing.
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev, int offset) {
		return false;
	}
}
