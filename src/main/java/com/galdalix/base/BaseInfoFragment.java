package com.galdalix.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * This class should be used as the base of all fragments so they can share the same reference to information needed such as preferences
 * 
 */
public class BaseInfoFragment extends SherlockFragment implements BaseDynamicFragment
{
	/** This is used by all fragments as a tag string */
	protected final String 		TAG 		= getClass().getSimpleName();
	protected SharedPreferences	m_prefs		= null;
	/** This is a reference for all extended classes */
	protected View				m_view;
	
	/**
	 * Preferences are fetched before super.onCreate, so they are ready for subclasses that call
	 * super first.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Get shared preferences
    	m_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	
        super.onCreate(savedInstanceState);
    }
	
	/**
	 * XXX Always call base first
	 * 	  Base does nothing by default
	 */
	@Override
	public void update() { }

	/**
	 * XXX Always call base first
	 *    Base does nothing by default
	 */
	@Override
	public void reset() { }
	
	public void setHidden(boolean hidden){}
	
	/**
	 * Returning false leaves the touch unconsumed; subclasses override to claim it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev, int offset)
	{
		return false;
	}
}
