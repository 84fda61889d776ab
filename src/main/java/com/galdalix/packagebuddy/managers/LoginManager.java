/*
 * Shows a login or register dialog when the settings login preference is tapped, or logs out when
 * the stored flag says the user is logged in. The submit button reads the form on the UI thread,
 * then does the network work on a worker thread and reports back through a Handler. Handler codes
 * are string resource ids or the SUCCESS and UNKNOWN_ERROR constants. A successful login parses
 * the user id, hash and email into static fields, and login() saves them to the default
 * SharedPreferences, syncs, and posts SUCCESS. The Settings screen then refreshes and packages are
 * rebuilt; init restores the statics from preferences later.
 */
package com.galdalix.packagebuddy.managers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Settings;
import com.galdalix.push.gcm.GCMManager;
import com.galdalix.utilities.Dialogs;

/**
 * Utilities to handle login of users.
 */
public class LoginManager {
	//Handler message codes.
	public static final int UNKNOWN_ERROR = 7;
	/**
	 * Posted by login() once the sync call returns; the handler then refreshes Settings and
	 * rebuilds packages.
	 */
	public static final int SUCCESS = 0;
	
	/**
	 * Shared by the submit listener, the handler and login(); Dialogs.createProgressBar receives
	 * the previous instance on every submit.
	 */
	private ProgressDialog pd = null;
	private Context context = null;
	/**
	 * Set by the radio listener and read by the worker thread to choose between the register and
	 * login requests.
	 */
	private boolean register = false;
	
	private EditText etEmail, etName, etPass, etPass2;
	private TextView tvName, tvPass2;
	private Dialog diaLogin;
	private RadioGroup radLogReg;
	
	public static final String LOGGEDIN_PREF = "loggedInPref";
	public static final String USER_ID_PREF = "userIDPref";
	public static final String USER_HASH_PREF = "userHashPref";
	public static final String USER_EMAIL_PREF = "userEmailPref";
	/**
	 * logout() resets only the stored preferences, so these fields keep their values until init or
	 * a new login writes them.
	 */
	public static int userID = 0;
	public static String userHash = "0";
	public static String userEmail = "";
	
	
	/**
	 * Loads the stored user details from the preferences.
	 */
	public static void init(SharedPreferences p) {
		// Each current value is the default, so a missing key keeps it: on first run userID stays
		// 0 and userHash stays "0".
		userID = p.getInt(USER_ID_PREF, userID);
		userHash = p.getString(USER_HASH_PREF, userHash);
		userEmail = p.getString(USER_EMAIL_PREF, userEmail);
	}
	
	public void clean() {
		// The listeners and the handler all read this field.
		context = null;
	}
	
	public LoginManager(Context ctx) {
		context = ctx;
	}
	
	/**
	 * Action for handling a user clicking / tapping the login button in the settings screen
	 */
	public Preference.OnPreferenceClickListener loginListener = new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			// This flag makes the preference a toggle: false opens the dialog, true logs out.
			boolean loggedIn = p.getBoolean(LOGGEDIN_PREF, false);
			if(!loggedIn) {
				diaLogin = new Dialog(context);
				Button btnCancel, btnSubmit;
				
				diaLogin.setContentView(R.layout.dia_register);
				diaLogin.setTitle(R.string.title_login);
				radLogReg = (RadioGroup) diaLogin.findViewById(R.id.rgLogReg);
				etEmail = (EditText) diaLogin.findViewById(R.id.etEmail);
				etName = (EditText) diaLogin.findViewById(R.id.etName);
				etPass = (EditText) diaLogin.findViewById(R.id.etPass);
				etPass2 = (EditText) diaLogin.findViewById(R.id.etPass2);
				tvName = (TextView) diaLogin.findViewById(R.id.tvName);
				tvPass2 = (TextView) diaLogin.findViewById(R.id.tvPass2);
				btnCancel = (Button) diaLogin.findViewById(R.id.btnCancel);
				btnSubmit = (Button) diaLogin.findViewById(R.id.btnSubmit);
				
				// The dialog always opens in login mode with the name and confirm fields hidden;
				// choosing register reveals them.
				register = false;
				btnSubmit.setText(R.string.btn_login);
				etName.setVisibility(View.GONE);
				tvName.setVisibility(View.GONE);
				etPass2.setVisibility(View.GONE);
				tvPass2.setVisibility(View.GONE);

				
				radLogReg.setOnCheckedChangeListener(regLoginListener);
				btnCancel.setOnClickListener(cancelBtnListener);
				btnSubmit.setOnClickListener(submitBtnListener);
				
				diaLogin.show();
			} else {
				logout(context, true);
			}
			
			// Returning false reports the click as not handled by this listener.
			return false;
		}
	};
	
	private RadioGroup.OnCheckedChangeListener regLoginListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Looked up again because the button is only a local in the preference listener.
			Button btnSubmit = (Button) diaLogin.findViewById(R.id.btnSubmit);
			
			// Any checked id other than rbRegister puts the form in login mode.
			if(checkedId == R.id.rbRegister) {
				
				register = true;
				btnSubmit.setText(R.string.title_register);
			} else {
				register = false;
				btnSubmit.setText(R.string.title_login);
			}
			
			etName.setVisibility(register ? View.VISIBLE : View.GONE);
			tvName.setVisibility(register ? View.VISIBLE : View.GONE);
			etPass2.setVisibility(register ? View.VISIBLE : View.GONE);
			tvPass2.setVisibility(register ? View.VISIBLE : View.GONE);
		}
	};
	
	//Action for handling user tap on the cancel button when logging in.
	private View.OnClickListener cancelBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			diaLogin.dismiss();
		}
	};
	
	//Action for handling user tap on the login button when logging in.
	private android.view.View.OnClickListener submitBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The handler dismisses this dialog first on every message, so each worker path ends
			// by posting one message.
			pd = Dialogs.createProgressBar(context, pd, R.string.title_syncing_cloud, R.string.msg_communicating_cloud, 0, 0, false);
			// Copied into finals here because the worker thread must not read the views.
			final String name = etName.getText().toString();
			final String pass = etPass.getText().toString();
			final String pass2 = etPass2.getText().toString();
			final String email = etEmail.getText().toString();
			
			Thread loginThread = new Thread() {
				@Override
				public void run() {
					boolean connected = NetworkManager.checkInternetConnection(context);
					
					if(connected) {
						String response;
						
						if(register) {
							// Missing fields are checked before the password match, e.g. an empty
							// name with pass "a" and pass2 "b" reports missing fields.
							if(name.equals("") || email.equals("") || pass.equals("") || pass2.equals("")) {
								handler.sendEmptyMessage(R.string.error_missing_fields);
							}
							else if(!pass.equals(pass2)) {
								handler.sendEmptyMessage(R.string.error_password);
							} else {
								// Any non-null reply is shown verbatim as a toast through the
								// UNKNOWN_ERROR code. Registering never logs the user in. Values are
								// form-encoded, so "&" or "=" in them stays part of the value.
								response = NetworkManager.getResponse(
										1, "register.php", "name=" + Uri.encode(name) + "&email="
										+ Uri.encode(email) + "&pass=" + Uri.encode(pass), "POST", false);
								
								if(response != null) {
									Message msg = new Message();
									msg.what = UNKNOWN_ERROR;
									msg.obj = response;
									handler.sendMessage(msg);
								} else {
									handler.sendEmptyMessage(R.string.error_unknown);
								}
							}
						} else {
							response = NetworkManager.getResponse(
									1, "login.php",
									"email=" + Uri.encode(email) + 
									"&pass=" + Uri.encode(pass), 
									"POST",false);
							
							// Any reply containing "successful" anywhere counts as a successful
							// login.
							if(response != null && response.contains("successful")) {
								
								//Response is "id:hash:email:..."
								int mid = response.indexOf(":");
								// Each search starts after the previous colon: for
								// "12:ab:x@y:successful", mid is 2, mid2 is 5 and end is 9, giving
								// userID 12, hash "ab" and email "x@y".
								int mid2 = response.indexOf(":",mid+1);
								int end = response.indexOf(":", mid2+1);
								
								userID = Integer.parseInt(response.substring(0,mid));
								userHash = response.substring(mid+1, mid2);
								userEmail = response.substring(mid2+1, end);
								
								// Posted before login() runs; the handler closes the form and
								// shows the progress dialog again for the sync.
								handler.sendEmptyMessage(R.string.msg_login_success);
								// Runs on this worker thread, so the preference writes and the
								// sync stay off the UI thread.
								login();
							} else {
								handler.sendEmptyMessage(R.string.msg_login_unsuccess);
							}
						}
					} else {
						handler.sendEmptyMessage(R.string.error_no_conn);
					}
				}
			};
			
			loginThread.start();
		}
	};
	
	
	
	
	
	/**
	 * Created when the manager is constructed, so it handles messages on that thread's Looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			
			if(msg.what == R.string.error_missing_fields) {
				Toast.makeText(context, R.string.error_missing_fields, Toast.LENGTH_SHORT).show();
			} else if(msg.what == R.string.error_password) {
				Toast.makeText(context, R.string.error_password, Toast.LENGTH_SHORT).show();
			} else if(msg.what == R.string.error_unknown) {
				Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_LONG).show();
			} else if(msg.what == R.string.error_no_conn) {
				Toast.makeText(context, R.string.error_no_conn, Toast.LENGTH_SHORT).show();
			} else if(msg.what == R.string.msg_login_success) {
				Toast.makeText(context, R.string.msg_login_success, Toast.LENGTH_SHORT).show();
				diaLogin.dismiss();
				// Kept showing while login() syncs.
				pd.show();
				
			} else if(msg.what == R.string.msg_login_unsuccess) {
				Toast.makeText(context, R.string.msg_login_unsuccess, Toast.LENGTH_SHORT).show();
			} else if(msg.what == UNKNOWN_ERROR) {
				String response = (String)msg.obj;
				Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
			} else if (msg.what == SUCCESS) {
				((Settings)context).update();
				// Rebuilds packages after the sync that login() ran.
				PackageManager.getInstance().buildPackagesThread(context, true);
				
			}
		}
	};
	
	
	/**
	 * Login user
	 */
	public void login() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// Each value is committed with its own editor.
		p.edit().putBoolean(LOGGEDIN_PREF, true).commit();
		p.edit().putInt(USER_ID_PREF, userID).commit();
		p.edit().putString(USER_HASH_PREF, userHash).commit();
		p.edit().putString(USER_EMAIL_PREF, userEmail).commit();
		
		// Runs before SUCCESS is posted, so the screen refresh and package rebuild follow the
		// finished sync.
		SyncManager.syncWithServer(context, pd, false);
		handler.sendEmptyMessage(SUCCESS);
	}
	
	/**
	 * Logout user
	 */
	public static void logout(Context context, boolean update) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		p.edit().putBoolean(LOGGEDIN_PREF, false).commit();
		p.edit().putInt(USER_ID_PREF, 0).commit();
		// Cleared to "" rather than the "0" default that userHash starts with.
		p.edit().putString(USER_HASH_PREF, "").commit();
		p.edit().putString(USER_EMAIL_PREF, "").commit();
		
		// The cast needs a Settings activity; with update false no screen refresh is attempted.
		if(update && context != null) {
			((Settings)context).update();
		}
		
		// GCM is unregistered only when a registration id exists, and any exception is ignored so
		// the preference reset already done stands.
		try {
	        final String regId = GCMRegistrar.getRegistrationId(context);
	        if (!regId.equals("")) {
	        	GCMManager.unregister(context, regId);
	        }
		} catch(Exception e) {}
	}
	
	
}
