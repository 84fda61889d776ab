package com.galdalix.packagebuddy.information;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdalix.base.BaseInfoFragment;
import com.galdalix.packagebuddy.PackageInfoFragment;

/**
 * Shows the carrier's tracking page of the selected package.
 */
public class PackageWebFragment extends BaseInfoFragment {
	private WebView m_webView = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_webView = new WebView(getActivity());
		// Links open inside the tab
		m_webView.setWebViewClient(new WebViewClient());
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_view = m_webView;

		update();

		return m_view;
	}

	/**
	 * Loads the carrier page of the current response; does nothing before there is one.
	 */
	@Override
	public void update() {
		if (m_webView != null && PackageInfoFragment.m_packageResponse != null)
			m_webView.loadUrl(PackageInfoFragment.m_packageResponse.getCarrierURL());
	}
}
