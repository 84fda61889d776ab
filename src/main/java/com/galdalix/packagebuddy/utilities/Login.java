/*
 * Shows a login or registration dialog when the login preference is clicked while the stored
 * logged-in flag is false, and otherwise logs out at once. The submit button starts a worker
 * thread that checks the fields, posts to the server and reports each outcome to a Handler as a
 * message code. String resource ids mark errors and results, 7 carries a registration reply and 0
 * means login has finished. After a successful login the reply is split into the static user
 * fields, and login() saves them to the default SharedPreferences, syncs, and posts 0 so the UI
 * refreshes.
 */
package com.galdalix.packagebuddy.utilities;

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

import com.galdalix.packagebuddy.Main;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.settings.PreferenceSaveListFragment;

public class Login
{
	/**
	 * userID, userHash and userEmail are static, so they are shared by every Login instance. The
	 * worker thread fills them from the server reply and login() then writes them to preferences.
	 */
	public static int userID = 0;
	public static String userHash = "0";
	public static String userEmail = "";
	private TextView txtName, txtPass2;
	private EditText edName, edPass, edPass2, edEmail;
	private ProgressDialog pd = null;
	private RadioGroup radLogReg;
	private Dialog diaLogin;
	/**
	 * Every listener, the handler and login() read this context. clean() sets it to null, so none
	 * of them may run after clean().
	 */
	private Context context;
	/**
	 * Set by the radio group listener and read on the worker thread to choose between the register
	 * request and the login request.
	 */
	private boolean register = false;

	public Login(Context ctx)
	{
		context = ctx;
	}

	public void clean()
	{
		context = null;
	}

	public Preference.OnPreferenceClickListener loginListener = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			if (! prefs.getBoolean(Variables.LOGGEDIN_PREF, false))
			{
				// A new dialog and new view references are built on each click, and the listeners
				// below reach them through the shared fields.
				diaLogin = new Dialog(context);
				diaLogin.setContentView(R.layout.dia_register);
				diaLogin.setTitle(R.string.title_login);

				radLogReg = (RadioGroup) diaLogin.findViewById(R.id.radLogReg);
				edEmail = (EditText) diaLogin.findViewById(R.id.edEmail);
				edName = (EditText) diaLogin.findViewById(R.id.edName);
				edPass = (EditText) diaLogin.findViewById(R.id.edPass);
				edPass2 = (EditText) diaLogin.findViewById(R.id.edPass2);
				txtName = (TextView) diaLogin.findViewById(R.id.txtName);
				txtPass2 = (TextView) diaLogin.findViewById(R.id.txtPass2);
				Button btnCancel = (Button) diaLogin.findViewById(R.id.btnCancel);
				Button btnSubmit = (Button) diaLogin.findViewById(R.id.btnSubmit);

				// Each new dialog starts in login mode, which matches the name and second password
				// fields hidden below.
				register = false;
				btnSubmit.setText(R.string.btn_login);

				edName.setVisibility(View.GONE);
				txtName.setVisibility(View.GONE);
				edPass2.setVisibility(View.GONE);
				txtPass2.setVisibility(View.GONE);

				radLogReg.setOnCheckedChangeListener(regLoginListener);

				btnCancel.setOnClickListener(cancelBtnListener);
				btnSubmit.setOnClickListener(submitBtnListener);

				diaLogin.show();
			}
			else
			{
				logout(context, true);
			}

			// Returning false reports the click as not handled, so the preference's default click
			// handling still runs.
			return false;
		}
	};
	private RadioGroup.OnCheckedChangeListener regLoginListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// The submit button is a local in the click listener, so it is looked up again from
			// the current dialog.
			Button btnSubmit = (Button) diaLogin.findViewById(R.id.btnSubmit);

			// Any checked id other than radRegister switches back to login mode and hides the
			// registration-only fields.
			if (checkedId == R.id.radRegister)
			{
				register = true;
				btnSubmit.setText(R.string.title_register);

				edName.setVisibility(View.VISIBLE);
				txtName.setVisibility(View.VISIBLE);
				edPass2.setVisibility(View.VISIBLE);
				txtPass2.setVisibility(View.VISIBLE);
			}
			else
			{
				register = false;
				btnSubmit.setText(R.string.title_login);

				edName.setVisibility(View.GONE);
				txtName.setVisibility(View.GONE);
				edPass2.setVisibility(View.GONE);
				txtPass2.setVisibility(View.GONE);
			}
		}
	};
	private View.OnClickListener submitBtnListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The progress dialog stays up until the handler receives any message, because
			// handleMessage dismisses it first.
			pd = Utilities.createProgressBar(context, pd, R.string.title_syncing_cloud, R.string.msg_communicating_cloud, 0, 0, false);

			// Main.m_appHasFocus is the same flag the package tools check before refreshing each
			// package.
			Main.m_appHasFocus = true;

			// The field text is copied into finals on the UI thread so the worker thread can use
			// it.
			final String name = edName.getText().toString();
			final String pass = edPass.getText().toString();
			final String pass2 = edPass2.getText().toString();
			final String email = edEmail.getText().toString();

			Thread loginThread = new Thread()
			{

				public void run()
				{
					if (NetworkManager.checkInternetConnection(context))
					{
						String response;

						if (register)
						{
							// In register mode an empty field is reported first, then a password
							// mismatch, and in both cases no request is sent.
							if (name.equals("") || email.equals("") || pass.equals("") || pass2.equals(""))
								handler.sendEmptyMessage(R.string.error_missing_fields);
							else if (! pass.equals(pass2))
								handler.sendEmptyMessage(R.string.error_password);
							else
							{
								response = NetworkManager.getResponse("POST", "https://app.tracker.example/v2/", "register.php", "name=" + Uri.encode(edName.getText().toString()) + "&email=" + Uri.encode(edEmail.getText().toString())
										+ "&pass=" + Uri.encode(edPass.getText().toString()));

								// A non-null registration reply is shown unchanged as a toast
								// through code 7, while a null reply shows the unknown-error
								// message.
								if (response != null)
								{
									Message msg = new Message();
									msg.what = 7;
									msg.obj = response;
									handler.sendMessage(msg);
								}
								else
									handler.sendEmptyMessage(R.string.error_unknown);
							}
						}
						else
						{
							response = NetworkManager.getResponse("POST", "https://app.tracker.example/v2/", "login.php", "email=" + Uri.encode(email) + "&pass=" + Uri.encode(pass));

							// The reply must begin with three colon-separated fields. For
							// "42:abc:me:successful", mid is 2, mid2 is 6 and end is 9, which
							// gives userID 42, userHash "abc" and userEmail "me". A first field
							// that is not a number makes parseInt throw.
							if ((response != null) && (response.contains("successful")))
							{
								int mid = response.indexOf(":");
								int mid2 = response.indexOf(":", mid + 1);
								int end = response.indexOf(":", mid2 + 1);
								Login.userID = Integer.parseInt(response.substring(0, mid));
								Login.userHash = response.substring(mid + 1, mid2);
								Login.userEmail = response.substring(mid2 + 1, end);

								// The success message goes out before login(), so the dialog
								// closes and the progress dialog shows again while login() syncs
								// on this thread.
								handler.sendEmptyMessage(R.string.msg_login_success);
								login();
							}
							else
								handler.sendEmptyMessage(R.string.msg_login_unsuccess);
						}
					}
					else
						handler.sendEmptyMessage(R.string.error_no_conn);
				}
			};
			loginThread.start();
		}
	};
	/**
	 * Created with no looper argument, so it runs on the thread that built this Login, and toasts
	 * and dialogs need that to be the UI thread. The literal codes 7 and 0 are checked after the
	 * string ids, so they work only while no string id equals them.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(final Message msg)
		{
			if (pd != null && pd.isShowing())
				pd.dismiss();

			if (msg.what == R.string.error_missing_fields)
				Toast.makeText(context, R.string.error_missing_fields, Toast.LENGTH_SHORT).show();
			else if (msg.what == R.string.error_password)
				Toast.makeText(context, R.string.error_password, Toast.LENGTH_SHORT).show();
			else if (msg.what == R.string.error_unknown)
				Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_LONG).show();
			else if (msg.what == R.string.error_no_conn)
				Toast.makeText(context, R.string.error_no_conn, Toast.LENGTH_SHORT).show();
			else if (msg.what == R.string.msg_login_success)
			{
				Toast.makeText(context, R.string.msg_login_success, Toast.LENGTH_SHORT).show();
				diaLogin.dismiss();
				// This shows again the progress dialog that was dismissed at the top of this
				// method, so it stays visible during the sync in login().
				pd.show();
			}
			else if (msg.what == R.string.msg_login_unsuccess)
				Toast.makeText(context, R.string.msg_login_unsuccess, Toast.LENGTH_SHORT).show();
			else if (msg.what == 7)
			{
				String response = (String) msg.obj;
				Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 0) // login
			{
				// Code 0 is posted only by login() once syncing returns, so the package list and
				// action bar are rebuilt with the new account.
				PreferenceSaveListFragment.checkLoggedIn();
				Main.buildPackages(context);
				Main.resetActionBar();
			}
		}
	};
	private View.OnClickListener cancelBtnListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			diaLogin.dismiss();
		}
	};

	/**
	 * Runs on the worker thread. Each key is written with its own synchronous commit, then
	 * SyncManager runs with the progress dialog before message 0 is posted.
	 */
	public void login()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(Variables.LOGGEDIN_PREF, true).commit();
		prefs.edit().putInt(Variables.USER_ID_PREF, userID).commit();
		prefs.edit().putString(Variables.USER_HASH_PREF, userHash).commit();
		prefs.edit().putString(Variables.USER_EMAIL_PREF, userEmail).commit();

		SyncManager.syncWithServer(context, pd);
		handler.sendEmptyMessage(0);
	}

	/**
	 * Clears the four stored account preferences and resets the action bar; the static user fields
	 * keep their values. When update is true, checkLoggedIn is called for the settings screen as
	 * well.
	 */
	public static void logout(Context context, boolean update)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(Variables.LOGGEDIN_PREF, false).commit();
		prefs.edit().putInt(Variables.USER_ID_PREF, 0).commit();
		prefs.edit().putString(Variables.USER_HASH_PREF, "").commit();
		prefs.edit().putString(Variables.USER_EMAIL_PREF, "").commit();
		Main.resetActionBar();

		if (update)
			PreferenceSaveListFragment.checkLoggedIn();
	}
}
