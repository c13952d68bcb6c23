/*
 * Builds on FAQListBaseFragment's list, pull-to-refresh widget, loading view and empty view, and
 * inflates only once, caching the root. It loads the child types of the id in its arguments
 * through the FAQ model. The first load and a pull refresh both go through loadTypes and differ
 * only in the Runnable run when the request ends, whether it succeeds or fails. The empty view is
 * detached during the first load so an empty list doesn't show as empty before the answer arrives.
 * A tap passes the chosen type's id and name to the FAQ list screen under the same keys.
 */
package com.syvitia.crm.module.faq.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.syvitia.crm.common.component.adapter.GeneralListAdapter;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.faq.bean.FAQType;
import com.syvitia.crm.model.faq.callback.FaqTypeListCallback;
import com.syvitia.crm.module.IGGContainerActivity;
import com.syvitia.crm.module.faq.FAQListBaseFragment;

import java.util.ArrayList;

/**
 * The FAQ types under one type (its id and name under FAQListFragment's keys); a tap opens that
 * type's questions.
 */
public class FAQSubTypesFragment extends FAQListBaseFragment {

    /**
     * The adapter's backing list, refilled in place on each successful load.
     */
    private ArrayList<GeneralListAdapter.TextItem> typeList = new ArrayList<GeneralListAdapter.TextItem>();
    private GeneralListAdapter adapter;
    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new GeneralListAdapter(getActivity(), typeList);
        listView.setAdapter(adapter);
        // No empty view while loading; the first load's callback puts it back.
        pullToRefreshList.setEmptyView(null);
        loadTypes(new Runnable() {
            @Override
            public void run() {
                setLoadingVisibility(View.GONE);
                pullToRefreshList.setEmptyView(emptyView);
            }
        });
        return rootView;
    }

    private void loadTypes(final Runnable callback) {
        // The fragment must be created with arguments that hold the parent id.
        int parentId = getArguments().getInt(FAQListFragment.ARG_CATEGORY_ID);
        ModelFacade.getInstance().getFaqModel().getCategories(parentId, new FaqTypeListCallback() {
            @Override
            public void onSuccess(final ArrayList<FAQType> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result keeps the current types on screen, and the callback still
                        // runs to end the loading or the refresh.
                        if (result != null) {
                            typeList.clear();
                            typeList.addAll(result);
                            adapter.notifyDataSetChanged();
                        }
                        callback.run();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // On error the list is left as it was and only the callback runs, so the loading
                // view or the refresh indicator still stops.
                runOnUiThread(callback);
            }
        });
    }

    @Override
    public void onListItemClick(AdapterView<?> adapterView, View view, int position) {
        // Each row is an FAQType held as a TextItem and cast back here to read its id and name.
        FAQType type = (FAQType) typeList.get(position);
        Bundle args = new Bundle();
        args.putInt(FAQListFragment.ARG_CATEGORY_ID, type.getId());
        args.putString(FAQListFragment.ARG_CATEGORY_NAME, type.getName());
        IGGContainerActivity.ContainerNavigator.getInstance().showFaqList(this, args);
    }

    @Override
    public String getDescription() {
        // The title is the name this type was opened with.
        return getArguments().getString(FAQListFragment.ARG_CATEGORY_NAME);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        hideSearchButton();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadTypes(new Runnable() {
            @Override
            public void run() {
                pullToRefreshList.onRefreshComplete();
            }
        });
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pulling up does the same reload as pulling down.
        onPullDownToRefresh(refreshView);
    }
}
