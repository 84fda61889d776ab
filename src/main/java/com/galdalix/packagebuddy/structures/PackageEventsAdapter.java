/*
 * Binds a list of tracking rows to views from one layout, drawing two kinds of rows: a row with a
 * non-empty "date" value becomes a date header, and any other row becomes an event line with time,
 * description and location. The constructor reads the theme preference once, and init then takes
 * colors from the parsed tracking data. init must run before an event row is drawn, because the
 * stripe colors are set only there.
 */
package com.galdalix.packagebuddy.structures;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.parsers.ParsedTrackingData;

import java.util.HashMap;
import java.util.List;

public class PackageEventsAdapter extends SimpleAdapter
{
	private int[] m_colors;
	private int m_backgroundColor = 0xFF000000;
	private int m_titleTextColor = 0xFFFFFFFF;
	private int m_themePref = 0;
	
	List<HashMap<String, String>> m_events = null;
	private SharedPreferences m_prefs;
	
    public PackageEventsAdapter(Context context, List<HashMap<String, String>> data,
            int resource, String[] from, int[] to)	
    {
        super(context, data, resource, from, to);
        
        this.m_events = data;
        m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string, so a value that is not a number makes the
        // constructor throw; 0 selects the dark palette in init, any other number the light one.
        m_themePref = Integer.parseInt(m_prefs.getString("themePref", "0"));
    }
    
    public void init(ParsedTrackingData dataSet, int statusCode)
    {
    	// The AND keeps the RGB bits and clears any alpha bits outside 0xCC, so an opaque
    	// 0xFF123456 becomes 0xCC123456.
    	this.m_backgroundColor = dataSet.getBackgroundColor() & 0xCCFFFFFF;
    	this.m_titleTextColor = dataSet.getTitleTextColor();
    	if(m_themePref == 0)
    	{
    		this.m_colors = new int[] {0xDD141414, 0xDD252525};
    	}
    	else
    	{
			this.m_colors = new int[] {0xFFEBEBEB, 0xFFDFDFDF};
    	}
    }
        
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        
        TextView tvDate = (TextView)view.findViewById(R.id.tvDate);
        TextView tvTime = (TextView)view.findViewById(R.id.tvTime);
        TextView tvLoc = (TextView)view.findViewById(R.id.tvLoc);
        TextView tvEvent = (TextView)view.findViewById(R.id.tvEvent);

        // Every row map needs a "date" key, since a missing one yields null and this call throws.
        if(!m_events.get(position).get("date").equals(""))
        {
        	view.setBackgroundColor(m_backgroundColor);
        	setDate(tvDate,tvTime, tvEvent, tvLoc, m_events.get(position));
        }
        else
        {
        	// Event rows alternate between the two palette entries by position parity, so row 3
        	// uses m_colors[1].
        	view.setBackgroundColor(m_colors[position % 2]);
        	setEvent(tvDate,tvTime, tvEvent, tvLoc, m_events.get(position));
        }
        
        return view;
    }
    
    private void setDate(TextView tvDate, TextView tvTime, TextView tvEvent, TextView tvLoc, HashMap<String,String> event)
    {
    	// All four visibilities are set because a recycled convertView may last have been laid out
    	// as the other row kind.
    	tvDate.setVisibility(View.VISIBLE);
    	tvTime.setVisibility(View.GONE);
    	tvEvent.setVisibility(View.GONE);
    	tvLoc.setVisibility(View.GONE);
    	
    	tvDate.setTypeface(null, Typeface.NORMAL);
    	tvDate.setTextColor(m_titleTextColor);
    	tvDate.setText(event.get("date"));
    }
 
    private void setEvent(TextView tvDate, TextView tvTime, TextView tvEvent, TextView tvLoc, HashMap<String,String> event)
    {
    	tvDate.setVisibility(View.GONE);
    	tvTime.setVisibility(View.VISIBLE);
    	tvEvent.setVisibility(View.VISIBLE);
    	tvLoc.setVisibility(View.VISIBLE);

    	tvEvent.setTypeface(null, Typeface.BOLD);
    	tvEvent.setTextColor((m_themePref == 0) ? Color.rgb(255, 255, 255) : Color.rgb(0, 0, 0));
    	tvTime.setText(event.get("time"));
    	// "event" and "location" must be present, because a null value would throw on case
    	// conversion.
    	tvEvent.setText(event.get("event").toLowerCase());
    	tvLoc.setText(event.get("location").toUpperCase());
    }
}
