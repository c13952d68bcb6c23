/*
 * Binds one TicketBrief per row of a caller-owned list into the question_info layout, reusing rows
 * when given. The state text comes from stateName, which maps the three known server states to
 * strings and passes any other state through unchanged. The news dot is hidden as INVISIBLE rather
 * than GONE, so it keeps its space in the row either way.
 */
package com.syvitia.crm.module.ticket.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvitia.crm.R;
import com.syvitia.crm.model.ticket.bean.TicketBrief;
import com.syvitia.crm.model.ticket.protocol.TicketStatusNames;

import java.util.List;

/**
 * The rows of one ticket list tab: title, time sent, state, and a dot on tickets with news.
 */
public class TicketListAdapter extends BaseAdapter {

    private Context context;
    private List<TicketBrief> tickets;

    public TicketListAdapter(Context context, List<TicketBrief> tickets) {
        this.context = context;
        this.tickets = tickets;
    }

    @Override
    public int getCount() {
        return tickets.size();
    }

    @Override
    public Object getItem(int position) {
        return tickets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.question_info, parent, false);
        }
        TicketBrief ticket = tickets.get(position);
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(ticket.getTitle());
        // Ticket times are in seconds.
        ((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(DateUtils.formatDateTime(context,
                ticket.getTime() * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
        ((TextView) convertView.findViewById(R.id.tv_state)).setText(stateName(ticket.getState()));
        convertView.findViewById(R.id.iv_point).setVisibility(ticket.isHasNewState() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * The server's state in the player's language; a state without a translation shows as sent.
     */
    private String stateName(String state) {
        // Comparing against the constant first means a null state matches none of the cases and is
        // returned as null.
        if (TicketStatusNames.PENDING.equals(state)) {
            return context.getString(R.string.ticket_state_pending);
        }
        if (TicketStatusNames.PROCESSING.equals(state)) {
            return context.getString(R.string.ticket_state_processing);
        }
        if (TicketStatusNames.RESOLVED.equals(state)) {
            return context.getString(R.string.ticket_state_resolved);
        }
        // For example, a state outside the three known ones is shown as the server's own text.
        return state;
    }
}
