package com.galdalix.packagebuddy.structures;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.parsers.ParsedTrackingData;
import com.galdalix.packagebuddy.utilities.PackageData;

import java.util.HashMap;
import java.util.List;

/**
 * Colours detail rows for one carrier's data, or for two when the data has an extra set; rows from
 * numItems onward belong to the second carrier.
 */
public class PackageDetailsAdapter extends SimpleAdapter {

	// preference keys
	public static String TEXT_SIZE_PREF = "textSizePref";
	
	// private variables
	private int[] colors, colors2;
	private int backgroundColor = 0xFF000000;
	private int textColor = 0xFF333333;
	private int secTextColor = 0xFF333333;
	private int titleTextColor = 0xFFFFFFFF;
	private boolean twoCarriers = false;
	private int background2Color = 0xFFFF0000;
	private int text2Color = 0xFF333333;
	private int secText2Color = 0xFF333333;
	private int titleText2Color = 0xFFFFFFFF;
	private boolean textSizePref = false;
	private int themePref = 0;
	private int numItems, numSummaryItems, curStatusCode, numSummaryItems2;
	private SharedPreferences prefs = null; 

	public PackageDetailsAdapter(Context context,
			List<HashMap<String, String>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		textSizePref = prefs.getBoolean(TEXT_SIZE_PREF, false);
		themePref = Integer.parseInt(prefs.getString("themePref", "0"));
	}
	
	/**
	 * Sets only the first carrier's colours and summary count; every row counts as the first
	 * carrier's and the second set is left untouched.
	 */
	public void Initialize(int numSummary, int backColor, int txtColor, int titleTxtColor, int secTxtColor, int status) {
		numSummaryItems=numSummary;
		numItems=getCount();
		// Forces alpha to 0xCC, e.g. 0xFF123456 becomes 0xCC123456.
		backgroundColor=backColor & 0xCCFFFFFF;
		titleTextColor=titleTxtColor;
		secTextColor=secTxtColor;
		curStatusCode=status;
		// Rows alternate between the carrier colour and transparent (0).
		colors = new int[] {backgroundColor, 0};
		// The carrier's text colour is used only with theme 0.
		if(themePref == 0)
			textColor=txtColor;		
	}
	
	public void init(ParsedTrackingData trkData, int status) {
		numSummaryItems=trkData.numSummaryItems();
		// The 2 covers the title rows at position 0 and numSummaryItems + 1. For example, 3
		// summary items and 10 entries give 15 rows, with titles at 0 and 4.
		numItems = trkData.getSize() + numSummaryItems + 2;
		backgroundColor=trkData.getBackgroundColor() & 0xCCFFFFFF;
		titleTextColor=trkData.getTitleTextColor();
		secTextColor=trkData.getSecTextColor();
		curStatusCode=status;
		colors = new int[] {backgroundColor, 0};
		if(themePref == 0)
			textColor=trkData.getTextColor();
		if(trkData.getExtraDataSet()!=null) {
			ParsedTrackingData trkData2=trkData.getExtraDataSet();
			twoCarriers = true;
			numSummaryItems2=trkData2.numSummaryItems();
			background2Color=trkData2.getBackgroundColor() & 0xCCFFFFFF;
			titleText2Color=trkData2.getTitleTextColor();
			secText2Color=trkData2.getSecTextColor();
			colors2 = new int[] {background2Color, 0};
			if(themePref == 0)
				text2Color=trkData2.getTextColor();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// init or Initialize must run first; colors is null until then.
		View view = super.getView(position, convertView, parent);
		int colorPos = position % colors.length;
		TextView tv1 = (TextView) view.findViewById(R.id.item1);
		TextView tv2 = (TextView) view.findViewById(R.id.item2);

		// Reset, because a recycled view may still be bold from a title row.
		tv1.setTypeface(null, Typeface.NORMAL);
		tv2.setTypeface(null, Typeface.NORMAL);
		
		// Alter text size based on SharedPreference
		if (textSizePref) {
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		
		// If position is less than numItems
		if(position < numItems) {
			
			// Shift the alternating color depending on the summary item count
			if((numSummaryItems % colors.length) == 0) {
				colorPos = (colorPos +1) % colors.length;
			}
			
			// If on first item, set color at zero
			if (position == 0)
			{
		        view.setBackgroundColor(colors[0]);  
		    }
			// If position is greater than numSummaryItems, use odd/even numbering
	        else if (position > numSummaryItems) {
	        	view.setBackgroundColor(colors[colorPos]);
	        }
	        // If position is equal to or less than numSummaryItems
	        else {
	        	view.setBackgroundColor(colors[1]);  
	        }

			// Initialize text color
			tv1.setTextColor(textColor);

			// Title rows are bold; other rows check for special cases then apply secondary text color
			if (position == 0 || position == numSummaryItems + 1) {
				
				tv1.setTypeface(null, Typeface.BOLD);
				tv2.setTypeface(null, Typeface.BOLD);
				tv1.setTextColor(titleTextColor);
				tv2.setTextColor(titleTextColor);
			} else {
				
	            // Check for returned
				if (position >= 1 && position <= numSummaryItems
						&& curStatusCode == PackageData.RETURNED_ID) {
					tv2.setTextColor(Color.rgb(255,255,0));
				}
				// Check for delivered
				else if (position >= 1 && position <= numSummaryItems
						&& curStatusCode == PackageData.DELIVERED_ID) {
					tv2.setTextColor(Color.rgb(150, 170, 57));
				}
				// Apply primary text color to value
				else {
					tv2.setTextColor(textColor);
				
					// Apply secondary text color (on even color position outside the summary section)
					if ((colorPos % 2) == 0 && (position == 0 || position > numSummaryItems)) {
						tv1.setTextColor(secTextColor);
						tv2.setTextColor(secTextColor);
	            	}
	        	}
			}
		} else if(twoCarriers) {
			// Shift the alternating color depending on the summary item count
			if((numSummaryItems2 % colors2.length) == 0) {
				colorPos = (colorPos +1) % colors2.length;
			}
			
			// If on first item, set color at 0
			if (position == numItems)
			{
		        view.setBackgroundColor(colors2[0]);  
		    }
			// If not summary, use odd/even numbering
	        else if (position > numItems + numSummaryItems2) {
	        	view.setBackgroundColor(colors2[colorPos]);
	        }
	        // If summary item, use second color
	        else {
	        	view.setBackgroundColor(colors2[1]);  
	        }

			// Initialize text color
			tv1.setTextColor(text2Color);

			// Title rows are bold; other rows check for special cases then apply secondary text color
			if (position == numItems || position == numItems + numSummaryItems2 + 1) {
				
				tv1.setTypeface(null, Typeface.BOLD);
				tv2.setTypeface(null, Typeface.BOLD);
				tv1.setTextColor(titleText2Color);
				tv2.setTextColor(titleText2Color);
			} else {
				
	            // Check for returned
				if (position >= numItems + 1 && position <= numItems + numSummaryItems2
						&& curStatusCode == PackageData.RETURNED_ID) {
					tv2.setTextColor(Color.rgb(255,255,0));
				}
				// Check for delivered
				else if (position >= numItems + 1 && position <= numItems + numSummaryItems2
						&& curStatusCode == PackageData.DELIVERED_ID) {
					tv2.setTextColor(Color.rgb(150, 170, 57));
				}
				// Apply primary text color to value
				else {
					tv2.setTextColor(text2Color);
				
					// Apply secondary text color (on even color position outside the summary section)
					if ((colorPos % 2) == 0 && (position == numItems || position > numItems + numSummaryItems2)) {
						tv1.setTextColor(secText2Color);
						tv2.setTextColor(secText2Color);
	            	}
	        	}
			}
		}

		return view;
	}
}
