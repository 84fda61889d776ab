/*
 * Checks the large landscape tablet layout with the light theme: after a tap, two panes stand side
 * by side, and the home icon opens the About dialog.
 */
package com.galdalix.packagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdalix.base.BaseActivity;

public class DisplayTest extends UiTest {

	@After
	public void singlePane() throws Exception {
		// These statics outlive a test and the large configuration sets them, so they are cleared
		// for the single-pane tests that follow.
		setStatic(BaseActivity.class, "m_isDualPane", false);
		setStatic(BaseActivity.class, "m_isTablet", false);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletLightThemeAndAbout() {
		// Theme "1" is expected to give the light green style.
		prefs.edit().putString("themePref", "1").commit();
		grant("galdalix.pb.protablet_pro");
		storePackage("ups", "1Z999AA10123456784", "Shoes", 1, "Arrival Scan", true, false);
		Main main = startMain();
		assertEquals(R.style.holo_galdalix_green_light, (int) shadowOf(main).callGetThemeResId());

		//Two panes: the package's details beside the list
		ListView active = list(main, "Active Packages");
		waitUntil(() -> texts(active).contains("Shoes"));
		click(active, "Shoes");
		View list = main.findViewById(R.id.list_fragment);
		View details = main.findViewById(R.id.details_fragment);
		waitUntil(() -> texts(details).contains("UPS Ground"));
		assertTrue(list.isShown() && texts(list).contains("Shoes"));
		// Side by side means the list ends at or before the point where the details begin.
		assertTrue(list.getRight() <= details.getLeft());

		//The home icon opens About
		View home = (View) main.getWindow().getDecorView().findViewById(android.R.id.home).getParent().getParent();
		assertTrue(home.isEnabled());
		home.performClick();
		idle();
		Dialog about = dialog(R.id.tvInfo);
		assertEquals(main.getString(R.string.help_msg), ((TextView) about.findViewById(R.id.tvInfo)).getText().toString());
		// Closing About only dismisses the dialog. The activity keeps running.
		about.findViewById(R.id.btnAction).performClick();
		assertFalse(about.isShowing());
		assertFalse(main.isFinishing());
	}
}
