/*
 * Fills a selector list with one row per JSON object in m_data, showing its "alias" string and
 * highlighting the row at m_itemIndex with the theme colour and a visible selector icon. Each new
 * row stores a ViewHolder in its tag, so a reused row skips the findViewById lookups.
 */
package com.galdalix.packagebuddy.structures;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdalix.base.BaseSelectorAdapter;
import com.galdalix.packagebuddy.R;
import com.galdalix.utilities.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AliasAdapter extends BaseSelectorAdapter
{
	private final String TAG = this.getClass().getSimpleName();
	
	public AliasAdapter(Context context, int resID, ArrayList<Object> objects)
	{
		super(context, resID, objects);
	}
	
	private static class ViewHolder
	{
		TextView tvAlias;
		ImageView ivSelector;
	}
	
	@Override
	public View getCustomView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		ViewHolder holder = null;
		
		if (row == null)
		{
			row = inflater.inflate(m_resID, parent, false);
			
			holder = new ViewHolder();
			holder.tvAlias = (TextView) row.findViewById(R.id.tvAlias);
			holder.ivSelector = (ImageView) row.findViewById(R.id.ivSelector);
			row.setTag(holder);
		}
		else
			holder = (ViewHolder) row.getTag();
		
		try {
			holder.tvAlias.setText(((JSONObject)m_data.get(position)).getString("alias"));
			
			if (m_itemIndex == position)
			{
				row.setSelected(true);
				row.setBackgroundColor(m_bgThemeColor);
				holder.ivSelector.setVisibility(android.view.View.VISIBLE);
			}
			else if (holder.ivSelector.getVisibility() == View.VISIBLE)
			{
				// Reached only for a reused row whose icon is still visible from an earlier
				// selected position. Rows that were never selected are left as inflated.
				row.setSelected(false);
				row.setBackgroundColor(m_transColor);
				holder.ivSelector.setVisibility(android.view.View.GONE);
			}
		} catch (JSONException e) {
			// A missing "alias" key is only logged, and the row is returned with whatever text a
			// reused view already held.
			Logger.e(TAG, "Error reading JSON object", e);
		}

		return row;
	}
}
