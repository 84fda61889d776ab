package com.galdalix.packagebuddy.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.galdalix.base.BaseActivity;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.managers.NetworkManager;
import com.galdalix.packagebuddy.structures.AliasAdapter;
import com.galdalix.utilities.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lists the aliases of the logged-in account and lets the user add and remove them.
 */
public class ManageAliases extends BaseActivity {
	private final String TAG = getClass().getSimpleName();

	/** API script that lists, adds and removes the aliases */
	private static final String ALIAS_SCRIPT = "aliases.php";

	//Handler message codes
	private static final int ALIASES_LOADED = 0;
	private static final int ALIASES_ERROR = 1;

	private AliasAdapter m_adapter;
	private EditText m_etAlias;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_aliases);

		ListView lvAliases = (ListView) findViewById(R.id.lvAliases);
		m_etAlias = (EditText) findViewById(R.id.etAlias);
		Button btnAdd = (Button) findViewById(R.id.btnAdd);
		Button btnRemove = (Button) findViewById(R.id.btnRemove);

		m_adapter = new AliasAdapter(this, R.layout.listview_alias, new ArrayList<Object>());
		lvAliases.setAdapter(m_adapter);

		// A tapped row becomes the one Remove removes
		lvAliases.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_adapter.setSelectItem(position);
				m_adapter.notifyDataSetChanged();
			}
		});

		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String alias = m_etAlias.getText().toString().trim();
				if (!alias.equals(""))
					sendRequest("add", alias);
			}
		});

		btnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = m_adapter.getSelectItem();
				if (index > -1)
					sendRequest("remove", ((JSONObject) m_adapter.getItem(index)).optString("alias"));
			}
		});

		sendRequest(null, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends the change to the server off the UI thread; the server answers with the account's
	 * aliases after the change, JSON objects joined by "%_%".
	 * 
	 * @param action "add", "remove" or null to only list the aliases
	 */
	private void sendRequest(final String action, final String alias) {
		final String hash = m_prefs.getString(Variables.USER_HASH_PREF, "");

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					String params = "h=" + hash;
					if (action != null)
						params += "&" + action + "=" + URLEncoder.encode(alias, "UTF-8");

					String response = NetworkManager.getResponse(1, ALIAS_SCRIPT, params, "POST", false);
					if (response == null) {
						handler.sendEmptyMessage(ALIASES_ERROR);
						return;
					}

					// An empty reply is an account without aliases
					ArrayList<Object> aliases = new ArrayList<Object>();
					for (String piece : response.split("%_%")) {
						if (piece.length() > 0)
							aliases.add(new JSONObject(piece));
					}

					handler.obtainMessage(ALIASES_LOADED, action != null && action.equals("add") ? 1 : 0, 0, aliases).sendToTarget();
				} catch (Exception e) {
					Logger.e(TAG, "Error updating aliases", e);
					handler.sendEmptyMessage(ALIASES_ERROR);
				}
			}
		};
		thread.start();
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ALIASES_LOADED) {
				m_adapter.setSelectItem(-1);
				m_adapter.setData((ArrayList<Object>) msg.obj);

				// An added alias leaves the input empty for the next one
				if (msg.arg1 == 1)
					m_etAlias.setText("");
			} else
				Toast.makeText(ManageAliases.this, R.string.msg_alias_error, Toast.LENGTH_SHORT).show();
		}
	};
}
