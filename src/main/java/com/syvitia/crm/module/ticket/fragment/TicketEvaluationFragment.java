/*
 * Collects a service rating, a solution rating and a free-text suggestion, and sends them as a
 * JSON evaluation reply on the ticket named in the arguments. A tap on the submit button runs
 * submitEvaluation, which reads the checked radio buttons, requires a suggestion when either
 * rating is below 3, and passes the values to sendEvaluation. sendEvaluation shows a loading view
 * and posts the reply through the ticket model. When the reply content arrives, it hides the
 * loading view and closes the container activity.
 */
package com.syvitia.crm.module.ticket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.syvitia.crm.R;
import com.syvitia.crm.common.component.fragment.IGGBaseMenuFragment;
import com.syvitia.crm.common.utils.IGGToast;
import com.syvitia.crm.common.utils.StringUtils;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.ticket.bean.ReplyId;
import com.syvitia.crm.model.ticket.callback.ReplyCallback;
import com.syvitia.crm.model.ticket.protocol.ChatContentTypes;
import com.syvitia.crm.module.IGGContainerActivity;

import java.util.ArrayList;

public class TicketEvaluationFragment extends IGGBaseMenuFragment implements View.OnClickListener {

    public static final String ARG_TICKET_ID = "ticket_id";

    private RadioGroup serviceGroup;
    private RadioGroup solutionGroup;
    private EditText suggestionInput;
    private Button submitButton;

    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_faq_evaluation, container, false);
        serviceGroup = (RadioGroup) rootView.findViewById(R.id.rg_service_group);
        solutionGroup = (RadioGroup) rootView.findViewById(R.id.rg_resolve_group);
        suggestionInput = (EditText) rootView.findViewById(R.id.et_suggest_info);
        submitButton = (Button) rootView.findViewById(R.id.bt_submit);
        submitButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getContainerActivity().setSearchVisible(false);
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.evaluate_title);
    }

    @Override
    public View getMenuView() {
        return null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_submit) {
            submitEvaluation();
        }
    }

    private void submitEvaluation() {
        // Each rating comes from the tag of the checked radio button in its group. That tag must
        // hold the rating as a numeric string for the parse below.
        int serviceCheckedId = serviceGroup.getCheckedRadioButtonId();
        View serviceButton = serviceGroup.findViewById(serviceCheckedId);
        int solutionCheckedId = solutionGroup.getCheckedRadioButtonId();
        View solutionButton = solutionGroup.findViewById(solutionCheckedId);
        String suggest = suggestionInput.getText().toString();

        int serviceEvaluate = Integer.valueOf((String) serviceButton.getTag());
        int solutionEvaluate = Integer.valueOf((String) solutionButton.getTag());
        // A suggestion is required only for low marks. Service 4 and solution 2 with an empty text
        // shows a toast and sends nothing, while 4 and 3 with an empty text is sent.
        if (StringUtils.isEmpty(suggest) && (serviceEvaluate < 3 || solutionEvaluate < 3)) {
            IGGToast.sharedInstance(getContext()).show(R.string.suggest_info_is_null);
        } else {
            sendEvaluation(serviceEvaluate, solutionEvaluate, suggest);
        }
    }

    /**
     * Both loading helpers post to the UI thread, so they can be called from the reply callbacks
     * as well as from the click handler.
     */
    private void showCommitting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IGGContainerActivity.ContainerNavigator.getInstance().showLoadingResource(TicketEvaluationFragment.this, R.string.commiting);
            }
        });
    }

    private void hideCommitting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IGGContainerActivity.ContainerNavigator.getInstance().hideLoading(TicketEvaluationFragment.this);
            }
        });
    }

    private void sendEvaluation(int service, int solution, String suggest) {
        showCommitting();
        String ticketId = getArguments().getString(ARG_TICKET_ID);
        // The payload is a JSON string with the keys service, solution and suggestion, such as
        // {"service":4,"solution":3,"suggestion":""}, sent as the EVALUATION content type.
        JsonObject params = new JsonObject();
        params.addProperty("service", service);
        params.addProperty("solution", solution);
        params.addProperty("suggestion", suggest);
        ModelFacade.getInstance().getTicketModel().replyTicket(ticketId, ChatContentTypes.EVALUATION, params.toString(), new ReplyCallback() {
            @Override
            public void onReplyId(ReplyId replyId) {
            }

            @Override
            public void onReplyContent(ArrayList<String> stickers) {
                hideCommitting();
                getContainerActivity().finish();
            }

            @Override
            public void onError(Exception e) {
                // On failure the loading view is removed and the user is told, but the form stays
                // open with its input, so the user can submit again.
                hideCommitting();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IGGToast.sharedInstance(getContainerActivity()).show(R.string.commit_fail);
                    }
                });
            }
        });
    }
}
