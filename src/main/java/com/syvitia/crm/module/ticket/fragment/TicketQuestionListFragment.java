/*
 * Shows the user's tickets in three tabs (unresolved, pending evaluation, resolved), each a
 * TicketsFragment filtered by its arguments, under a scrolling indicator whose tab titles can
 * carry a badge. After the view is built, getCRMState asks the message model for the current
 * state, marks badges from its tickets and then subscribes to support messages, whose later
 * updates mark badges the same way. The badge flags live in tabBadges, which the tab views, the
 * state callbacks and the page-change listener share; the listener clears a tab's flag when that
 * tab is opened. onDestroy marks the fragment destroyed and unsubscribes, so a late state reply
 * cannot subscribe again.
 */
package com.syvitia.crm.module.ticket.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvitia.crm.IGGMessageManager;
import com.syvitia.crm.R;
import com.syvitia.crm.common.component.fragment.IGGBaseMenuFragment;
import com.syvitia.crm.common.component.view.NewTipTextView;
import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.ext.tracking.EventTracker;
import com.syvitia.crm.ext.message.MessageType;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.message.bean.Message;
import com.syvitia.crm.model.message.bean.State;
import com.syvitia.crm.model.message.bean.Support;
import com.syvitia.crm.model.message.bean.Ticket;
import com.syvitia.crm.model.message.callback.StateCallback;
import com.syvitia.crm.model.ticket.protocol.TicketStateConstants;
import com.syvitia.crm.model.ticket.protocol.TicketStatusNames;
import com.syvitia.crm.module.IGGContainerActivity;
import com.syvitia.sdk.bean.PushCommonMessageInfo;
import com.shizhefei.fragment.LazyFragment;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

import java.util.ArrayList;

public class TicketQuestionListFragment extends IGGBaseMenuFragment implements View.OnClickListener, IndicatorViewPager.OnIndicatorPageChangeListener {


    /**
     * Title of each tab by position. Its length must match tabBadges, whose length sets the tab
     * count.
     */
    private static final int[] TAB_TITLE_RES_IDS = {R.string.unresolved_problem, R.string.pending_evaluation_problem, R.string.resolved_problem};

    private IndicatorViewPager indicatorViewPager;
    private ViewPager viewPager;
    private ScrollIndicatorView indicatorView;
    private LayoutInflater inflater;
    private QuestionTabAdapter pagerAdapter;
    private Handler handler;

    private ImageButton createButton;
    private View menuView;

    /**
     * Badge flag per tab. Only indexes 1 and 2 are ever set, and each is cleared when its tab is
     * shown.
     */
    private boolean[] tabBadges = new boolean[] {false, false, false};

    private View rootView = null;

    private IGGMessageManager.IGGCRMExternalMessageListener messageListener;

    /**
     * Set in onDestroy; a state request that finishes later subscribes nothing.
     */
    private boolean destroyed;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs on the main thread, so the runnables posted from
        // updateBadges refresh the tabs there.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_faq_my_question_list, container, false);
        this.inflater = inflater;
        viewPager = (ViewPager) rootView.findViewById(R.id.vp_questions);
        indicatorView = (ScrollIndicatorView) rootView.findViewById(R.id.siv_questions);
        // 设置缓存页面
        viewPager.setOffscreenPageLimit(3);
        indicatorView.setScrollBar(new ColorBar(getContainerActivity(), Color.rgb(248, 231, 28), 10));// 设置底部滚动条颜色
        // 设置背景
        indicatorView.setBackgroundColor(getResources().getColor(R.color.tab_top_bg));
        indicatorView.setOnTransitionListener(new OnTransitionTextListener().setColorId(getContainerActivity(), R.color.tab_top_text_selected,
                R.color.tab_top_text_unselect));
        indicatorView.setSplitAuto(true);

        pagerAdapter = new QuestionTabAdapter(getChildFragmentManager());
        indicatorViewPager = new IndicatorViewPager(indicatorView, viewPager);
        indicatorViewPager.setAdapter(pagerAdapter);
        indicatorViewPager.setOnIndicatorPageChangeListener(this);

        getCRMState();

        return rootView;
    }

    private void getCRMState() {
        // Subscribing waits for this reply, whether it succeeds or fails, so the first badge pass
        // comes from the full state before live messages add to it.
        ModelFacade.getInstance().getMessageModel().requestState(new StateCallback() {
            @Override
            public void onSuccess(State state) {
                if (state != null) {
                    updateBadges(state.getSupport());
                }
                subscribeMessages();
            }

            @Override
            public void onError(Exception e) {
                subscribeMessages();
            }
        });
    }

    /**
     * Called from the state reply and from each support message; synchronized so that two updates
     * do not interleave their writes to tabBadges.
     */
    private synchronized void updateBadges(Support support) {
        if (support != null) {
            ArrayList<Ticket> tickets = support.getTickets();
            if (tickets != null && tickets.size() > 0) {
                for (Ticket ticket : tickets) {
                    if (TicketStatusNames.RESOLVED.equals(ticket.getState())) {
                        // A tab already on screen gets no badge. For example, a resolved ticket
                        // with confirm state 1 while page 0 is shown sets tabBadges[1], and the
                        // same ticket with state 2 would set tabBadges[2] instead.
                        int currentPage = viewPager.getCurrentItem();
                        if (currentPage != 1 && (ticket.getConfirmState() == 1 || ticket.getConfirmState() == 0)) {
                            tabBadges[1] = true;
                        }
                        if (currentPage != 2 && ticket.getConfirmState() == 2) {
                            tabBadges[2] = true;
                        }
                    }
                }
                // Flags are only set here, never cleared, and the tab views are redrawn from them
                // on the handler's thread. An empty or missing ticket list changes nothing and
                // posts nothing.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.getIndicatorAdapter().notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Each call replaces messageListener, so only the latest listener can be unsubscribed later.
     * Synchronized with unsubscribeMessages, so a subscription either comes before onDestroy's
     * unsubscription or is not made.
     */
    public synchronized void subscribeMessages() {
        if (destroyed) {
            return;
        }
        messageListener = new IGGMessageManager.IGGCRMExternalMessageListener() {
            @Override
            public void onMessageReceive(boolean isPushMessage, PushCommonMessageInfo message,
                                         Message messageData, Support support) {
                updateBadges(support);
            }
        };
        // Each support message carries a Support object, which goes through the same badge logic
        // as the initial state.
        IGGMessageManager.sharedMessageManager().subscribeMessage(MessageType.SUPPORT, messageListener);
    }

    public synchronized void unsubscribeMessages() {
        IGGMessageManager.sharedMessageManager().unsubscribeMessage(MessageType.SUPPORT, messageListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        getContainerActivity().setSearchVisible(false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IGGLogUtils.printInfo("FAQQuestionListFragment onDestroy");
        // The flag is set before unsubscribing, so a subscribeMessages call still waiting on the
        // lock returns without subscribing.
        destroyed = true;
        unsubscribeMessages();
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.question_list_desc);
    }

    @Override
    public View getMenuView() {
        // The menu view is inflated once and reused, so the create button listener is attached
        // only once.
        if (menuView == null) {
            menuView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_activity_faqmy_question_list, null);
            createButton = (ImageButton) menuView.findViewById(R.id.ib_create);
            createButton.setOnClickListener(this);
        }
        return menuView;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ib_create) {
            IGGLogUtils.printInfo("FAQPrimaryTypesFragment click ib_search");
            EventTracker.trackCreateQuestion();
            IGGContainerActivity.ContainerNavigator.getInstance().showQuestionForm(this);
        }
    }

    @Override
    public void onIndicatorPageChange(int preItem, int currentItem) {
        // Opening tab 1 or 2 clears its badge and redraws the indicator; tab 0 never has one.
        if (currentItem == 1 || currentItem == 2) {
            tabBadges[currentItem] = false;
            pagerAdapter.getIndicatorAdapter().notifyDataSetChanged();
        }
    }

    private class QuestionTabAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

        public QuestionTabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The tab count is the length of tabBadges, three entries, which also bounds the
            // indexes into TAB_TITLE_RES_IDS.
            return tabBadges.length;
        }

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            if (convertView == null) {
                // The root of the tab_top layout must be a NewTipTextView, because the cast below
                // relies on it to draw the badge.
                convertView = inflater.inflate(R.layout.tab_top, container, false);
            }
            TextView textView = (TextView) convertView;
            if (tabBadges[position])
                ((NewTipTextView)textView).setIsDrawBadge(true);
            else
                ((NewTipTextView)textView).setIsDrawBadge(false);
            textView.setText(TAB_TITLE_RES_IDS[position]);
            textView.setPadding(20, 0, 20, 0);
            return convertView;
        }

        @Override
        public Fragment getFragmentForPage(int index) {
            // A new list fragment is built for each page with lazy loading turned off. The filter
            // and category arguments pick which tickets it shows.
            TicketsFragment listFragment = new TicketsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean(LazyFragment.INTENT_BOOLEAN_LAZYLOAD, false);
            // Page 0 gets unresolved tickets in every category, page 1 gets resolved ones still
            // awaiting evaluation, and any other index gets the finished ones.
            if (index == 0) {
                bundle.putString(TicketsFragment.FILTER_ARG, TicketStateConstants.UNRESOLVED);
                bundle.putInt(TicketsFragment.CATEGORY_ARG, TicketsFragment.ListCategory.CATEGORY_ALL);
            } else if (index == 1) {
                bundle.putString(TicketsFragment.FILTER_ARG, TicketStateConstants.RESOLVED_AND_UNEVALUATED);
                bundle.putInt(TicketsFragment.CATEGORY_ARG, TicketsFragment.ListCategory.CATEGORY_UNRESOLVED);
            } else {
                bundle.putString(TicketsFragment.FILTER_ARG, TicketStateConstants.FINISH);
                bundle.putInt(TicketsFragment.CATEGORY_ARG, TicketsFragment.ListCategory.CATEGORY_RESOLVED);
            }
            listFragment.setArguments(bundle);
            return listFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE tells the ViewPager that every page is stale whenever this
            // adapter reports a data change, so the pages are rebuilt rather than kept.
            return PagerAdapter.POSITION_NONE;
        }
    }

}
