/*
 * Dialog that lists repayment pay items as orders in a grid and starts a purchase for the one the
 * user taps. create() sets the layout, and showDialog() stores the amount, tip text and rmid
 * before show(), because onCreate and loadOrders read them on the first show. onCreate binds the
 * views, builds a payment object for the host activity, registers its purchase callbacks, passes
 * it to the container activity and loads the orders. A PayStateDialog shows the progress of each
 * purchase. A finished purchase marks the selected order as paid, which feeds the unpaid check
 * made when the user cancels.
 */
package com.syvitia.crm.module.ticket.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.payment.Purchase;
import com.syvitia.crm.IGGCRM;
import com.syvitia.crm.R;
import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.common.utils.IGGToast;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.ticket.bean.Order;
import com.syvitia.crm.model.ticket.bean.PayItem;
import com.syvitia.crm.model.ticket.bean.RepaymentInfo;
import com.syvitia.crm.model.ticket.callback.RepaymentCallback;
import com.syvitia.crm.module.IGGContainerActivity;
import com.syvitia.crm.module.ticket.adapter.PayOrderAdapter;
import com.syvitia.sdk.payment.google.IGGPayment;

import java.util.ArrayList;
import java.util.List;

public class PayOrderDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "PayOrderDialog";
    private float amount;
    private String tipText = "";
    private int rmid;
    private List<Order> orders;
    private GridView ordersGrid;
    private TextView cancelView;
    private TextView tipView;
    /**
     * Set on each tap so that the purchase-finished callback marks the order that was actually
     * bought.
     */
    private int selectedIndex = 0;
    private PayOrderAdapter adapter;
    /**
     * Created on each tap; the purchase callbacks call it directly, so they rely on a tap having
     * happened first.
     */
    private PayStateDialog stateDialog;
    private ProgressBar progressBar;
    private TextView loadFailView;
    /**
     * Becomes true only when the payment preparation succeeds; until then taps show a wait message
     * instead of paying.
     */
    private boolean paymentReady = false;
    protected IGGPayment payment;

    private Activity activity;


    public PayOrderDialog(Context context) {
        super(context);
        // The context must be an Activity, because it is cast here and later used for
        // runOnUiThread, the payment object and setPayment.
        activity = (Activity) context;
    }

    public PayOrderDialog(Context context, int theme) {
        super(context, theme);
        activity = (Activity) context;
    }

    public PayOrderDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        activity = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipView = (TextView) findViewById(R.id.tv_tip);
        ordersGrid = (GridView) findViewById(R.id.sahgv_orders);
        cancelView = (TextView) findViewById(R.id.tv_cancel);

        progressBar = (ProgressBar) findViewById(android.R.id.progress);
        loadFailView = (TextView) findViewById(R.id.tv_load_fail_tip);
        loadFailView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        // The second format argument is the unpaid amount, shown as 0 until loadOrders receives
        // the real value.
        tipView.setText(String.format(getContext().getString(R.string.pay_order_tip), amount, 0f, tipText));
        orders = new ArrayList<Order>();
        adapter = new PayOrderAdapter(getContext(), orders, tipText);
        ordersGrid.setAdapter(adapter);
        ordersGrid.setOnItemClickListener(this);

        payment = new IGGPayment(activity, IGGCRM.getIGGCRMDelegate().getGameId(), IGGCRM.getIGGCRMDelegate().getIGGId());
        payment.initialize(new IGGPayment.IGGPurchaseListener() {
            @Override
            public void onIGGPurchasePreparingFinished(boolean bSuccess, String error) {
                Log.d(TAG, "onIGGPurchasePreparingFinished with " + Boolean.toString(bSuccess));
                if (bSuccess == false) {
                    Log.d(TAG, "onIGGPurchasePreparingFinished error: " + error);
                    IGGToast.sharedInstance(getContext()).show(R.string.pay_init_error_tip);
                } else {
                    paymentReady = true;
                }
            }

            @Override
            public void onIGGPurchaseStartingFinished(boolean bSuccess) {
                if (!bSuccess) {
                    IGGToast.sharedInstance(getContext()).show(R.string.pay_progress_error_tip);
                    // A failed start switches the state dialog to failure without changing any
                    // order.
                    stateDialog.showFailState();
                }
            }

            @Override
            public void onIGGPurchaseFailed(IGGPayment.IGGPurchaseFailureType failureType, Purchase purchase) {
                // Gateway and purchase failures get different toasts; any other failure type shows
                // no toast but still reaches the failure state below.
                if (failureType == IGGPayment.IGGPurchaseFailureType.IGG_GATEWAY) {
                    IGGToast.sharedInstance(getContext()).show(R.string.purchase_success_but_fail_tip);
                } else if (failureType == IGGPayment.IGGPurchaseFailureType.IAB_PURCHASE) {
                    IGGToast.sharedInstance(getContext()).show(R.string.purchase_fail_tip);
                }
                stateDialog.showFailState();
            }

            @Override
            public void onIGGPurchaseFinished(Purchase purchase, Boolean bNeedCheckNow) {
                IGGToast.sharedInstance(getContext()).show(R.string.pay_success_tip);
                stateDialog.showSuccessState();
                // Marks the order remembered in selectedIndex as paid and refreshes the grid,
                // which changes the result of hasUnpaidOrders.
                orders.get(selectedIndex).setPay(true);
                adapter.notifyDataSetChanged();

            }
        });

        ((IGGContainerActivity)activity).setPayment(payment);

        loadOrders();
    }

    /**
     * The content view is set here, before the first show(), so the findViewById calls in onCreate
     * find the layout's views. Back-press cancel is disabled.
     */
    public static PayOrderDialog create(Activity context) {
        PayOrderDialog dialog = new PayOrderDialog(context, R.style.pay_order_dialog);
        dialog.setContentView(R.layout.pay_order_layout);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * These values must be stored before show(), because onCreate runs on the first show and
     * formats the tip and loads orders from them.
     */
    public void showDialog(float amount, String tipText, int rmid) {
        this.amount = amount;
        this.tipText = tipText;
        this.rmid = rmid;
        show();
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        ordersGrid.setVisibility(View.INVISIBLE);
        loadFailView.setVisibility(View.GONE);
    }

    private void showOrders() {
        progressBar.setVisibility(View.INVISIBLE);
        ordersGrid.setVisibility(View.VISIBLE);
        loadFailView.setVisibility(View.GONE);
    }

    private void showLoadFailed() {
        progressBar.setVisibility(View.INVISIBLE);
        ordersGrid.setVisibility(View.INVISIBLE);
        loadFailView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false for an empty list, so cancelling before any order has loaded just dismisses
     * the dialog.
     */
    private boolean hasUnpaidOrders() {
        for (Order order : orders) {
            if (!order.isPay()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_cancel) {
            // When some orders are still unpaid, a tip dialog opens while this dialog closes. The
            // tip dialog's cancel button closes the tip and shows this dialog again, and its
            // confirm button only closes the tip.
            if (hasUnpaidOrders()) {
                final UnpayTipDialog unpayDialog = UnpayTipDialog.create(getContext());
                unpayDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unpayDialog.dismiss();
                        show();
                    }
                });
                unpayDialog.show();
            }
            dismiss();

        }
        if (view.getId() == R.id.tv_load_fail_tip) {
            // Tapping the load-failure text retries the load.
            loadOrders();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        IGGLogUtils.printInfo("sum:" + String.format(getContext().getString(R.string.sum), orders.get(position).getPayItem().getPrice()));
        IGGLogUtils.printInfo("id:" + orders.get(position).getPayItem().getId());

        // Taps before the payment is prepared are refused, and the selection is not changed.
        if(!paymentReady){
            IGGToast.sharedInstance(getContext()).show(R.string.wait_pay_init_finish);
            return;
        }
        stateDialog = PayStateDialog.create(getContext());
        stateDialog.show();
        stateDialog.showProgressState();

        // Stored before starting the purchase, because the finished callback reads it to mark the
        // order.
        this.selectedIndex = position;
        payment.fraudPay(orders.get(position).getPayItem().getId(), String.valueOf(rmid));
    }

    private void loadOrders() {
        showLoading();

        // New orders are added to the existing list, which is never cleared. View changes are
        // posted with runOnUiThread so they run on the UI thread.
        ModelFacade.getInstance().getTicketModel().loadRepayment(rmid, new RepaymentCallback() {
            @Override
            public void onRepayment(final RepaymentInfo repayment, final int resultCode) {
                IGGLogUtils.printInfo("resultCode:" + resultCode);
                if (repayment != null) {
                    // Only the android pay list becomes orders; each pay item is wrapped in a new,
                    // unpaid Order.
                    for (PayItem item : repayment.getPaylist().getAndroid()) {
                        Order order = new Order();
                        order.setPayItem(item);
                        orders.add(order);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showOrders();
                            tipView.setText(String.format(getContext().getString(R.string.pay_order_tip), amount, repayment.getUnpay(), tipText));
                            adapter.notifyDataSetChanged();
                        }
                    });
                }else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showOrders();
                            // With no repayment data, result code 0 shows "record not exists", 5
                            // shows "canceled" and 3 shows "completed". Any other code shows no
                            // toast, and the dialog closes in every one of these cases.
                            switch (resultCode){
                                case 0:{
                                    IGGToast.sharedInstance(activity).show(R.string.record_not_exist);
                                    break;
                                }
                                case 5:{
                                    IGGToast.sharedInstance(activity).show(R.string.repayment_canceled);
                                    break;
                                }
                                case 3:{
                                    IGGToast.sharedInstance(activity).show(R.string.repayment_completed);
                                    break;
                                }
                                default:
                                    break;
                            }
                            dismiss();
                        }
                    });
                }



            }

            @Override
            public void onError(Exception e) {
                // A load error shows the failure text, which the user can tap to retry through
                // onClick.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadFailed();
                    }
                });
            }
        });

    }

}
