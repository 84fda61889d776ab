package com.galdalix.packagebuddy.structures;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdalix.base.BaseSelectorAdapter;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.utilities.Logger;
import com.galdalix.utilities.Time;

import java.util.ArrayList;

/**
 * List adapter for tracking rows; m_prefs, m_data, m_resID, m_itemIndex, m_bgThemeColor,
 * m_isLightTheme and inflater are inherited from BaseSelectorAdapter.
 */
public class PackageAdapter extends BaseSelectorAdapter {

	// Constants
	public static String SEND_REC_PREF = "sendRecPref";
	public static String REFRESH_PREF = "refreshPref";
	public static String REFRESH_COLOR_PREF = "refreshColorPref";
	public static String TEXT_SIZE_PREF = "textSizePref";
	public static String ETA_PREF = "etaPref";
	public static String HOUR_PREF = "hourPref";
	public static String DATE_PREF = "datePref";
	public static String SHOW_TRACKNUM_PREF = "showTracknumPref";

	private final int ACTIVE_COLOR = 0xFFFFFFFF;
	private final int INACTIVE_COLOR_TEXT = 0xFFCCCCCC;
	private final int INACTIVE_COLOR = 0xCCFFFFFF;
	/**
	 * Row backgrounds at 0x99 alpha, put back when a recycled row loses the selection.
	 */
	private final int m_bgLight = 0x99DFDFDF;
	private final int m_bgDark = 0x99252525;
	// Variables
	private int m_hourPref;
	private int m_datePref;
	private boolean m_refreshPref;
	private boolean m_refreshColorPref;
	private boolean m_sendRecPref;
	private boolean m_textSizePref;
	private boolean m_etaPref;

	/**
	 * Preferences are read once here, so a changed setting needs a new adapter. Hour and date
	 * prefs are stored as strings; a non-numeric value throws NumberFormatException.
	 */
	public PackageAdapter(Context context, int resID, ArrayList<Object> objects) {
		super(context, resID, objects);

		// Retrieve app preferences
		m_hourPref = Integer.parseInt(m_prefs.getString(HOUR_PREF, "0"));
		m_datePref = Integer.parseInt(m_prefs.getString(DATE_PREF, "0"));
		m_refreshPref = m_prefs.getBoolean(REFRESH_PREF, false);
		m_refreshColorPref = m_prefs.getBoolean(REFRESH_COLOR_PREF, false);
		m_sendRecPref = m_prefs.getBoolean(SEND_REC_PREF, true);
		m_textSizePref = m_prefs.getBoolean(TEXT_SIZE_PREF, false);
		m_etaPref = m_prefs.getBoolean(ETA_PREF, true);
	}// - End constructor

	@Override
	public View getCustomView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// No reusable view found
		if (convertView == null) {
			// Inflate layout into view
			convertView = inflater.inflate(m_resID, parent, false);

			holder = new ViewHolder();
			holder.llContent = (LinearLayout) convertView.findViewById(R.id.llContent);
			holder.tvTracknum = (TextView) convertView.findViewById(R.id.tvTrackingNumber);
			holder.tvDesc = (TextView) convertView.findViewById(R.id.tvDescription);
			holder.tvLogoName = (TextView) convertView.findViewById(R.id.tvLogoName);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
			holder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
			holder.tvETA = (TextView) convertView.findViewById(R.id.tvETA);
			holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
			holder.tvUnit = (TextView) convertView.findViewById(R.id.tvUnit);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.ivDir = (ImageView) convertView.findViewById(R.id.ivSendReceive);
			holder.ivCheckmark = (ImageView) convertView.findViewById(R.id.ivCheckmark);
			holder.ivSelector = (ImageView) convertView.findViewById(R.id.ivSelector);
			
			// The holder is kept as the view's tag so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		}// - End view instantiation
		else
			holder = (ViewHolder) convertView.getTag();

		setTrackingNumber(holder.tvTracknum, position);
		setDescription(holder.tvDesc, position);
		setCarrier(holder.llContent, holder.tvLogoName, position, m_itemIndex == position);
		setStatus(holder.tvStatus, holder.tvLocation, position);
		setETA(holder.tvETA, holder.tvCount, holder.tvUnit, holder.ivCheckmark, position);
		setTime(holder.tvTime, position);
		setDir(holder.ivDir, position);
		
		// Setup based on selection status
		if(m_itemIndex == position)
		{
			convertView.setSelected(true);
			holder.llContent.setBackgroundColor(m_bgThemeColor);
			holder.ivSelector.setVisibility(View.VISIBLE);
			holder.ivSelector.setImageResource(m_isLightTheme ? R.drawable.ic_selector_light : R.drawable.ic_selector_dark);
		}
		else if(holder.ivSelector.getVisibility() == View.VISIBLE)
		{
			convertView.setSelected(false);
			holder.ivSelector.setVisibility(View.GONE);
			holder.llContent.setBackgroundColor(m_isLightTheme ? m_bgLight : m_bgDark);
		}
			
		
		return convertView;
	}//- End getCustomView

	private static class ViewHolder {
		LinearLayout llContent;
		TextView tvTracknum;
		TextView tvDesc;
		TextView tvLogoName;
		TextView tvStatus;
		TextView tvLocation;
		TextView tvETA;
		TextView tvCount;
		TextView tvUnit;
		TextView tvTime;
		ImageView ivDir;
		ImageView ivCheckmark;
		ImageView ivSelector;
	}// - End inner class - ViewHolder

	/**
	 * The tracking number gets its own line only when a description exists, because setDescription
	 * shows the tracking number in its place otherwise.
	 */
	private void setTrackingNumber(TextView tvTracknum, int position) {
		PackageData packageData = (PackageData) m_data.get(position);
		String tracknum = "";
		String desc = "";
		if (packageData != null) {
			tracknum = packageData.getRealTracknum();
			desc = packageData.getDescription();
		}

		// Reset first because a recycled view may have been left GONE.
		tvTracknum.setVisibility(View.VISIBLE);
		if (desc == null || desc.equals("")) {
			tvTracknum.setVisibility(View.GONE);
		} else if (m_prefs.getBoolean(SHOW_TRACKNUM_PREF, true)) {
			tvTracknum.setText(tracknum);

			// Change text color if package is archived and not using light theme
			if (packageData != null && packageData.isArchived() && !m_isLightTheme)
				tvTracknum.setTextColor(INACTIVE_COLOR_TEXT);

			// Change text size if option is selected
			if (m_textSizePref)
				tvTracknum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			tvTracknum.setVisibility(View.GONE);
		}
	}// - End setTrackingNumber

	/**
	 * Description is cut to 35 characters: a 50-character text shows its first 35, a 10-character
	 * text shows whole.
	 */
	private void setDescription(TextView tvDesc, int position) {
		int maxLength = 35;
		PackageData packageData = (PackageData) m_data.get(position);
		String desc = "";
		if (packageData != null) {
			desc = packageData.getDescription();
		}

		if (desc == null || desc.equals("")) {
			desc="";
			if(packageData != null)
				desc = packageData.getRealTracknum();
			tvDesc.setText(desc);
		} else {

			if (desc.length() <= maxLength) {
				maxLength = desc.length();
			}
			// replace keeps the length, so the computed maxLength stays valid for substring.
			tvDesc.setText(desc.replace("\n", "-").substring(0, maxLength));
		}

		// Change text color if package is archived and not using light theme
		if (packageData != null && packageData.isArchived() && !m_isLightTheme)
			tvDesc.setTextColor(INACTIVE_COLOR_TEXT);

		// Change text size if option is selected
		if (m_textSizePref)
			tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
	}// - End setDescription

	/**
	 * An unknown carrier gives a null Integer that fails to unbox; the row then shows the carrier's
	 * code on gray rather than the recycled row's logo.
	 */
	private void setCarrier(LinearLayout llContent, TextView tvLogoName, int position, boolean selected) {
		PackageData packageData = (PackageData) m_data.get(position);
		int carColor = 0;
		if (packageData != null) {
			try {
				carColor = CarrierManager.MAP_COLORS.get(packageData.getCarrier());
				tvLogoName.setText(CarrierManager.MAP_CARRIERS.get(packageData.getCarrier()).getName());
				// The mask only lowers alpha for archived packages, e.g. 0xFFFFCC00 & 0xCCFFFFFF =
				// 0xCCFFCC00; active packages keep the colour unchanged.
				tvLogoName.setBackgroundColor(carColor & ((packageData.isArchived() ? INACTIVE_COLOR : ACTIVE_COLOR)));
				// Black text for these three carrier colours, white for every other.
				tvLogoName.setTextColor((carColor == CarrierManager.YELLOW || carColor == CarrierManager.GOLD || carColor == CarrierManager.LIME_GREEN) ? 0xFF000000 : 0xFFFFFFFF);
			} catch (Exception e) {
				tvLogoName.setText(packageData.getCarrier());
				tvLogoName.setBackgroundColor(Color.GRAY);
				tvLogoName.setTextColor(0xFFFFFFFF);
			}
		}
	}// - End setCarrier

	/**
	 * Status text is split on " - " into status, location and time; missing parts become empty
	 * strings.
	 */
	private void setStatus(TextView tvStatus, TextView tvLocation, int position) {
		PackageData packageData = (PackageData) m_data.get(position);
		String[] statusSet;
		String status = "";
		String location = "";
		String time = "";
		int statusCode = 0;

		if (packageData != null) {
			statusSet = packageData.getStatus().split(" - ");
			if (statusSet != null && statusSet.length > 0)
				status = statusSet[0];
			else
				status = "";
			if (statusSet != null && statusSet.length > 1)
				location = statusSet[1];
			else
				location = "";
			if (statusSet != null && statusSet.length > 2)
				time = statusSet[2];
			else
				time = "";
			time = Time.convertDttm(time, m_hourPref, m_datePref);

			statusCode = packageData.getStatusCode();
		}

		// The returned code is shown as Returned and the delivered one as Delivered, overriding the status text;
		// PackageDetailsAdapter uses the same colours.
		if (statusCode == PackageData.RETURNED_ID) {
			tvStatus.setText("Returned");
			if (m_resID == R.layout.listview_packages_active)
				tvLocation.setText(location + " - " + time);
			tvStatus.setTextColor(Color.rgb(255, 255, 0));
		} else if (statusCode == PackageData.DELIVERED_ID) {
			tvStatus.setText("Delivered");
			if (m_resID == R.layout.listview_packages_active)
				tvLocation.setText(location + " - " + time);
			tvStatus.setTextColor(Color.rgb(150, 170, 57));
		} else {
			tvStatus.setText(status);
			tvStatus.setTextColor(m_txtThemeColor);
			if (m_resID == R.layout.listview_packages_active)
				tvLocation.setText(location + " - " + time);
		}

		// Change text size if option is selected
		if (m_textSizePref)
			tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
	}// - End setStatus

	/**
	 * A null package leaves every ETA view as it was.
	 */
	private void setETA(TextView tvETA, TextView tvCount, TextView tvUnit, ImageView ivCheckmark, int position) {
		PackageData packageData = (PackageData) m_data.get(position);
		if (packageData != null) {

			// Show tvETA views
			tvETA.setVisibility(View.VISIBLE);
			tvCount.setVisibility(View.INVISIBLE);
			tvUnit.setVisibility(View.INVISIBLE);

			// Set ETA accordingly
			if (packageData.getStatusCode() != PackageData.DELIVERED_ID) {
				ivCheckmark.setVisibility(View.GONE);

				// Set ETA info unless out of range
				int days = packageData.getETA();
				// Values of 990 days or more are treated as no estimate and hide the ETA.
				if (days < 990) {
					tvCount.setVisibility(View.VISIBLE);
					tvUnit.setVisibility(View.VISIBLE);
					tvETA.setText("ETA: " + Time.convertDttm(packageData.getETADesc(), m_hourPref, m_datePref));
					tvCount.setText(Integer.toString(days));
					tvUnit.setText((days == 1) ? "day" : "days");
				} else {
					tvETA.setVisibility(View.GONE);
					tvCount.setVisibility(View.INVISIBLE);
					tvUnit.setVisibility(View.INVISIBLE);
				}
			} else {
				String response = packageData.getDetails();

				// pos + 14 is just past the "<DeliveryDate>" tag. A missing tag or an empty date
				// fails the check below, and only the checkmark is shown.
				int pos = response.indexOf("<DeliveryDate>");
				int endpos = response.indexOf("</DeliveryDate>");

				if (pos >= 0 && pos + 14 < endpos) {
					String date = response.substring(pos + 14, endpos);
					String desc = Time.convertDttm(date, m_hourPref, m_datePref);

					if (desc.equals("")) {
						tvETA.setVisibility(View.GONE);
						tvCount.setVisibility(View.INVISIBLE);
						tvUnit.setVisibility(View.INVISIBLE);
					} else {
						desc = "Final: " + desc;
					}

					ivCheckmark.setVisibility(View.VISIBLE);
					tvETA.setText(desc);
				} else {
					tvETA.setVisibility(View.GONE);
					ivCheckmark.setVisibility(View.VISIBLE);
				}
			}// - End else

			// If ETA preference isn't enabled, skip it all
			if (!m_etaPref)
				tvETA.setVisibility(View.GONE);

			// Change text color if package is archived and not using light theme
			if (packageData != null && packageData.isArchived() && !m_isLightTheme)
				tvETA.setTextColor(INACTIVE_COLOR_TEXT);

			// Change text size if option is selected
			if (m_textSizePref)
				tvETA.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

		}// - End if
	}// - End setETA

	private void setTime(TextView tvTime, int position) {
		PackageData packageData = (PackageData) m_data.get(position);
		String refreshTime = "";
		long dttm1 = 0;

		if (packageData != null)
			dttm1 = packageData.getDTTM();

		// Only undelivered packages (status code below 2) with the refresh preference get a
		// refresh time.
		if (packageData != null && packageData.getStatusCode() < 2 && m_refreshPref) {
			// Get milliseconds if 10 digit timestamp is found
			if (String.valueOf(dttm1).length() == 10)
				dttm1 *= 1000;

			if (dttm1 > 1000000000000L) {
				// timeDelta is in seconds. The factors approximate 1/86400, 1/3600 and 1/60. For
				// example, 90061 s gives 1 day, 1 hr, 1 min and 1 sec, shown as "1 day, 1 hr, 1
				// min".
				long timeDelta = (long) ((System.currentTimeMillis() - dttm1) * 0.001);
				long tempDays = (long) Math.floor(timeDelta * 1.15741e-05);
				long tempHours = (long) Math.floor(timeDelta * 0.000277778 - 24 * tempDays);
				long tempMinutes = (long) Math.floor(timeDelta * 0.016667 - 60 * tempHours - 60 * 24 * tempDays);
				long tempSeconds = (long) Math.floor(timeDelta - 60 * tempMinutes - 3600 * tempHours - 86400 * tempDays);
				if (tempDays > 0) {

					// Add plural "s" if necessary
					String s = "";
					if (tempDays > 1)
						s = "s";

					refreshTime += Long.toString(tempDays) + " day" + s + ", ";
				}

				if (tempHours > 0) {

					// Add plural "s" if necessary
					String s = "";
					if (tempHours > 1)
						s = "s";

					refreshTime += Long.toString(tempHours) + " hr" + s + ", ";
				}

				if (tempMinutes > 0) {

					// Add plural "s" if necessary
					String s = "";
					if (tempMinutes > 1)
						s = "s";

					refreshTime += Long.toString(tempMinutes) + " min" + s + ", ";
				}

				// Don't add seconds if days are already displayed
				if (tempSeconds > 0 && tempDays < 1) {

					// Add plural "s" if necessary
					String s = "";
					if (tempSeconds > 1)
						s = "s";

					refreshTime += Long.toString(tempSeconds) + " sec" + s;
				} else if (refreshTime.length() > 0)
					// Remove final ", "
					refreshTime = refreshTime.substring(0, refreshTime.length() - 2);

				// Handle case of 0 or very small time length
				if (refreshTime.equals(""))
					refreshTime += "0 seconds";

				// Add display prefix and suffix
				refreshTime = "Last refreshed: " + refreshTime + " ago";

				// Update time color
				if (m_refreshColorPref) {
					// Four colour bands by age: under 30 min, under 3 h, under 6 h, and older.
					if (timeDelta < 30 * 60)
						tvTime.setTextColor(0xFF00FF00);
					else if (timeDelta < 3 * 60 * 60)
						tvTime.setTextColor(0xFFFFFF88);
					else if (timeDelta < 6 * 60 * 60)
						tvTime.setTextColor(0xFFFF7400);
					else
						tvTime.setTextColor(0xFFFF1A00);
				}
			}// - End if statement for too little information
			else
				refreshTime += "Last updated: Never";
			tvTime.setVisibility(View.VISIBLE);
		}// - End if statement for cases of an error or delivered
		else
			tvTime.setVisibility(View.GONE);
		// Always set, so hidden rows are left with an empty string.
		tvTime.setText(refreshTime);

		// Change text size if option is selected
		if (m_textSizePref)
			tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	}// - End setTime

	/**
	 * Left arrow for receiving packages, right arrow otherwise, including a null package.
	 * INVISIBLE keeps the column's space when the preference is off.
	 */
	private void setDir(ImageView ivDir, int position) {
		PackageData packageData = (PackageData) m_data.get(position);
		if (m_sendRecPref) {
			ivDir.setVisibility(View.VISIBLE);
			ivDir.setImageResource((packageData != null && packageData.isReceiving()) ? R.drawable.ic_arrow_left : R.drawable.ic_arrow_right);

			// Change image color if possible
			try {
				int carColor;
				// A null package or unknown carrier throws here; it is logged and the icon keeps
				// its previous filter.
				carColor = CarrierManager.MAP_COLORS.get(packageData.getCarrier());
				ivDir.setColorFilter((carColor == CarrierManager.YELLOW || carColor == CarrierManager.GOLD || carColor == CarrierManager.LIME_GREEN) ? 0xFF000000 : 0xFFFFFFFF,
						PorterDuff.Mode.SRC_ATOP);
			} catch (Exception e) {
				Logger.e("Unable to get carrier color.", e);
			}
		} else
			ivDir.setVisibility(View.INVISIBLE);
	}// - End setDir

}// - End class - PackageAdapter
