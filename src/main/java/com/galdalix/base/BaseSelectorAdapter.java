package com.galdalix.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Both list rows and drop-down rows come from getCustomView. It returns null here, so subclasses
 * must override it.
 */
public class BaseSelectorAdapter extends ArrayAdapter<Object>
{
	/** Tag string to be used in all fragments */
	public final String				TAG				= getClass().getSimpleName();
	/** This is the layout inflater that is used by all children */
	protected LayoutInflater		inflater		= null;
	
	/** ArrayList of objects */
	protected ArrayList<Object>		m_data			= null;
	
	/** the index of the item selected (-1 if no selection) */
	protected int					m_itemIndex		= -1;
	/** The resource id of the layout. */
	protected int					m_resID			= 0;
	
	/** Shared preference object */
	protected SharedPreferences		m_prefs			= null;
	
	/** Used by children for setting colors of the views. */
	protected int					m_transColor	= 0;
	/**
	 * To set the colors of the views based on current theme.
	 * <h5>Uses Standard Colors</h5>
	 * <ul>
	 * <li>m_bgLightColor = #dfe5c3</li>
	 * <li>m_bgDarkColor = #2e3e00</li>
	 * <li>m_txtLightColor = #000000</li>
	 * <li>m_txtDarkColor = #bbbbbb</li>
	 * </ul>
	 */
	protected int					m_bgLightColor	= 0xffdfe5c3, m_bgDarkColor = 0xff2e3e00, m_txtLightColor = 0xff000000, m_txtDarkColor = 0xffbbbbbb;
	/**
	 * These colors will be set at run time based on user prefs
	 * <p>
	 * <ul>
	 * <li>m_bgThemeColor</li>
	 * <li>m_txtThemeColor</li>
	 * </ul>
	 */
	protected int					m_bgThemeColor	= m_bgDarkColor, m_txtThemeColor = m_txtDarkColor;
	
	protected boolean				m_isLightTheme	= true;
	
	public BaseSelectorAdapter(Context context, int resource, ArrayList<Object> data)
	{
		super(context, resource, data);
		// context must be an Activity; any other Context fails this cast.
		inflater = ((Activity) context).getLayoutInflater();
		m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		m_transColor = context.getResources().getColor(android.R.color.transparent);
		
		m_resID = resource;
		m_data = data;
		
		// Theme colors are chosen once here, so a theme change needs a new adapter.
		m_isLightTheme = BaseActivity.isThemeLight(context);
		m_bgThemeColor = m_isLightTheme ? m_bgLightColor : m_bgDarkColor;
		m_txtThemeColor = m_isLightTheme ? m_txtLightColor : m_txtDarkColor;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getCustomView(position, convertView, parent);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getCustomView(position, convertView, parent);
	}
	
	public void setData(ArrayList<Object> data)
	{
		// A null list leaves the adapter empty. The adapter's own list is copied first, as clear()
		// empties it.
		if (data == m_data)
			data = new ArrayList<Object>(data);
		clear();
		if (data != null)
		{
			// addAll is only available from Honeycomb; older versions add items one at a time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				addAll(data);
			else
			{
				for (Object item : data)
					add(item);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * This function should be overridden to customize Views. The base implementation returns null.
	 * 
	 * @param position
	 *            the position of the data to be selected
	 * @param convertView
	 *            the view that is to be converted
	 * @param parent
	 *            the parent of the convert view
	 * @return the generated view
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent)
	{
		return null;
	}

	/**
	 * The index is not checked against the data size; -1 means no selection.
	 */
	public void setSelectItem(int index)
	{
		m_itemIndex = index;
	}
	
	public int getSelectItem()
	{
		return m_itemIndex;
	}
}
