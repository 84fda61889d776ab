package com.galdalix.packagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.swipeytabs.SwipeyViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** Steps a user takes on the screens: menus, list rows, started activities */
public abstract class UiTest extends AppTest {

	/** The open action mode's menu, else the options menu, as the window holds it */
	protected static Menu menu(Activity a) {
		try {
			Method m = SherlockFragmentActivity.class.getDeclaredMethod("getSherlock");
			m.setAccessible(true);
			Object sherlock = m.invoke(a);
			Field mode = sherlock.getClass().getDeclaredField("mActionMode");
			Field menu = sherlock.getClass().getDeclaredField("mMenu");
			mode.setAccessible(true);
			menu.setAccessible(true);
			return mode.get(sherlock) != null ? ((ActionMode) mode.get(sherlock)).getMenu() : (Menu) menu.get(sherlock);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps a menu item */
	protected static void tap(Activity a, int id) {
		Menu menu = menu(a);
		assertTrue(menu.findItem(id).isVisible());
		menu.performIdentifierAction(id, 0);
		idle();
	}

	/** The last shown dialog holding this view */
	protected static Dialog dialog(int id) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(id) != null)
				found = d;
		}
		return found;
	}

	/** Opens the activity the last step started */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Back on the main screen after the screen it started closed */
	protected static void back(Main main) {
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		idle();
	}

	/** Selects a tab of the main screen and returns its list */
	protected static ListView list(Main main, String tab) {
		SwipeyViewPager pager = (SwipeyViewPager) main.findViewById(R.id.viewpager);
		int i = 0;
		while (!tab.equals(pager.getAdapter().getPageTitle(i)))
			i++;
		pager.setCurrentItem(i);
		idle();
		View v = main.getSupportFragmentManager().findFragmentByTag("listTabs").getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i).getView().findViewById(R.id.list);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** The shown row of a list that holds this text */
	protected static View row(ListView list, String text) {
		texts(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		}
		throw new AssertionError(text + " is not listed");
	}

	protected static void click(ListView list, String text) {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	protected static void longPress(ListView list, String text) {
		assertTrue(row(list, text).performLongClick());
		idle();
	}

	/** The stored packages */
	protected static List<PackageData> stored() {
		List<PackageData> out = new ArrayList<>();
		Cursor c = Variables.PKG_DB.getAllPackages(null, null);
		while (c.moveToNext())
			out.add(new PackageData(c));
		c.close();
		return out;
	}
}
