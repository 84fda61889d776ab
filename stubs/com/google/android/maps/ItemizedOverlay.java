//Stand-in for the Google Maps v1 ItemizedOverlay: an overlay of items; populate() takes them from the subclass's createItem.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final List<Item> m_items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the items from createItem, one for each of size(). */
	protected final void populate() {
		m_items.clear();
		for (int i = 0; i < size(); i++) {
			m_items.add(createItem(i));
		}
	}

	/** The item populate() took at this position. */
	public final Item getItem(int position) {
		return m_items.get(position);
	}

	/** Called when an item is tapped; the base handles nothing. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Sets the bounds so the drawable's bottom center sits on the point. */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int width = balloon.getIntrinsicWidth();
		int height = balloon.getIntrinsicHeight();
		balloon.setBounds(-width / 2, -height, width - width / 2, 0);
		return balloon;
	}
}
