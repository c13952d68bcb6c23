/*
 * Reply results arrive through two success methods, one for a list of reply texts and one for a
 * reply id, or as an exception.
 */
package com.syvitia.crm.model.ticket.callback;

import com.syvitia.crm.model.ticket.bean.ReplyId;

import java.util.ArrayList;

public interface ReplyCallback {
    void onReplyContent(ArrayList<String> replyContents);
    void onReplyId(ReplyId replyId);
    void onError(Exception e);
}
