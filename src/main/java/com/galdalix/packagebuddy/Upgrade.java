/*
 * Shows two purchase buttons whose state follows the product version read on each resume. Each
 * click passes a product id to the inherited purchase method, and the tablet button picks its id
 * from that same version.
 */
package com.galdalix.packagebuddy;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.MenuItem;
import com.galdalix.base.BaseActivity;

public class Upgrade extends BaseActivity {
	public final String TAG = getClass().getSimpleName();

	private int m_curVersion = 0;

	 private Button btnPro;
	 private Button btnTablet;

	 private View.OnClickListener btnProListener = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			 purchase("galdalix.pb.pro");
		 }
	 };

	 private View.OnClickListener btnTabletListener = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			 // m_curVersion is set only in onResume, so a click uses the version from the last
			 // resume: at 0 the basic tablet id is bought, at 1 the pro one.
			 if ( m_curVersion > 0 )
				 purchase("galdalix.pb.protablet_pro");
			 else
				 purchase("galdalix.pb.protablet_basic");
		 }
	 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		btnPro = (Button)findViewById(R.id.btnPro);
		btnTablet = (Button)findViewById(R.id.btnTablet);

		btnPro.setOnClickListener(btnProListener);
		btnTablet.setOnClickListener(btnTabletListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reread on every resume, so the buttons and the tablet choice follow the latest value.
		m_curVersion = getProductVersion(TAG);

		// For example, version 1 disables the pro button but leaves the tablet one enabled, and
		// version 2 disables both.
		btnPro.setEnabled(m_curVersion < 1);
		btnPro.setText(m_curVersion < 1 ? "Buy" : "Purchased");

		btnTablet.setEnabled(m_curVersion < 2);
		btnTablet.setText(m_curVersion < 2 ? "Buy" : "Purchased");
	}

	/**
	 * Handles action bar item selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		// don't consume the event
		return super.onOptionsItemSelected(item);
	}
}
