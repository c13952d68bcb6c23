/*
 * Shows the top-level FAQ categories and opens the chosen category's entry list. typeList is
 * created once in onCreate and bound to the adapter when the view is first built. Each successful
 * load replaces its whole contents on the UI thread. The first build loads behind a loading
 * indicator, and pull-down and pull-up both reload the full list and end the refresh animation.
 * The inflated view is cached, so coming back from a category reuses the loaded list. Unlike the
 * content and entry-list screens, which hide the search button, this screen shows it when visible.
 */
package com.syvitia.crm.module.faq.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.syvitia.crm.R;
import com.syvitia.crm.common.component.adapter.GeneralListAdapter;
import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.faq.bean.FAQType;
import com.syvitia.crm.model.faq.callback.FaqTypeListCallback;
import com.syvitia.crm.model.faq.model.FaqModel;
import com.syvitia.crm.module.IGGContainerActivity;
import com.syvitia.crm.module.faq.FAQListBaseFragment;

import java.util.ArrayList;

/**
 * 
 * FAQ Family List
 * 
 */
public class FAQPrimaryTypesFragment extends FAQListBaseFragment {

    private GeneralListAdapter adapter;
    /**
     * Every element comes from a FAQType result, so openCategory can cast entries back to FAQType.
     */
    private ArrayList<GeneralListAdapter.TextItem> typeList;

    /**
     * Holds the inflated view after the first call. Later onCreateView calls return it without
     * rebinding or reloading.
     */
    private View                rootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeList = new ArrayList<GeneralListAdapter.TextItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        // The base class builds the view and the list widgets used below: listView,
        // pullToRefreshList and emptyView.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new GeneralListAdapter(getActivityNavigator(), typeList);

        listView.setAdapter(adapter);

        // Only an empty list triggers a load. Otherwise the categories kept from before are shown,
        // and the loading indicator is hidden.
        if (typeList.size() == 0) {
            loadInitialCategories();
        } else {
            setLoadingVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onListItemClick(AdapterView<?> adapterView, View view, int position) {
        IGGLogUtils.printInfo("FAQPrimaryTypesFragment->position:" + position);
        openCategory(adapterView, position);
    }

    private void openCategory(final AdapterView<?> adapterView, final int position) {
        Bundle data = new Bundle();
        // The position indexes typeList directly. The category's id and name go under the entry
        // list's argument keys, and that screen reads the id to choose its category.
        FAQType faqCategory = (FAQType) typeList.get(position);
        data.putInt(FAQListFragment.ARG_CATEGORY_ID, faqCategory.getId());
        data.putString(FAQListFragment.ARG_CATEGORY_NAME, faqCategory.getName());
        IGGContainerActivity.ContainerNavigator.getInstance().showFaqList(this, data);
    }

    /**
     * Sets the pull view's last-updated label to the current abbreviated date and time, then
     * reloads every category.
     */
    private void refreshWithTimestamp(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        refreshCategories();
    }

    private void loadCategories(final Runnable callback) {
        // ROOT_PARENT_ID asks for the top-level categories. Every successful response replaces the
        // whole list, so there is no paging.
        ModelFacade.instance().faqModel().requestFaqCategories(FaqModel.ROOT_PARENT_ID, new FaqTypeListCallback() {
            @Override
            public void onSuccess(final ArrayList<FAQType> result) {
                IGGLogUtils.printInfo("requestFAQCategories result:" + result);
                // On a null result or an error the previous categories stay, and the callback
                // still ends the loading or refresh state. The list is changed on the UI thread,
                // where the list view reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            typeList.clear();
                            typeList.addAll(result);
                        }
                        callback.run();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(callback);
            }
        });
    }

    private void loadInitialCategories() {
        setLoadingVisibility(View.VISIBLE);
        // The empty view is removed while the first load runs and put back in the callback, so the
        // empty message appears only after a finished load.
        pullToRefreshList.setEmptyView(null);
        loadCategories(new Runnable() {
            @Override
            public void run() {
                setLoadingVisibility(View.GONE);
                pullToRefreshList.setEmptyView(emptyView);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void refreshCategories() {
        // Reloads the full category list, whichever pull direction started it, then ends the
        // refresh animation and redraws the rows.
        loadCategories(new Runnable() {
            @Override
            public void run() {
                pullToRefreshList.onRefreshComplete();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivityNavigator().setPopTwice(false);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        showSearchButton();
    }

    @Override
    public String getDescription() {
        return getResources().getString(R.string.help_desc);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        IGGLogUtils.printInfo("FAQPrimaryTypesFragment->PullDownToRefresh");
        refreshWithTimestamp(refreshView);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        IGGLogUtils.printInfo("FAQPrimaryTypesFragment->PullUpToRefresh");
        refreshWithTimestamp(refreshView);
    }

}
