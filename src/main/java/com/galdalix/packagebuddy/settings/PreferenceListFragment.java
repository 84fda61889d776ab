package com.galdalix.packagebuddy.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galdalix.packagebuddy.structures.OnPreferenceAttachedListener;
import com.galdalix.utilities.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * <p>Base of the settings pages: a list fragment that shows the PreferenceScreen inflated from
 * {@link #xmlId}. The PreferenceManager calls it needs are hidden, so they are made through
 * reflection.
 */
public class PreferenceListFragment extends ListFragment {
	private final String TAG = getClass().getSimpleName();

	/** Request code of the first preference that starts an activity (Settings expects 100) */
	private static final int FIRST_REQUEST_CODE = 100;

	/** The preference XML of the page; subclasses set it before super.onCreate */
	protected int xmlId;

	private PreferenceManager m_preferenceManager = null;
	private PreferenceScreen m_preferenceScreen = null;

	public PreferenceListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Constructor<PreferenceManager> ctor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			ctor.setAccessible(true);
			m_preferenceManager = ctor.newInstance(getActivity(), FIRST_REQUEST_CODE);

			Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
			inflate.setAccessible(true);
			m_preferenceScreen = (PreferenceScreen) inflate.invoke(m_preferenceManager, getActivity(), xmlId, null);

			Method setPreferences = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
			setPreferences.setAccessible(true);
			setPreferences.invoke(m_preferenceManager, m_preferenceScreen);
		} catch (Exception e) {
			Logger.e(TAG, "Unable to inflate the preferences", e);
		}

		if (getActivity() instanceof OnPreferenceAttachedListener)
			((OnPreferenceAttachedListener) getActivity()).onPreferenceAttached(m_preferenceScreen, xmlId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ListFragment finds the list by this id
		ListView list = new ListView(getActivity());
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Bound here, after ListFragment has set its own click listener on the list in
		// onViewCreated, so the screen's listener is the one that stays
		m_preferenceScreen.bind(getListView());
	}

	@Override
	public void onStop() {
		super.onStop();
		dispatch("dispatchActivityStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the preference dialogs still open
		dispatch("dispatchActivityDestroy");
	}

	public Preference findPreference(CharSequence key) {
		return m_preferenceManager.findPreference(key);
	}

	/**
	 * Calls one of the manager's hidden no-argument activity callbacks
	 */
	private void dispatch(String method) {
		try {
			Method m = PreferenceManager.class.getDeclaredMethod(method);
			m.setAccessible(true);
			m.invoke(m_preferenceManager);
		} catch (Exception e) {
			Logger.e(TAG, "Unable to call " + method, e);
		}
	}
}
