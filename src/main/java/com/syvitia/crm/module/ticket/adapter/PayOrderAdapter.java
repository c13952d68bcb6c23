/*
 * Shows a caller-owned list of orders, one row each, with the amount formatted through the sum
 * string and a tip line. Paid orders are disabled in two places: isEnabled keeps the list from
 * treating the row as clickable, and the row view itself gets setEnabled(false).
 */
package com.syvitia.crm.module.ticket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvitia.crm.R;
import com.syvitia.crm.model.ticket.bean.Order;

import java.util.List;

/**
 * The items offered to pay a repayment with: each shows its price, and "paid" once bought, else the
 * dialog's tip. A paid item cannot be tapped again.
 */
public class PayOrderAdapter extends BaseAdapter {

    private Context context;
    private List<Order> orders;
    private String tipText;

    public PayOrderAdapter(Context context, List<Order> orders, String tipText) {
        this.context = context;
        this.orders = orders;
        this.tipText = tipText;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only unpaid orders can be picked.
        return !orders.get(position).isPay();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are reused when one is given, and every field is set below so a reused row
            // keeps nothing from its previous order.
            convertView = LayoutInflater.from(context).inflate(R.layout.pay_order_item, parent, false);
        }
        Order order = orders.get(position);
        ((TextView) convertView.findViewById(R.id.tv_amount)).setText(
                String.format(context.getString(R.string.sum), order.getPayItem().getPrice()));
        ((TextView) convertView.findViewById(R.id.tv_pay_tip)).setText(
                order.isPay() ? context.getString(R.string.payed) : tipText);
        convertView.setEnabled(!order.isPay());
        return convertView;
    }
}
