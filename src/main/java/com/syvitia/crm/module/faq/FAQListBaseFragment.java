/*
 * Builds the FAQ list page. onCreateView wires a pull-to-refresh list, refreshable in both
 * directions, to this fragment as its refresh and row-tap listener, with a tap-to-reload empty
 * view. Row taps are cut down to data positions before they reach onListItemClick. A tap on the
 * empty view starts a refresh, which reaches the subclass through the refresh listener methods.
 * The view fields are set only in onCreateView, so setLoadingVisibility needs the view to exist
 * first.
 */
package com.syvitia.crm.module.faq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvitia.crm.R;

/**
 * An FAQ page that is one pull-to-refresh list, with a loading bar and an empty view that reloads
 * when tapped. Subclasses fill the list and handle the refreshes and row taps.
 */
public abstract class FAQListBaseFragment extends FAQBaseFragment implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {

    protected ListView listView;
    protected PullToRefreshListView pullToRefreshList;
    protected TextView emptyView;
    private ProgressBar loadingBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_faq_general_list, container, false);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_load_faq_common_list);
        emptyView = (TextView) rootView.findViewById(R.id.tv_empty);
        emptyView.setOnClickListener(this);
        pullToRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.ptrlv_faq_common_list);
        // BOTH lets a pull from the top and a pull from the bottom each start a refresh, reported
        // to onPullDownToRefresh and onPullUpToRefresh.
        pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshList.setOnRefreshListener(this);
        pullToRefreshList.setEmptyView(emptyView);
        listView = pullToRefreshList.getRefreshableView();
        listView.setOnItemClickListener(this);
        return rootView;
    }

    public void setLoadingVisibility(int visibility) {
        loadingBar.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // super handles the search button, so both buttons share this one listener.
        super.onClick(v);
        if (v.getId() == R.id.tv_empty) {
            // Starts a refresh as if the list had been pulled.
            pullToRefreshList.setRefreshing();
        }
    }

    /**
     * Header and footer rows (the list's loading rows) are not passed on; position counts the
     * data rows only.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter adapter = (HeaderViewListAdapter) parent.getAdapter();
            // Example: with one header row, a tap at position 3 becomes data row 2. A tap on the
            // header gives -1, and a tap on a footer gives a value at or past the data count; both
            // are dropped.
            position -= adapter.getHeadersCount();
            if (position < 0 || position >= adapter.getWrappedAdapter().getCount()) {
                return;
            }
        }
        // When the adapter is not a HeaderViewListAdapter, the position is passed on unchanged.
        onListItemClick(parent, view, position);
    }

    public abstract void onListItemClick(AdapterView<?> adapterView, View view, int position);
}
