/*
 * Confirmation dialog shown when the order dialog is closed while orders are still unpaid. Confirm
 * only closes this dialog, and the cancel action is a handler supplied by the caller.
 */
package com.syvitia.crm.module.ticket.payment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvitia.crm.R;

public class UnpayTipDialog extends Dialog implements View.OnClickListener {
    private TextView confirmView;
    private TextView cancelView;
    private View.OnClickListener cancelListener;


    public UnpayTipDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public UnpayTipDialog(Context context, int theme) {
        super(context, theme);
    }

    public UnpayTipDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        confirmView = (TextView) findViewById(R.id.tv_confirm);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        confirmView.setOnClickListener(this);
        // The listener is read here, in onCreate, which runs on the first show, so
        // setCancelListener must be called before show() for the button to use it.
        cancelView.setOnClickListener(cancelListener);

    }
    public void setCancelListener(View.OnClickListener cancelListener){
        this.cancelListener = cancelListener;
    }

    /**
     * The layout is set before the first show so onCreate can find both buttons; back-press cancel
     * is disabled.
     */
    public static UnpayTipDialog create(Context context) {
        UnpayTipDialog dialog = new UnpayTipDialog(context, R.style.unpay_tip_dialog);
        dialog.setContentView(R.layout.unpay_tip);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Only the confirm button uses this listener; the cancel button uses the caller's handler
        // instead.
        if(view.getId() == R.id.tv_confirm){
            dismiss();
        }
    }
}
