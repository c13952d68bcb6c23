/*
 * Shows one FAQ entry: the title and HTML body come from the FAQInfo in the arguments, and the
 * body is fetched through the FAQ model only when that entry has no content. Below the body, the
 * yes and no buttons submit an evaluation, with a loading indicator shown until the model answers.
 * A useful answer hides the buttons. A useless answer either pops this screen, when go_back is
 * true, or shows the contact-us button. Contact-us either opens the ticket-or-question form
 * directly or first counts the user's unfinished tickets, depending on the navigator's question
 * path. View changes from model callbacks are posted through runOnUiThread.
 */
package com.syvitia.crm.module.faq.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitia.crm.R;
import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.common.utils.IGGToast;
import com.syvitia.crm.ext.tracking.EventTracker;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.faq.bean.FAQInfo;
import com.syvitia.crm.model.faq.callback.FaqInfoCallback;
import com.syvitia.crm.model.faq.callback.StringListCallback;
import com.syvitia.crm.model.ticket.bean.TicketBrief;
import com.syvitia.crm.model.ticket.callback.TicketBriefCallback;
import com.syvitia.crm.model.ticket.protocol.FeedbackConstants;
import com.syvitia.crm.model.ticket.protocol.SortOrderConstants;
import com.syvitia.crm.model.ticket.protocol.TicketStateConstants;
import com.syvitia.crm.module.Constant;
import com.syvitia.crm.module.Constant.IGGCRMGotoQuestionWayTypes;
import com.syvitia.crm.module.IGGContainerActivity;
import com.syvitia.crm.module.faq.FAQBaseFragment;

import java.util.ArrayList;

/**
 * 
 * FAQ Description
 * 
 */
public class FAQContentFragment extends FAQBaseFragment {

    /**
     * Argument key for the serializable FAQInfo. onCreateView reads it without a check, so the
     * arguments must carry a non-null FAQInfo here.
     */
    public static final String ARG_FAQ_INFO     = "faq_info";
    /**
     * Argument key that controls what a useless evaluation does: true pops the back stack, and
     * false or absent shows the contact-us prompt.
     */
    public static final String ARG_GO_BACK      = "go_back";

    private IGGContainerActivity.ContainerNavigator navigator = IGGContainerActivity.ContainerNavigator.getInstance();
    /**
     * Holds the inflated view after the first call. Later onCreateView calls return it as is, so
     * the loaded page and the evaluation state are kept.
     */
    private View rootView                       = null;

    private FAQInfo faqInfo;
    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;

    private TextView helpTipView;
    private Button yesButton;
    private Button noButton;
    private Button contactUsButton;

    private boolean goBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the cached-view check, so goBack follows the current arguments even when the
        // cached view is returned.
        this.goBack = getArguments().getBoolean(ARG_GO_BACK, false);
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_faq_content, container, false);

        helpTipView = (TextView) rootView.findViewById(R.id.tv_ifhelp_tip);
        yesButton = (Button) rootView.findViewById(R.id.bt_yes);
        noButton = (Button) rootView.findViewById(R.id.bt_no);
        contactUsButton = (Button) rootView.findViewById(R.id.bt_contact_us);

        titleView = (TextView) rootView.findViewById(R.id.tv_faq_title);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_load_faq_content);
        webView = (WebView) rootView.findViewById(R.id.wv_faq_content);
        // The progress bar is hidden only when the page reports 100 percent. A failed or empty
        // fetch hides it through hideProgress instead.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                IGGLogUtils.printInfo("progress:" + newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        contactUsButton.setOnClickListener(this);

        faqInfo = (FAQInfo) getArguments().getSerializable(ARG_FAQ_INFO);

        titleView.setText(faqInfo.getTitle());

        // Content that was passed in is rendered at once. Otherwise the body is requested by id.
        if (faqInfo.getContent() != null) {
            // Uses a null base URL and history URL, so the HTML is loaded with no page address
            // behind it.
            webView.loadDataWithBaseURL(null, faqInfo.getContent(), "text/html", "UTF-8", null);
        } else {
            loadFaqContent();
        }

        return rootView;
    }

    private void loadFaqContent() {
        // A non-null result is loaded into the web view, and the chrome client then hides the
        // progress bar. A null result or an error only hides the bar and leaves the web view
        // blank.
        ModelFacade.instance().faqModel().requestFaqInfo(faqInfo.getId(), new FaqInfoCallback() {
            @Override
            public void onSuccess(final FAQInfo info) {
                if (info != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadDataWithBaseURL(null, info.getContent(), "text/html", "UTF-8", null);
                        }
                    });
                } else {
                    hideProgress();
                }
            }

            @Override
            public void onError(Exception e) {
                hideProgress();
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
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
        hideSearchButton();
    }

    @Override
    public String getDescription() {
        return getResources().getString(R.string.content_desc);
    }

    @Override
    protected boolean isSupportEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // The view id matches at most one of the three checks, so a click triggers one action at
        // most.
        if (id == R.id.bt_yes) {
            // yes button
            submitEvaluation(FeedbackConstants.USEFUL);
        }
       
        if (id == R.id.bt_no) {
            // no button
            submitEvaluation(FeedbackConstants.USELESS);
        }
        
        if (id == R.id.bt_contact_us) {
            // do contact us action 
            EventTracker.trackContactUs();
            // Path 1 opens the form directly. Any other path first asks for up to 10 unfinished
            // tickets.
            if (navigator.getGotoQuestionWay(this) == IGGCRMGotoQuestionWayTypes.GOTO_QUESTION_WAY_1) {
                navigator.showTicketOrQuestionForm(this);
            } else {
                TicketBriefCallback ticketBriefCallback = new TicketBriefCallback() {
                    @Override
                    public void onTicketBriefs(final ArrayList<TicketBrief> ticketbriefList) {
                        if (ticketbriefList != null) {
                            // The request asks for at most 10 tickets, so a full page means the
                            // limit is reached. For example, 10 briefs show the toast and 9 open
                            // the question form. A null list does nothing.
                            if (ticketbriefList.size() >= 10) {
                                showUncompletedTicketToast();
                            } else {
                                goToContactUs();
                            }
                        }
                    }

                    @Override
                    public void onError(final Exception exception) {
                        // A failed ticket lookup does not block the user, and the question form
                        // opens anyway.
                        goToContactUs();
                    }
                };
                // The email cached under cache_info is null if it was never stored, and it is
                // passed to the request as is.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("cache_info", Context.MODE_PRIVATE);
                final String email = sharedPreferences.getString("cache_email", null);
                ModelFacade.instance().ticketModel().requestTicketBriefs(email, TicketStateConstants.UNFINISH, 0, 10, SortOrderConstants.ASC, ticketBriefCallback);
            }
        }
    }

    private void showUncompletedTicketToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IGGToast.sharedInstance(getActivity()).show(R.string.more_uncompleted_ticket);
            }
        });
    }

    private void goToContactUs() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigator.showQuestionForm(FAQContentFragment.this);
            }
        });
    }

    @Override
    protected Constant.VIPType getVipType() {
        int vipLevel = navigator.getVipLevel(this);
        // The VIP level is used as an index into VIPType's constants, so level 0 gives the first
        // constant. The level must be a valid index.
        return Constant.VIPType.values()[vipLevel];
    }

    private void showCommitting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigator.showLoadingResource(FAQContentFragment.this, R.string.commiting);
            }
        });
    }

    private void hideCommitting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigator.hideLoading(FAQContentFragment.this);
            }
        });
    }

    /**
     * Hides both buttons so the same view cannot send a second evaluation.
     */
    private void showUsefulEvaluation() {
        helpTipView.setText(R.string.yes_evalation_faq_tip);
        yesButton.setVisibility(View.INVISIBLE);
        noButton.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Shows the not-helpful tip and the contact-us button, hides the yes and no buttons, and calls
     * loadTicketCounts.
     */
    private void showUselessEvaluation() {
        helpTipView.setText(R.string.no_evalation_faq_tip);
        contactUsButton.setVisibility(View.VISIBLE);
        loadTicketCounts();
        yesButton.setVisibility(View.INVISIBLE);
        noButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the committing indicator, then sends the entry id with the evaluation value. The
     * result handlers hide the indicator and update the view to match the value sent.
     */
    private void submitEvaluation(final String evaluation) {
        showCommitting();
        ModelFacade.instance().faqModel().submitFaqEvaluation(faqInfo.getId(),
            "evaluation", evaluation, new StringListCallback() {
                @Override
                public void onSuccess(ArrayList<String> result) {
                    // Posts through the activity navigator's runOnUiThread rather than the
                    // fragment's own helper.
                    getActivityNavigator().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideCommitting();
                            // The value is compared with both constants. Any other value only
                            // removes the loading indicator.
                            if (FeedbackConstants.USEFUL.equals(evaluation)) {
                                showUsefulEvaluation();
                            }
                            if (FeedbackConstants.USELESS.equals(evaluation)) {
                                if (!goBack) {
                                    showUselessEvaluation();
                                } else {
                                    getActivityNavigator().popBackStack();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    // On failure the yes and no buttons stay visible, so the user can submit again
                    // after the toast.
                    hideCommitting();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IGGToast.sharedInstance(getContext()).show(R.string.commit_fail);
                        }
                    });
                }
            });
    }

}
