package com.galdalix.packagebuddy.structures;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdalix.packagebuddy.Upgrade;

/**
 * A simple WebView client that uses an external app to load a Google Play
 * store link
 */
public class InsideWebViewClient extends WebViewClient
{
	private Context m_context;
	
	public InsideWebViewClient(Context context)
	{
		super();
		m_context = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (url.contains("market://"))
		{
			Uri uri = Uri.parse(url);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			m_context.startActivity(goToMarket);

			view.loadUrl("http://ads.vendor.example?app=pb3");
		}
		else if (url.contains("inapp://"))
		{
			Intent intent = new Intent(m_context, Upgrade.class);
			m_context.startActivity(intent);
			
			view.loadUrl("http://ads.vendor.example?app=pb3");
		}
		else
			view.loadUrl(url);

		//Handled here: the view must not load the link itself as well
		return true;
	}
}
