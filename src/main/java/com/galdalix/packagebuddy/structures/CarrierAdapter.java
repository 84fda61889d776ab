/*
 * Backs a carrier spinner built from parallel title and colour arrays. createList orders the
 * carriers, with favourites first and then the rest, and the constructor adds the "Select
 * Carrier...", "Favorites" and optional "All" header rows around them. Each carrier's favourite
 * flag is the boolean preference named by its getPeference. getView and getDropDownView both draw
 * through getCustomView, updateList rebuilds the arrays in place, and getCount reports m_index.
 */
package com.galdalix.packagebuddy.structures;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.utilities.Carrier;

public class CarrierAdapter extends ArrayAdapter<Carrier>
{
	public static String CARRIER_PREF = "carrierPref";
	public static String AUTO_DETECT_PREF = "autodetectPref";
	/**
	 * Used by updateList as the default for carriers that have no stored favourite flag.
	 */
	public static String NEW_CARRIER_PREF = "newCarrierPref";
	/**
	 * When this is false (its default is true), the constructor and createList leave out the "All"
	 * row and every non-favourite carrier.
	 */
	public static String NONFAVORITE_CARRIER_PREF = "favCarrierPref";

	/**
	 * This is the next free slot in the arrays. Once they are filled, it equals the number of rows
	 * that getCount returns.
	 */
	private int m_index = 0;
	private String[] m_titles;
	/**
	 * Row colours from CarrierManager.MAP_COLORS, parallel to m_titles. A value of 0 marks a
	 * header row.
	 */
	private int[] m_icons;
	private Context m_context;
	private LayoutInflater m_inflater;
	private SharedPreferences m_prefs;
	/**
	 * The first inflated label's text colours, restored on the "Select Carrier..." row.
	 */
	private ColorStateList m_oldColors = null;

	public CarrierAdapter(Context context, int resID, Carrier[] objects)
	{
		super(context, resID, objects);

		m_context = context;
		
		// The cast requires the context to be an Activity.
		m_inflater = ((Activity)m_context).getLayoutInflater();
		
		m_prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Worked example: createList with 2 favourites and 3 others returns 8 entries (5 carriers
		// and 3 nulls), giving arrays of 11. m_index ends at 2 + 2 + 1 + 3 = 8.
		m_titles = new String[objects.length + 3];
		m_icons = new int[objects.length + 3];

		m_titles[m_index] = "Select Carrier...";
		m_icons[m_index++] = 0;
		m_titles[m_index] = "Favorites";
		m_icons[m_index++] = 0;

		for (int i = 0; i < objects.length; i++)
		{
			// Null entries, such as the tail of createList's result, are skipped. This pass takes
			// favourites, and the loop below takes the rest.
			if (objects[i] != null && m_prefs.getBoolean(objects[i].getPeference(), false))
			{
				m_titles[m_index] = objects[i].getName();
				
				try {
					m_icons[m_index++] = CarrierManager.MAP_COLORS.get(objects[i].getCode()).intValue();
				} catch (Exception ex) {}
			}
		}
		
		if (m_prefs.getBoolean(NONFAVORITE_CARRIER_PREF, true))
		{
			m_titles[m_index] = "All";
			m_icons[m_index++] = 0;
	
			for (int i = 0; i < objects.length; i++)
			{
				if (objects[i] != null && !m_prefs.getBoolean(objects[i].getPeference(), false))
				{
					m_titles[m_index] = objects[i].getName();
					
					try {
						m_icons[m_index++] = CarrierManager.MAP_COLORS.get(objects[i].getCode()).intValue();
					} catch (Exception ex) {}
				}
			}
		}
	}
	
	private static class ViewHolder
	{
		TextView label;
	}

	public int getCarrierIndex(int i)
	{
		return Carrier.getCarrierIndexByName(m_titles[i]);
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

	public View getCustomView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		ViewHolder holder = null;

		if (row == null)
		{
			row = m_inflater.inflate(R.layout.spinner_carrier, parent, false);

			holder = new ViewHolder();
			holder.label = (TextView) row.findViewById(android.R.id.text1);
			
			if (m_oldColors == null)
				m_oldColors = holder.label.getTextColors();
			
			row.setTag(holder);
		}
		else
			holder = (ViewHolder) row.getTag();

		try {
			holder.label.setText(m_titles[position]);

			if (m_icons[position] != 0)
			{
				holder.label.setBackgroundColor(m_icons[position]);
				// Black text on the three light colours and white text on every other carrier
				// colour.
				holder.label.setTextColor((m_icons[position] == CarrierManager.YELLOW || m_icons[position] == CarrierManager.GOLD || m_icons[position] == CarrierManager.LIME_GREEN) ? Color.BLACK : Color.WHITE);
			}
			else
			{
				// An icon of 0 means a header row. "Select Carrier..." keeps the spinner's default
				// look, while "Favorites" and "All" get grey with white text.
				if (m_titles[position].equals("Select Carrier..."))
				{
					holder.label.setBackgroundColor(Color.TRANSPARENT);
					holder.label.setTextColor(m_oldColors);
				}
				else
				{
					holder.label.setBackgroundColor(Color.GRAY);
					holder.label.setTextColor(Color.WHITE);
				}
			}
		} catch (Exception ex) { }
		
		return row;
	}

	public static Carrier[] createList(Context context)
	{
		SharedPreferences m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int count = 0;
		Carrier[] tempCarriers = new Carrier[CarrierManager.carrierData.length];

		// The three blank entries that end carrierData are never listed.
		for (int i = 0; i < CarrierManager.carrierData.length-3; i++)
		{
			try {
				if (CarrierManager.carrierData[i] != null && m_prefs.getBoolean(CarrierManager.carrierData[i].getPeference(), false))
					tempCarriers[count++] = CarrierManager.carrierData[i];
			} catch (Exception ex) {}
		}
		
		if (m_prefs.getBoolean(NONFAVORITE_CARRIER_PREF, true))
		{
			for (int i = 0; i < CarrierManager.carrierData.length-3; i++)
			{
				try {
					if (CarrierManager.carrierData[i] != null && !m_prefs.getBoolean(CarrierManager.carrierData[i].getPeference(), false))
						tempCarriers[count++] = CarrierManager.carrierData[i];
				} catch (Exception ex) {}
			}
			
			count++;	// Account for the "All" option
		}
		
		count = count + 2; // Account for the "Select Carrier..." and "Favorites" options
		// With 2 favourites and 3 others, count goes 5, 6, 8. The last three entries stay null,
		// and the constructor skips them while still adding its header rows.
		Carrier[] finalCarriers = new Carrier[count];
		
		for (int i = 0; i < count; i++)
			finalCarriers[i] = tempCarriers[i];
		
		return finalCarriers;
	}
	
	/**
	 * Refills the arrays, sized anew for every carrier and the three header rows. Unset carrier
	 * preferences fall back to NEW_CARRIER_PREF, and "All" plus the rest are always added.
	 */
	public void updateList()
	{
		// The three blank entries that end carrierData leave room for the three header rows
		m_titles = new String[CarrierManager.carrierData.length];
		m_icons = new int[CarrierManager.carrierData.length];
		// Reset because getCount returns m_index, so only the rebuilt rows are counted.
		m_index = 0;
		m_titles[m_index] = "Select Carrier...";
		m_icons[m_index++] = 0;
		m_titles[m_index] = "Favorites";
		m_icons[m_index++] = 0;
		
		boolean enableCarrier = m_prefs.getBoolean(NEW_CARRIER_PREF, false);
		
		for (int i = 0; i < CarrierManager.carrierData.length-3; i++)
		{
			try {
				if (CarrierManager.carrierData[i] != null && m_prefs.getBoolean(CarrierManager.carrierData[i].getPeference(), enableCarrier))
				{
					m_titles[m_index] = CarrierManager.carrierData[i].getName();
					m_icons[m_index++] = CarrierManager.MAP_COLORS.get(CarrierManager.carrierData[i].getCode()).intValue();
				}
			} catch (Exception ex) {}
		}
		
		m_titles[m_index] = "All";
		m_icons[m_index++] = 0;
		
		for (int i = 0; i < CarrierManager.carrierData.length-3; i++)
		{
			try {
				if (CarrierManager.carrierData[i] != null && !m_prefs.getBoolean(CarrierManager.carrierData[i].getPeference(), enableCarrier))
				{
					m_titles[m_index] = CarrierManager.carrierData[i].getName();
					m_icons[m_index++] = CarrierManager.MAP_COLORS.get(CarrierManager.carrierData[i].getCode()).intValue();
				}
			} catch (Exception ex) {}
		}
		// Makes the attached view re-read getCount and redraw the rows.
		notifyDataSetChanged();
	}
	
	/**
	 * The rows filled, counted in m_index, as updateList can change their number
	 */
	@Override
	public int getCount()
	{
		return m_index;
	}
	
	public void clean()
	{
		// Drops the arrays, inflater and context that the other methods read, so this belongs
		// after the adapter's last use.
		if (m_titles != null)
		{
			for (int i = 0; i < m_titles.length; i++)
				m_titles[i] = null;
			m_titles = null;
		}
		
		if (m_icons != null)
		{
			for (int i = 0; i < m_icons.length; i++)
				m_icons[i] = 0;
			m_icons = null;
		}
		
		m_inflater = null;
		m_context = null;
	}
	
	public int getPositionByCarrier(String carrier)
	{
		int length = m_titles.length;
		
		for (int i = 0; i < length; i++)
		{
			if (carrier.equals(m_titles[i]))
				return i;
		}
		
		// A name that is not among the titles maps to row 0, which is always "Select Carrier...".
		return 0;
	}
	
	public String getCarrierByPosition(int i)
	{
		// This is bounded by the array length rather than m_index, so slots past the filled rows
		// return their unset null.
		if (i < m_titles.length)
			return m_titles[i];
		else
			return "";
	}
}
