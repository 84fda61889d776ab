/*
 * Fetches developer messages from the app server on a worker thread, keeps those meant for this
 * app version or this user, and lays them out in a scrolling view with a Close button. The thread
 * subclass owns a Handler created on the caller's thread, which receives the finished view and
 * shows it in a themed dialog. The last seen message id goes out as the last parameter, and
 * LAST_MSG_PREF and LAST_CHECK_PREF record progress in the default preferences. The thread starts
 * only when a connection is available.
 */
package com.galdalix.packagebuddy.managers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdalix.base.BaseActivity;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.utilities.Logger;

import org.json.JSONObject;

/**
 * Handles communication between the app and server for messages to the user.
 */
public class MessageManager {
	private static final String TAG = "MessageManager";
	
	public static String VERSION_PREF = "versionPref";
	public static String LAST_MSG_PREF = "lastMsgPref";
	public static String LAST_CHECK_PREF = "lastCheckPref";
	public static String LAST_CHECKUP_PREF = "lastCheckupPref";
	public static String LAST_VERSION_PREF = "lastVersionPref";
	
	/**
	 * Shared by the handler, which creates and shows it, and the Close button, which dismisses it.
	 */
	static Dialog dialogMsg = null;
	
	
	/**
	 * Checks app server for any messages and packages up the layout to be displayed to the user.
	 */
	public static void getMessages(final Context context) {
		// The handler field is initialised here, on the calling thread, so getMessages needs a
		// caller with a Looper.
		Thread msgThread = new Thread() {
			/** Builds and shows the message dialog on the thread that created this handler */
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					dialogMsg = new Dialog(new ContextThemeWrapper(context, BaseActivity.getTheme(context)));
					dialogMsg.setTitle("Messages From Developer");
					dialogMsg.setContentView((View) msg.obj);
					dialogMsg.show();
				}
			};
			
			@Override
			public void run() {
				android.content.pm.PackageManager pm = context.getPackageManager();
				try {
					PackageInfo pi = pm.getPackageInfo(Variables.PKG_NAME, 0);
					// Left unchanged when the package cannot be found.
					Variables.CUR_VERSION = pi.versionCode;
				} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				}
				
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
				// Same key as LoginManager.USER_ID_PREF; 0 when logged out.
				int userID = p.getInt("userIDPref", 0);
				int lastMsg = p.getInt(LAST_MSG_PREF, 0);
				long currentTime = System.currentTimeMillis() / 1000L; //Time in seconds, not milliseconds
				
				String response = NetworkManager.getResponse(
						1, "msg.php", "last=" + lastMsg, "GET", false);
				
				if(response != null && !response.equals("")) {
					try {
						// The reply is pieces separated by "%_%", each a JSON object; empty pieces
						// are skipped below.
						String[] msgs = response.split("%_%");
						
						if(msgs.length > 0) {
							//Set last time we checked for msgs
							PreferenceManager.getDefaultSharedPreferences(context).edit().
								putLong(LAST_CHECK_PREF, currentTime).commit();
							
							LinearLayout layout = new LinearLayout(context);
							TextView tv;
							ScrollView sv = new ScrollView(context);
							sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
							layout.setBackgroundResource(BaseActivity.isThemeLight(context) ? R.drawable.bg_grad_light : R.drawable.bg_grad);
							layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
							layout.setOrientation(LinearLayout.VERTICAL);
							
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
							LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
									LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
							
							lp.setMargins(15, 0, 0, 15);
							lp2.setMargins(7, 0, 0, 15);
							
							String txtField = "";
							int actualMsgCount = 0;
							for(int i = 0; i <  msgs.length; i++) {
								if(msgs[i].length() > 0) {
									JSONObject jsonObj = new JSONObject(msgs[i]);
									
									int target = jsonObj.getInt("target");
									int subtarget = jsonObj.has("subtarget") ? jsonObj.getInt("subtarget") : -1;
									
									int curVersion = BaseActivity.getProductVersion("MessageManager");

									// A subtarget selects the personal path; without one it is -1
									// and the target rule applies.
									if(subtarget > -1) { //Personal message for user, no need to check version
										if(subtarget == userID) {
											actualMsgCount++;
											// The extra leading newline is added only when a
											// personal message is the first one counted.
											if(actualMsgCount == 1) txtField += "\n";
											txtField += " - " + jsonObj.getString("msg") + "\n\n";
										}
									} else if(target == -1 || target == curVersion || target == 1 && curVersion == 2) {
										actualMsgCount++;
										txtField += " - " + jsonObj.getString("msg") + "\n\n";
									}
									
									// Saved for every parsed message, shown or not, so the stored
									// id is that of the last message in the reply.
									p.edit().putInt(MessageManager.LAST_MSG_PREF, jsonObj.getInt("id")).commit();
								}
							}
							
							// With no matching message no dialog appears, though the check time
							// and last id are already saved.
							if(actualMsgCount > 0) {
								tv = new TextView(context);
								tv.setText(txtField);
								tv.setLayoutParams(lp);
								
								layout.addView(tv);
								
								Button doneButton = new Button(context);
								doneButton.setText("Close");
								doneButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
								doneButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialogMsg.dismiss();
									}
								});
								layout.addView(doneButton);
								sv.addView(layout);
								
								// The dialog is built and shown through the handler, on the caller's
								// thread: a Dialog needs a Looper, which this worker has not.
								handler.obtainMessage(0, sv).sendToTarget();
							}
							
						}
					} catch(Exception e) {
						// A bad piece stops the loop; ids saved for earlier pieces remain.
						Logger.d(TAG, "Error creating message layout", e);
					}
				}
			}
		};
		
		// Checked on the calling thread before the worker starts.
		boolean connected = NetworkManager.checkInternetConnection(context);
		if(connected) {
			msgThread.start();
		}
	}
}
