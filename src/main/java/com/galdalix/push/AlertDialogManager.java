package com.galdalix.push;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows simple alert dialogs.
 */
public class AlertDialogManager {
	/**
	 * Shows a dialog with an OK button.
	 * 
	 * @param status success (true) or failure (false); not shown
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}
}
