package com.galdalix.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.managers.MessageManager;

/**
 * Provides a common method for creating specific dialogs.
 */
public class Dialogs {
	public static final String SHOW_EULA_PREF = "showEulaPref";
	public static final String SHOW_UPS_PREF = "showUPSPref";
	/**
	 * Checks what version the application is at and optionally shows the changelog dialog. 
	 * @param context Calling context
	 * @return true if the dialog had to be displayed.
	 */
	public static boolean showChangeLog(final Context context) {
		boolean changed = false;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		final int prevVersion = prefs.getInt(MessageManager.VERSION_PREF, 0);
		
		PackageManager pm = context.getPackageManager();
		try {
			final PackageInfo pi = pm.getPackageInfo(Variables.PKG_NAME, 0);
			Variables.CUR_VERSION = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (Variables.CUR_VERSION != prevVersion) {
			changed = true;
			final Dialog dialogChange = new Dialog(context);
			dialogChange.setContentView(R.layout.dia_help);
			dialogChange.setTitle(R.string.title_change);
			
			final Button btnClose = (Button) dialogChange.findViewById(R.id.btnAction);
			btnClose.setText(R.string.alert_close);
			btnClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialogChange.dismiss();
				}
			});
	
			final TextView tvInfo = (TextView) dialogChange.findViewById(R.id.tvInfo);
			tvInfo.setText(R.string.change_msg);
			dialogChange.show();
			// update the new version
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sp.edit().putInt(MessageManager.VERSION_PREF, Variables.CUR_VERSION).commit();
		}
		
		return changed;
	}
	
	/**
	 * Checks whether the UPS notice should be shown for the given carrier position.
	 * @param context Calling context
	 * @param pos Id in the carrier spinner.
	 * @return true if the notice is enabled and pos is 1, 32, 33 or 48
	 */
	public static boolean showUPSNotice(final Context context, final int pos) {
		boolean show = false;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean showUps = prefs.getBoolean(SHOW_UPS_PREF, true);
		
		if (showUps) {
			if ((pos == 1) || (pos == 32) || (pos == 33) || (pos == 48)) {
				show = true;
			} else {
				show = false;
			}
		} else {
			show = false;
		}	
		return show;
	}
	
	public static AlertDialog.Builder createAlert(final Context context,
			final int title, final int message) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message);
		return alert;
	}
	/**
	 * Overloaded version where the string is not in the resources file.
	 */
	public static AlertDialog.Builder createAlert(final Context context,
			final int title, final String message) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message);
		return alert;
	}
	
	public static ProgressDialog createProgressBar(final Context context,
			ProgressDialog pg, final int title, final int message,
			final int maxValue, final int style, final boolean cancelable) {
		pg = new ProgressDialog(context);
		
		final ProgressDialog pd = pg;
		pd.setCancelable(cancelable);
		pd.setTitle(title);
		pd.setMessage(context.getResources().getString(message));
		pd.setProgressStyle(style);
		pd.setProgress(0);
		pd.setMax(maxValue);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
			}
		});
		return pd;
	}
	
	/**
	 * Shows an EULA to the user until it is accepted.
	 * @param context Calling activity
	 * @return true if the dialog was displayed, false otherwise
	 */
	public static boolean showEULA(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean show = prefs.getBoolean(SHOW_EULA_PREF, true);
		
		if (show) {
			final AlertDialog.Builder saveAlert = createAlert(context,R.string.title_eula,R.string.eula);
			saveAlert.setPositiveButton(R.string.alert_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					prefs.edit().putBoolean(SHOW_EULA_PREF, false).commit();
				}
			});
			saveAlert.setNegativeButton(R.string.alert_reject, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					((Activity)context).finish();
				}
			});
			saveAlert.show();
		}
		
		return show;
	}
}
