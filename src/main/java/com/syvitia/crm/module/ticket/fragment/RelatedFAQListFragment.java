/*
 * Lists the FAQs whose ids arrive in the fragment arguments and opens one when it is tapped.
 * onCreateView builds the list once and calls loadRelatedFaqs, which sends one request per id
 * through fetchFaq. Each reply is appended to faqInfos on the UI thread and then refreshes the
 * adapter built on that list. Tapping the empty view clears the list and repeats the load, and
 * tapping a row hands the matching FAQInfo to the container navigator.
 */
package com.syvitia.crm.module.ticket.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvitia.crm.R;
import com.syvitia.crm.common.component.adapter.GeneralListAdapter;
import com.syvitia.crm.common.component.fragment.IGGBaseMenuFragment;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.faq.bean.FAQInfo;
import com.syvitia.crm.model.faq.callback.FaqInfoCallback;
import com.syvitia.crm.module.IGGContainerActivity;
import com.syvitia.crm.module.faq.fragment.FAQContentFragment;

import java.util.ArrayList;

public class RelatedFAQListFragment extends IGGBaseMenuFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Key of the int array of FAQ ids that loadRelatedFaqs reads from the arguments on every load.
     */
    public static final String ARG_RELATED_FAQ_IDS = "related_faq_ids";


    protected ListView listView;
    protected PullToRefreshListView pullRefreshList;
    protected ProgressBar loadingBar;
    protected TextView emptyView;
    private GeneralListAdapter faqAdapter;

    private View rootView = null;

    /**
     * Filled by fetchFaq and read by position in openFaqDetail. The adapter is built on it in
     * onCreateView, so onCreate must create it first.
     */
    private ArrayList<GeneralListAdapter.TextItem> faqInfos;

    private int[] relatedFaqIds;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        faqInfos = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_faq_general_list, container, false);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_load_faq_common_list);
        emptyView = (TextView) rootView.findViewById(R.id.tv_empty);
        pullRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.ptrlv_faq_common_list);
        emptyView.setOnClickListener(this);
        // Pull-to-refresh is turned off, so reloading goes through a tap on the empty view
        // instead.
        pullRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);

        listView = pullRefreshList.getRefreshableView();
        listView.setOnItemClickListener(this);

        faqAdapter = new GeneralListAdapter(getContainerActivity(), faqInfos);
        listView.setAdapter(faqAdapter);

        loadRelatedFaqs();

        return rootView;
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.related_faq);
    }

    @Override
    public View getMenuView() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Each tap fetches every id again, so the entries already listed are cleared first.
        faqInfos.clear();
        faqAdapter.notifyDataSetChanged();
        loadRelatedFaqs();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter headerViewAdapter = (HeaderViewListAdapter) adapter;

            if (headerViewAdapter.isEmpty())
                return;

            // Skip clicks on header and footer rows
            int i = position - headerViewAdapter.getHeadersCount();
            // With one header, no footer and three FAQs, getCount is 4. Position 0 gives i = -1
            // and is skipped, and position 3 gives i = 2, the last FAQ.
            if (i < 0 || i >= headerViewAdapter.getCount() - headerViewAdapter.getHeadersCount() - headerViewAdapter.getFootersCount()) {
                return;
            }
            onFaqItemSelected(parent, view, i);
        } else {
            // Without a wrapping adapter, the position already indexes faqInfos.
            onFaqItemSelected(parent, view, position);
        }
    }

    private void openFaqDetail(int position) {
        Bundle bundle = new Bundle();
        // fetchFaq adds each reply as a FAQInfo, so the cast back holds for every entry.
        bundle.putSerializable(FAQContentFragment.ARG_FAQ_INFO, (FAQInfo) faqInfos.get(position));
        IGGContainerActivity.ContainerNavigator.getInstance().showFaqContent(this, bundle);
    }

    private void onFaqItemSelected(AdapterView<?> parent, View view, int position) {
        openFaqDetail(position);
    }

    private void loadRelatedFaqs() {
        // The ids are read again on every load, so a reload after a tap requests the same set. A
        // null or empty array leaves the list and the progress bar untouched.
        relatedFaqIds = getArguments().getIntArray(ARG_RELATED_FAQ_IDS);
        if (relatedFaqIds != null && relatedFaqIds.length > 0) {
            loadingBar.setVisibility(View.VISIBLE);
            for (int i = 0; i < relatedFaqIds.length; i++) {
                // The requests run side by side, and each completion hides the bar and refreshes
                // the list. The bar therefore goes once the first reply is in, and entries appear
                // in reply order, not id order.
                fetchFaq(relatedFaqIds[i], new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        faqAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    private void fetchFaq(int faqId, final Runnable onDone) {
        ModelFacade.getInstance().getFaqModel().requestFaqInfo(faqId, new FaqInfoCallback() {
            @Override
            public void onSuccess(final FAQInfo faqInfo) {
                // A null result is dropped but still ends the load, so one missing FAQ never
                // leaves the bar spinning. The list is changed on the UI thread, where the list
                // view reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (faqInfo != null) {
                            faqInfos.add(faqInfo);
                        }
                        onDone.run();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // A failed request adds nothing but still runs onDone on the UI thread, which
                // hides the bar and refreshes the list.
                runOnUiThread(onDone);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getContainerActivity().setSearchVisible(false);
    }
}
