/*
 * Holds the fragment's views once they are inflated, so coming back to it shows the previous
 * results again. Pressing the keyboard's search action trims the text, hides the keyboard and asks
 * the FAQ model for matching questions. The callback refills the shared results list on the UI
 * thread, and showResults then switches the loading bar, the no-result view and the adapter. The
 * clear icon wipes only the typed text and leaves the listed results. A tapped row is handed to
 * the FAQ content screen inside a Bundle.
 */
package com.syvitia.crm.module.faq.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvitia.crm.R;
import com.syvitia.crm.common.component.adapter.GeneralListAdapter;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.faq.bean.FAQInfo;
import com.syvitia.crm.model.faq.bean.FAQKeywordSearchResult;
import com.syvitia.crm.model.faq.callback.FaqSearchCallback;
import com.syvitia.crm.module.IGGContainerActivity;
import com.syvitia.crm.module.faq.FAQBaseFragment;

import java.util.ArrayList;

/**
 * FAQ keyword search: the keywords typed are sent when the keyboard's search key is pressed, and
 * the questions found are listed; a tap opens one.
 */
public class FAQSearchFragment extends FAQBaseFragment implements TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener {

    private EditText searchText;
    private ProgressBar loadingBar;
    private View noResultView;
    private ListView listView;
    /**
     * Shared with the adapter. In the shown code this list is refilled in place and never
     * reassigned, so notifyDataSetChanged is enough for the list to show new results.
     */
    private ArrayList<GeneralListAdapter.TextItem> results = new ArrayList<GeneralListAdapter.TextItem>();
    private GeneralListAdapter adapter;
    /**
     * Kept across onCreateView calls so the views, listeners and results survive the fragment's
     * view being requested again.
     */
    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached root skips inflation and keeps the earlier search on screen.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_faq_search, container, false);
        searchText = (EditText) rootView.findViewById(R.id.et_search_text);
        searchText.setOnEditorActionListener(this);
        // The fragment itself handles the clear icon's click; onClick passes every click to the
        // base class first.
        rootView.findViewById(R.id.iv_deletetext).setOnClickListener(this);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_load_search_result);
        noResultView = rootView.findViewById(R.id.rl_no_result);
        PullToRefreshListView resultList = (PullToRefreshListView) rootView.findViewById(R.id.ptrlv_search_result);
        // Pull-to-refresh is switched off, so the widget serves only as a holder for its inner
        // ListView.
        resultList.setMode(PullToRefreshBase.Mode.DISABLED);
        listView = resultList.getRefreshableView();
        adapter = new GeneralListAdapter(getActivity(), results);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public String getDescription() {
        return getString(R.string.search_hint);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        hideSearchButton();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.iv_deletetext) {
            searchText.setText("");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other action id returns false, so the default editor handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keywords = searchText.getText().toString().trim();
            // Nothing is sent for empty keywords.
            if (!TextUtils.isEmpty(keywords)) {
                IGGContainerActivity.ContainerNavigator.getInstance().hideKeyboardFor(this, searchText);
                search(keywords);
            }
            // The search action is consumed even when the keywords are empty, so nothing is sent
            // and the keyboard stays open.
            return true;
        }
        return false;
    }

    private void search(String keywords) {
        // The old rows stay visible under the loading bar until a callback clears them.
        loadingBar.setVisibility(View.VISIBLE);
        noResultView.setVisibility(View.GONE);
        ModelFacade.getInstance().getFaqModel().searchQuestions(keywords, new FaqSearchCallback() {
            @Override
            public void onSuccess(final FAQKeywordSearchResult result) {
                // The list and the views are changed on the UI thread because the adapter reads
                // results from there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        results.clear();
                        // A null result or a null question list leaves the cleared list empty,
                        // which shows the no-result view.
                        if (result != null && result.getQuestions() != null) {
                            results.addAll(result.getQuestions());
                        }
                        showResults();
                    }
                });
            }

            @Override
            public void onError(Exception exception) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed search looks the same as a search with no matches.
                        results.clear();
                        showResults();
                    }
                });
            }
        });
    }

    private void showResults() {
        loadingBar.setVisibility(View.GONE);
        noResultView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's header row comes first, so data rows start after it.
        int index = position - listView.getHeaderViewsCount();
        if (index < 0 || index >= results.size()) {
            return;
        }
        Bundle args = new Bundle();
        // Each search row is an FAQInfo held as a TextItem and cast back here, so the content
        // screen gets the whole question object.
        args.putSerializable(FAQContentFragment.ARG_FAQ_INFO, (FAQInfo) results.get(index));
        IGGContainerActivity.ContainerNavigator.getInstance().showFaqContent(this, args);
    }
}
