/*
 * Lists the FAQ entries of one category, ten per request, and opens the chosen entry's content
 * screen. faqList is created in onCreate and shared by the adapter, the loaders and the click
 * handler. It is changed on the UI thread, and the callback that follows calls
 * notifyDataSetChanged. The first load starts at offset 0 and clears the list. Pull-down and
 * pull-up both request from the current list size and append what comes back. The inflated view is
 * cached, so returning to this screen reuses the list without reloading.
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
import com.syvitia.crm.model.faq.bean.FAQInfo;
import com.syvitia.crm.model.faq.callback.FaqInfoListCallback;
import com.syvitia.crm.module.IGGContainerActivity;
import com.syvitia.crm.module.faq.FAQListBaseFragment;

import java.util.ArrayList;

/**
 * 
 * FAQ list
 * 
 */
public class FAQListFragment extends FAQListBaseFragment {

    /**
     * Category id read with getInt in loadFaqList, which gives 0 when the key is absent.
     */
    public static final String           ARG_CATEGORY_ID    = "category_id";
    /**
     * Category name key, written next to the id by the category screen.
     */
    public static final String           ARG_CATEGORY_NAME  = "categoryname";

    /**
     * Every element comes from a FAQInfo result, which is why the click handler can cast entries
     * back to FAQInfo.
     */
    private ArrayList<GeneralListAdapter.TextItem> faqList;
    private GeneralListAdapter           adapter;

    private View                         rootView           = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        faqList = new ArrayList<GeneralListAdapter.TextItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        // The base class builds the view and sets up listView, pullToRefreshList and emptyView,
        // which are used below.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new GeneralListAdapter(getActivityNavigator(), faqList);
        listView.setAdapter(adapter);
        // An empty list triggers the first load. A list that already has entries is shown as is,
        // with only the loading indicator hidden.
        if (faqList.size() == 0) {
            loadInitialFaqList();
        } else {
            setLoadingVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onListItemClick(AdapterView<?> adapterView, View view, int position) {
        openFaqDetail(adapterView, position);
    }

    private void openFaqDetail(final AdapterView<?> adapterView, final int position) {
        Bundle data = new Bundle();
        // The click position indexes faqList directly, and the entry is passed on under the
        // content screen's key.
        data.putSerializable(FAQContentFragment.ARG_FAQ_INFO, (FAQInfo) faqList.get(position));
        IGGContainerActivity.ContainerNavigator.getInstance().showFaqContent(this, data);
    }

    private void refreshWithTimestamp(PullToRefreshBase<ListView> refreshView) {
        // Shows the current date and time, abbreviated, as the pull view's last-updated label
        // before the next page is requested.
        String label = DateUtils.formatDateTime(getActivityNavigator(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        refreshFaqList();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivityNavigator().setPopTwice(false);
    }

    /**
     * Requests 10 entries starting at offset. For example, with 20 entries loaded a refresh asks
     * for offset 20 and appends up to 10 more. A null result leaves the list unchanged, and the
     * callback runs on the UI thread for both success and error.
     */
    private void loadFaqList(final int offset, final Runnable callback) {
        int categoryId = getArguments().getInt(ARG_CATEGORY_ID);
        ModelFacade.instance().faqModel().requestFaqListByCategoryId(offset, 10, categoryId, new FaqInfoListCallback() {
            @Override
            public void onSuccess(final ArrayList<FAQInfo> result) {
                IGGLogUtils.printInfo("requestFAQListByCategoriesId result:" + result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            if (offset == 0) {
                                // Clearing and appending happen on the UI thread, just before
                                // notifyDataSetChanged.
                                faqList.clear();
                            }
                            faqList.addAll(result);
                        }
                        callback.run();
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                runOnUiThread(callback);
            }
        });
    }

    private void loadInitialFaqList() {
        setLoadingVisibility(View.VISIBLE);
        // Removes the empty view during the first load so the empty message does not show while
        // data is pending. The callback puts it back.
        pullToRefreshList.setEmptyView(null);
        loadFaqList(0, new Runnable() {
            @Override
            public void run() {
                setLoadingVisibility(View.GONE);
                pullToRefreshList.setEmptyView(emptyView);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void refreshFaqList() {
        // Uses the current size as the offset, so both pull directions fetch the page after the
        // last loaded entry.
        loadFaqList(faqList.size(), new Runnable() {
            @Override
            public void run() {
                pullToRefreshList.onRefreshComplete();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onVisible() {
        super.onVisible();
        hideSearchButton();
    }

    @Override
    public String getDescription() {
        return getString(R.string.question_category_desc);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        IGGLogUtils.printInfo("FAQListFragment->PullDownToRefresh");
        refreshWithTimestamp(refreshView);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        IGGLogUtils.printInfo("FAQListFragment->PullUpToRefresh");
        refreshWithTimestamp(refreshView);
    }

}
