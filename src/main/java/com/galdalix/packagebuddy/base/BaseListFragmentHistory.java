/*
 * Shows the history list of packages: it builds a ListView from the inherited m_data array, reuses
 * one PackageAdapter across rebuilds, and writes a package count above the list. Any caller can
 * request a rebuild through refreshUI. That method posts a message, and the handler turns it into
 * buildListUI with the progress bar hidden. onCreateView and update(int) show the bar, and a later
 * rebuild through refreshUI hides it.
 */
package com.galdalix.packagebuddy.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.structures.PackageAdapter;
import com.galdalix.utilities.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class BaseListFragmentHistory extends BaseListFragment
{
    protected ListView          m_listView;

    private final String        TAG = getClass().getSimpleName();

    // Handler used to redraw UI
    private Handler             handler = new Handler()
        {
            // The Handler was built with the no-argument constructor, so messages run on the
            // Looper of the thread that constructed the fragment. Message codes other than
            // UPDATE_VIEW are ignored.
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == UPDATE_VIEW)
                    buildListUI(false, msg.arg1);           // Rebuild list without progress bar, arg1 = list type
            }
        };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        m_view              = inflater.inflate(R.layout.list_package_history, container, false);
        m_tvCount           = (TextView) m_view.findViewById(R.id.tvCount);
        m_listView          = (ListView) m_view.findViewById(R.id.list);
        m_pbLoad            = (ProgressBar) m_view.findViewById(R.id.pbLoad);
        
        m_isActive          = false;
        m_isViewCreated     = true;
        
        m_pbLoad.setVisibility(View.VISIBLE);
        m_listView.setOnItemClickListener(listViewListener);
        m_listView.setOnItemLongClickListener(longListViewListener);
        
        // The first build keeps the progress bar visible and shows whatever m_data already holds
        // before update() runs.
        buildListUI(true, m_listType);

        update();
        
        return m_view;
    }

    @Override
    public void update(int listType)
    {
        // m_pbLoad stays null until onCreateView has run, so an update requested earlier skips the
        // spinner and only delegates.
        if (m_pbLoad != null)
            m_pbLoad.setVisibility(View.VISIBLE);
        
        super.update(listType);
    }

    @Override
    public void refreshUI(int listType)
    {
        // Posting through the handler moves the rebuild onto the handler's thread instead of the
        // caller's, and the list type travels in arg1.
        Message msg = new Message();
        msg.what    = UPDATE_VIEW;
        msg.arg1    = listType;
                    
        handler.sendMessage(msg);
    }
    
    @Override
    public void buildListUI(boolean isPbVisible, int listType)
    {
        try
        {
            // m_listView stays null until onCreateView binds it, so a rebuild before then only
            // logs.
            if (m_listView != null)
            {
                // Show or hide progress bar
                m_pbLoad.setVisibility((isPbVisible ? View.VISIBLE : View.GONE));
    
                // Set package count
                m_tvCount.setText(Integer.toString(m_data.length) + " PACKAGE" + (m_data.length != 1 ? "S" : ""));
                
                // Add data to array list
                ArrayList<Object> list = new ArrayList<Object>();
                // The data is copied into a resizable ArrayList rather than the fixed-size view
                // from Arrays.asList. An empty m_data gives an empty list and the count "0
                // PACKAGES", and a single entry gives "1 PACKAGE".
                list.addAll(Arrays.asList(m_data));

                // Add to list & update adapter
                if (m_adapter == null)
                    m_adapter = new PackageAdapter(getActivity(), R.layout.listview_packages_active, list);
                else
                    m_adapter.setData(list);
                
                m_listView.setAdapter(m_adapter);
                
                reset(listType);
            }
            else
                Logger.e(TAG, "Error displaying history list " + m_listType + ". Activity not created.");
        }
        catch (Exception e)
        {
            // Any exception, such as a null m_data failing at its length, is logged and swallowed,
            // and the view keeps whatever state it had reached.
            Logger.e(TAG, "Error displaying history list " + m_listType);
        }
    }
}
