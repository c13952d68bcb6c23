/*
 * Small modal that shows one of three layouts: purchase in progress, success or failure. The
 * constructors are private, so instances come from create(), which sets the content view that
 * onCreate searches. The show*State methods use the layouts found in onCreate, so they are called
 * only after show(), as PayOrderDialog does. The dialog cannot be cancelled while a purchase is in
 * progress but can be once it succeeds or fails.
 */
package com.syvitia.crm.module.ticket.payment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.syvitia.crm.R;

public class PayStateDialog extends Dialog {
    private RelativeLayout progressLayout;
    private RelativeLayout successLayout;
    private RelativeLayout failLayout;

    private PayStateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private PayStateDialog(Context context, int theme) {
        super(context, theme);
    }

    private PayStateDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        successLayout = (RelativeLayout) findViewById(R.id.rl_success);
        failLayout = (RelativeLayout) findViewById(R.id.rl_fail);
    }

    /**
     * The layout must be set before show(), because onCreate then looks up the three state layouts
     * in it.
     */
    public static PayStateDialog create(Context context) {
        PayStateDialog dialog = new PayStateDialog(context, R.style.pay_state_dialog);
        dialog.setContentView(R.layout.pay_state);
        return dialog;
    }

    /**
     * Disables back-press cancel so the dialog stays open while the purchase runs; only the
     * progress layout is visible.
     */
    public void showProgressState() {
        setCancelable(false);
        progressLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
    }

    /**
     * Cancel is enabled again, so the user can close the dialog after the purchase.
     */
    public void showSuccessState() {
        setCancelable(true);
        progressLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
    }

    public void showFailState() {
        setCancelable(true);
        progressLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.VISIBLE);
    }

}
