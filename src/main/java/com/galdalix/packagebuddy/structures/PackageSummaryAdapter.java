/*
 * Shows summary label/value rows with colors taken from the parsed tracking data and the current
 * status code. The constructor reads the theme preference, and init must run before getView, which
 * reads the colors array, text color and status stored there. Each row gets the second palette
 * entry as background, the stored label color, and a value color picked by status.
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
import com.galdalix.packagebuddy.utilities.PackageData;

import java.util.HashMap;
import java.util.List;

public class PackageSummaryAdapter extends SimpleAdapter
{
	private int[] colors;
	private int numSummaryItems;
	private int backgroundColor = 0xFF000000;
	private int textColor = 0xFF333333;
	private int curStatusCode;
	private int themePref = 0;
	
	private SharedPreferences prefs;

	public PackageSummaryAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to)	
    {
        super(context, data, resource, from, to);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value that is not a number makes this parse throw; 0 means the dark theme.
        this.themePref = Integer.parseInt(prefs.getString("themePref", "0"));
    }
    
    public void init(ParsedTrackingData dataSet, int statusCode)
    {
    	this.numSummaryItems = dataSet.numSummaryItems();
    	// Masking with 0xCCFFFFFF keeps the RGB bits and limits alpha to the bits of 0xCC.
    	this.backgroundColor = dataSet.getBackgroundColor() & 0xCCFFFFFF;
    	this.curStatusCode = statusCode;
    	
    	this.colors = new int[]{backgroundColor,0xDD141414};

    	if(themePref == 0)
    	{
    		// Only the dark theme takes the label color from the data; the light theme keeps the
    		// initial 0xFF333333.
    		textColor = dataSet.getTextColor();
    		this.colors = new int[]{0xDD252525,0xDD252525};
    	}
    	else
    	{
    		this.colors = new int[]{0xFFEBEBEB,0xFFDFDFDF};
    	}
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View view = super.getView(position, convertView, parent);
    	int pos = position % this.colors.length;
    	
    	TextView labelView = (TextView)view.findViewById(R.id.item1);
    	TextView valueView = (TextView)view.findViewById(R.id.item2);
        // Typefaces are set on every call because convertView may be a reused row.
        labelView.setTypeface(null,Typeface.NORMAL);
        valueView.setTypeface(null,Typeface.BOLD);
       
    	if(this.numSummaryItems % this.colors.length == 0)
    	{
    		pos = (pos + 1) % this.colors.length;
    	}
    	
    	view.setBackgroundColor(this.colors[1]);
    	labelView.setTextColor(this.textColor);
    	
    	// Returned and delivered statuses set the value color in either theme; any other status
    	// sets white only in the dark theme and leaves the value color untouched in the light one.
    	if(this.curStatusCode == PackageData.RETURNED_ID)
    		valueView.setTextColor(Color.rgb(255, 255, 0));
    	else if(this.curStatusCode == PackageData.DELIVERED_ID)
    		valueView.setTextColor(Color.rgb(150, 170, 57));
    	else
    	{
    		if(themePref == 0)
    			valueView.setTextColor(Color.rgb(255, 255, 255));
    		
    		//for theme = 1, don't do anything because it is standard/default color right now
    	}
    	    
    	return view;
    }
}
