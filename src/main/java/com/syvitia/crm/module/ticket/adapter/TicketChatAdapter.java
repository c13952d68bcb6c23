/*
 * Renders each LocalChatContent of a caller-owned list into the same chat row layout. Each row is
 * aligned by sender, shows text, a picture or a pay link according to its content type, and shows
 * its send state. Two listeners come from outside: the order listener goes on the link of pay
 * rows, and the chat item listener receives failure-tip clicks together with that row's chat
 * object. Rows are reused, so getView sets every changing part on each call.
 */
package com.syvitia.crm.module.ticket.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvitia.crm.R;
import com.syvitia.crm.model.ticket.bean.LocalChatContent;
import com.syvitia.crm.model.ticket.bean.TicketChatContent;
import com.syvitia.crm.model.ticket.protocol.ChatContentTypes;

import java.util.List;

/**
 * The rows of a ticket's chat. Chat type 1 is the player (right), 2 support (left); status 1 is
 * sent, 2 failed (a tap on the failure tip sends it again), 3 sending. A "pay" row links to the
 * order brief.
 */
public class TicketChatAdapter extends BaseAdapter {

    /**
     * Lets the owner react to a tap on a row's failure tip; data is that row's LocalChatContent.
     */
    public interface ChatItemClickListener {
        void onChatItemClick(View v, Object data);
    }

    private Context context;
    private List<LocalChatContent> chats;
    private ChatItemClickListener chatItemClickListener;
    private View.OnClickListener orderClickListener;

    public TicketChatAdapter(Context context, List<LocalChatContent> chats) {
        this.context = context;
        this.chats = chats;
    }

    /**
     * May be left null; the tip's click handler checks for null before calling it.
     */
    public void setChatItemClickListener(ChatItemClickListener chatItemClickListener) {
        this.chatItemClickListener = chatItemClickListener;
    }

    /**
     * Applied when rows are bound, so rows bound before this call keep the older listener.
     */
    public void setOnOrderClickListener(View.OnClickListener orderClickListener) {
        this.orderClickListener = orderClickListener;
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public Object getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.chat_item_layout, parent, false);
        }
        final LocalChatContent chat = chats.get(position);
        TicketChatContent content = chat.getTicketChatContent();
        // Any chat type other than 1 is laid out as support: on the left, with the name shown.
        boolean fromPlayer = chat.getChatType() == 1;
        ((LinearLayout) convertView).setGravity(fromPlayer ? Gravity.END : Gravity.START);

        TextView nameView = (TextView) convertView.findViewById(R.id.tv_rec_name);
        // The player's own name is hidden.
        nameView.setVisibility(fromPlayer ? View.GONE : View.VISIBLE);
        nameView.setText(content.getName());

        TextView textView = (TextView) convertView.findViewById(R.id.tv_chat_text);
        ImageView picView = (ImageView) convertView.findViewById(R.id.iv_chat_pic);
        TextView linkView = (TextView) convertView.findViewById(R.id.tv_link);
        String type = content.getContentType();
        // A picture row hides the text, and a pay row shows both the amount text and the link.
        textView.setVisibility(ChatContentTypes.IMAGE.equals(type) ? View.GONE : View.VISIBLE);
        picView.setVisibility(ChatContentTypes.IMAGE.equals(type) ? View.VISIBLE : View.GONE);
        linkView.setVisibility(ChatContentTypes.PAY.equals(type) ? View.VISIBLE : View.GONE);
        if (ChatContentTypes.IMAGE.equals(type)) {
            // Pictures the player sent are local files until the server's copy comes back as a URL.
            String path = content.getContent();
            ImageLoader.getInstance().displayImage(path.startsWith("http") ? path : "file://" + path, picView);
        } else if (ChatContentTypes.PAY.equals(type)) {
            // A pay row's text is its amount, not its content text.
            textView.setText(String.format(context.getString(R.string.sum), content.getAmount()));
            linkView.setOnClickListener(orderClickListener);
        } else {
            textView.setText(content.getContent());
        }

        // Times are in seconds.
        ((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(DateUtils.formatDateTime(context,
                content.getTime() * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        // Status 3 shows the spinner and status 2 the failure tip; status 1 shows neither.
        convertView.findViewById(R.id.pb_send_state_progress).setVisibility(chat.getStatus() == 3 ? View.VISIBLE : View.GONE);
        TextView failView = (TextView) convertView.findViewById(R.id.tv_send_state_tip);
        failView.setVisibility(chat.getStatus() == 2 ? View.VISIBLE : View.GONE);
        // Set on every bind, so a reused row reports the chat it shows now rather than an earlier
        // one.
        failView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatItemClickListener != null) {
                    chatItemClickListener.onChatItemClick(v, chat);
                }
            }
        });
        return convertView;
    }
}
