package com.galdalix.packagebuddy.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The markers of a package route on the v1 map. A tap on a marker shows its title and text.
 */
public class Marker extends ItemizedOverlay<OverlayItem>
{
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	private Context m_context;

	public Marker(Drawable defaultMarker, Context context)
	{
		super(boundCenterBottom(defaultMarker));
		m_context = context;
	}

	public void addOverlay(OverlayItem overlay)
	{
		m_overlays.add(overlay);
	}

	public void clear()
	{
		m_overlays.clear();
	}

	/**
	 * Call once all items are added, so the map draws them
	 */
	public void finishOverlay()
	{
		populate();
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		return m_overlays.get(i);
	}

	@Override
	public int size()
	{
		return m_overlays.size();
	}

	@Override
	protected boolean onTap(int index)
	{
		OverlayItem item = m_overlays.get(index);
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setTitle(item.getTitle());
		dialog.setMessage(item.getSnippet());
		dialog.show();
		return true;
	}
}
