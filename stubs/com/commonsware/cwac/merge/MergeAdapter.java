//Small working replacement for the cwac MergeAdapter (not served): a ListAdapter that shows, in the order they
//were added, the views given to addView (one row each, not clickable, never recycled) and the rows of the
//adapters given to addAdapter. Changes in an added adapter are passed on to the list.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

	//Each piece is a View or a ListAdapter
	private final List<Object> m_pieces = new ArrayList<Object>();
	private int m_offset;
	private int m_typeOffset;

	private final DataSetObserver m_observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addView(View view) {
		m_pieces.add(view);
		notifyDataSetChanged();
	}

	public void addAdapter(ListAdapter adapter) {
		m_pieces.add(adapter);
		adapter.registerDataSetObserver(m_observer);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Object piece : m_pieces) {
			count += piece instanceof ListAdapter ? ((ListAdapter) piece).getCount() : 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object piece = locate(position);
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getItem(m_offset) : piece;
	}

	@Override
	public long getItemId(int position) {
		Object piece = locate(position);
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getItemId(m_offset) : position;
	}

	/** The adapters' view types one after another; the added views have none (they are never recycled). */
	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (Object piece : m_pieces) {
			if (piece instanceof ListAdapter) {
				count += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		Object piece = locate(position);
		if (!(piece instanceof ListAdapter)) {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
		int type = ((ListAdapter) piece).getItemViewType(m_offset);
		return type == AdapterView.ITEM_VIEW_TYPE_IGNORE ? type : m_typeOffset + type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object piece = locate(position);
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getView(m_offset, convertView, parent) : (View) piece;
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (Object piece : m_pieces) {
			if (!(piece instanceof ListAdapter) || !((ListAdapter) piece).areAllItemsEnabled()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		Object piece = locate(position);
		return piece instanceof ListAdapter && ((ListAdapter) piece).isEnabled(m_offset);
	}

	//Finds the piece showing this row; sets m_offset to the row within it and m_typeOffset to the view types before it
	private Object locate(int position) {
		m_typeOffset = 0;
		for (Object piece : m_pieces) {
			int count = piece instanceof ListAdapter ? ((ListAdapter) piece).getCount() : 1;
			if (position < count) {
				m_offset = position;
				return piece;
			}
			position -= count;
			if (piece instanceof ListAdapter) {
				m_typeOffset += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		return null;
	}
}
