/*
 * Shows one support ticket as a chat list and keeps it current. onCreateView fetches the ticket
 * detail and fills the shared chatContents list in display order: local rows for the submitted
 * form and any auto response, then the history. A background HandlerThread reloads the list every
 * 15 seconds, on each incoming support message and on pull-down. Each of those loads holds
 * chatLock and waits on the fragment's monitor until its request callback notifies, so they run
 * one at a time. Sent text and images appear at once as pending rows; their status and id are set
 * when the server replies. The ticket's resolved and confirmation state picks the bottom panel:
 * the input bar, the helpful/solved question, the evaluation button, or none.
 */
package com.syvitia.crm.module.ticket.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvitia.crm.IGGMessageManager;
import com.syvitia.crm.R;
import com.syvitia.crm.common.component.fragment.IGGBaseMenuFragment;
import com.syvitia.crm.common.component.view.ExtendRelativeLayout;
import com.syvitia.crm.common.component.view.PasteEditText;
import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.common.utils.IGGToast;
import com.syvitia.crm.common.utils.StringUtils;
import com.syvitia.crm.ext.message.MessageType;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.message.bean.Message;
import com.syvitia.crm.model.message.bean.Support;
import com.syvitia.crm.model.ticket.bean.FormItem;
import com.syvitia.crm.model.ticket.bean.LocalChatContent;
import com.syvitia.crm.model.ticket.bean.ReplyId;
import com.syvitia.crm.model.ticket.bean.TicketChatContent;
import com.syvitia.crm.model.ticket.bean.TicketDetail;
import com.syvitia.crm.model.ticket.callback.ReplyCallback;
import com.syvitia.crm.model.ticket.callback.TicketChatCallback;
import com.syvitia.crm.model.ticket.callback.TicketDetailCallback;
import com.syvitia.crm.model.ticket.protocol.ChatContentTypes;
import com.syvitia.crm.model.ticket.protocol.FeedbackConstants;
import com.syvitia.crm.model.ticket.protocol.SortOrderConstants;
import com.syvitia.crm.model.ticket.protocol.TicketStatusNames;
import com.syvitia.crm.model.ticket.protocol.UserRoleConstants;
import com.syvitia.crm.module.Constant.IGGCRMGotoQuestionWayTypes;
import com.syvitia.crm.module.IGGContainerActivity;
import com.syvitia.crm.module.ticket.adapter.TicketChatAdapter;
import com.syvitia.crm.module.ticket.dynamicform.DynamicFormFactory;
import com.syvitia.sdk.bean.PushCommonMessageInfo;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles clicks on the input and confirmation buttons, listens for pull-to-refresh on the list,
 * and serves as the context menu listener it registers with the container in onResume.
 */
public class TicketChatFragment extends IGGBaseMenuFragment implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, IGGContainerActivity.ContextMenuListener {
    private PasteEditText sendEditText;
    private ImageButton sendButton;
    private ImageView sendPicButton;
    private PullToRefreshListView pullToRefreshList;
    private ProgressBar loadingProgress;
    private ListView chatListView;
    private TicketChatAdapter chatAdapter;
    private Button evaluateButton;
    private Button yesButton;
    private Button noButton;
    private RelativeLayout evaluateLayout;
    private RelativeLayout helpAndEvaluateLayout;
    private LinearLayout chatLayout;
    private RelativeLayout helpLayout;
    private TextView helpTipView;
    private TextView moreTipView;
    /**
     * Rows shown by the list and handed to the adapter, so each change is followed by
     * notifyDataSetChanged on the UI thread. Server rows carry their numeric id as text, rows
     * built locally use id "0", and a pending send has no id until its reply returns.
     */
    private List<LocalChatContent> chatContents = new ArrayList<>();
    /**
     * Kept across view re-creation so onCreateView can return the same inflated tree with its list
     * and data.
     */
    private View rootView = null;
    private static final String TAG = "TicketChatFragment";
    /**
     * Each refresh-thread load holds this for its whole request, from before loadChatPage until
     * its callback has notified.
     */
    private Lock chatLock = new ReentrantLock();
    /**
     * True when the opener passed a non-empty auto response argument. The bottom panel then asks
     * whether the answer helped, and yes/no send the useful/useless answers instead of
     * solved/unsolved.
     */
    private boolean hasAutoResponseReply;
    /**
     * True once an auto-response row sits in chatContents. The start-id search, the duplicate
     * check and the empty-list test in loadChatPage then each leave one row out for it.
     */
    private boolean hasAutoResponseItem;
    private IGGMessageManager.IGGCRMExternalMessageListener messageListener;
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 10001;
    private IGGContainerActivity.ContainerNavigator navigator;

    /**
     * 0 shows the helpful/solved question, 1 the evaluation button, and 2 hides both panels and
     * the input bar. It is read only when the ticket is resolved or an auto response is being
     * rated. It comes from the ticket detail and is set to 1 by showEvaluateLayout.
     */
    private int confirmState;
    /**
     * Row layout marked as long-pressed while the context menu is open; cleared and dropped when
     * the menu closes.
     */
    private ExtendRelativeLayout longPressLayout;
    /**
     * 15000 ms. Because the task re-posts itself only after its blocking load returns, the next
     * refresh starts 15 seconds after the previous one finished.
     */
    private static final long AUTO_REFRESH_INTERVAL_MS = 15000;
    /**
     * Background looper for the periodic, message-driven and pull-down loads. Each load blocks
     * this thread while waiting, so queued loads run strictly one after another.
     */
    private HandlerThread refreshThread;
    private Handler refreshHandler;
    private Runnable periodicRefreshTask;
    /**
     * Volatile because ticket-detail callbacks, whose thread may not be the UI thread, write it
     * and updateHelpLayout reads it on the UI thread.
     */
    private volatile boolean isTicketResolved;
    public static final String ARG_SHOW_IF_HELP_LAYOUT = "show_if_help_layout";
    /**
     * The ticket id argument. It is read as a string everywhere, and getId in the message listener
     * parses it as an int.
     */
    public static final String ARG_TICKET_ID = "ticketId";
    public static final String ARG_AUTO_RESPONSE = "auto_response";
    public static final String ARG_IS_FROM_COMMIT_TICKET = "is_from_commit_ticket";

    /**
     * Only takes the shared navigator; views and the refresh thread are set up later in the
     * lifecycle.
     */
    public TicketChatFragment() {
        navigator = IGGContainerActivity.ContainerNavigator.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IGGLogUtils.printInfo("FAQChatFragment->onCreate");
        resetFlags();
        // The refresh thread must exist before the message listener is registered, because the
        // listener posts to refreshHandler.
        initRefreshThread();
        registerMessageListener();
    }

    /**
     * Creates the background looper and the self-rescheduling refresh task. Nothing is posted
     * here; loadTicketDetail and onResume schedule the task.
     */
    private void initRefreshThread() {
        refreshThread = new HandlerThread("refreshChat");
        refreshThread.start();
        refreshHandler = new Handler(refreshThread.getLooper());
        periodicRefreshTask = new Runnable() {
            @Override
            public void run() {
                doPeriodicRefresh();
                // Re-posts only after the blocking refresh returns, so the 15 s gap counts from
                // the end of each load and two periodic loads never overlap.
                refreshHandler.postDelayed(periodicRefreshTask, AUTO_REFRESH_INTERVAL_MS);
            }
        };
    }

    private void resetFlags() {
        hasAutoResponseReply = false;
        hasAutoResponseItem = false;
        isTicketResolved = false;
    }

    /**
     * Subscribes to support messages. Each message queues one blocking reload on the refresh
     * thread, behind any load already running there.
     */
    public void registerMessageListener() {
        messageListener = new IGGMessageManager.IGGCRMExternalMessageListener() {
            @Override
            public void onMessageReceive(boolean isPush, PushCommonMessageInfo pushCommonMessageInfo, Message message, Support support) {
                refreshHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleMessageReceived();
                    }

                });
            }

            @Override
            public int getId() {
                // The ticket id argument must be a decimal integer string here, or
                // Integer.parseInt throws NumberFormatException.
                String id = getArguments().getString(ARG_TICKET_ID);
                return Integer.parseInt(id);
            }
        };
        // Paired with unregisterMessageListener in onDestroy, so messages are handled for the
        // fragment's whole life, not only while it is visible.
        IGGMessageManager.sharedMessageManager().subscribeMessage(MessageType.SUPPORT, messageListener);
    }

    // Runs on the refresh thread and blocks until the request callback notifies.
    private synchronized void doPeriodicRefresh() {
        IGGLogUtils.printInfo(TAG, "doPeriodGetResponse");
        chatLock.lock();
        // The notify runnable needs the fragment's monitor, which this thread holds until wait()
        // releases it. The notify therefore cannot fire before the wait and be lost.
        loadChatPage(SortOrderConstants.ASC, new Runnable() {
            @Override
            public void run() {
                synchronized (TicketChatFragment.this) {
                    IGGLogUtils.printInfo(TAG, "doPeriodGetResponse notify");
                    TicketChatFragment.this.notify();
                }
            }
        });
        try {
            // Releases the monitor and sleeps until the UI-thread runnable calls notify. An
            // interrupt is only logged, and chatLock is released all the same.
            wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        chatLock.unlock();
    }

    /**
     * Same blocking ascending reload as doPeriodicRefresh, triggered by an incoming support
     * message instead of the timer.
     */
    private synchronized void handleMessageReceived() {
        IGGLogUtils.printInfo(TAG, "doMessageRec");
        chatLock.lock();
        loadChatPage(SortOrderConstants.ASC, new Runnable() {
            @Override
            public void run() {
                synchronized (TicketChatFragment.this) {
                    IGGLogUtils.printInfo(TAG, "doMessageRec notify");
                    TicketChatFragment.this.notify();
                }
            }
        });
        try {
            wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        chatLock.unlock();
    }

    /**
     * Runs on the refresh thread from onRefresh and loads a descending page of older entries. The
     * notify runnable runs on the UI thread and also ends the pull-to-refresh animation.
     */
    private synchronized void loadOlderChat() {
        IGGLogUtils.printInfo(TAG, "doRefreshChat");
        // NORMAL keeps the list from jumping to the bottom when the older rows are inserted above
        // the history.
        chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        chatLock.lock();
        loadChatPage(SortOrderConstants.DESC, new Runnable() {
            @Override
            public void run() {
                synchronized (TicketChatFragment.this) {
                    IGGLogUtils.printInfo(TAG, "doRefreshChat notify");
                    pullToRefreshList.onRefreshComplete();
                    TicketChatFragment.this.notify();
                }
            }
        });
        try {
            wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        chatLock.unlock();
    }

    /**
     * Picks the page start from the rows already shown and asks the server for 10 entries in the
     * given order. The ticket state is fetched alongside, independent of the page request, and
     * refreshes the bottom panel when it returns.
     */
    private void loadChatPage(String order, final Runnable runAfterFinished) {
        Pair<Integer, String> startInfo = new Pair<>(0, UserRoleConstants.USER);
        int index = 0;
        // With an auto-response row present, a one-row list still counts as empty. Example: size 1
        // with hasAutoResponseItem gives 1 > 1, which is false, so no page is requested.
        if (hasAutoResponseItem) {
            index = 1;
        }
        boolean hasChat;
        hasChat = chatContents.size() > index;

        if (hasChat) {
            try {
                startInfo = findStartIdAndSender(order);
                int count = 10;
                loadChatPageFromServer(startInfo.first, count, startInfo.second, order, runAfterFinished);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // A non-numeric stored id ends the load early but still runs the callback, so the
                // waiting refresh thread is released.
                runOnUiThread(runAfterFinished);
            }
        } else {
            // With no history to page from, the callback still runs so the waiting thread wakes.
            runOnUiThread(runAfterFinished);
        }
        // Runs for every load, so the resolved and confirmation state are re-checked on each timer
        // tick, message and pull-down.
        fetchTicketState(new Runnable() {
            @Override
            public void run() {
                updateHelpLayout();
            }
        });
    }

    /**
     * ASC walks back from the newest row to the first one with a usable id; DESC walks forward
     * from the oldest. Rows with a null or "0" id (pending sends, form and auto-response rows) are
     * skipped. Example: ids [0, 41, 42, null] give 42 for ASC and 41 for DESC, each paired with
     * that row's sender role. If no row qualifies, the result is (0, USER).
     */
    private Pair<Integer, String> findStartIdAndSender(String order) {
        int startId = 0;
        String sender = UserRoleConstants.USER;
        Pair<Integer, String> result = new Pair<>(0, UserRoleConstants.USER);
        if (SortOrderConstants.ASC.equals(order)) {
            for (int i = chatContents.size() - 1; i >= (hasAutoResponseItem ? 1 : 0); i--) {
                String tid = chatContents.get(i).getTicketChatContent().getId();
                // Chat type 2 marks a support-side row, so its id is paired with the CS role; any
                // other type counts as the user.
                String entrySender = chatContents.get(i).getChatType() == 2 ? UserRoleConstants.CS : UserRoleConstants.USER;
                if (tid == null || "0".equals(tid)) {
                    continue;
                }
                startId = Integer.parseInt(tid);
                sender = entrySender;
                result = new Pair<>(startId, sender);
                break;
            }
        } else {
            int count = chatContents.size();
            int start = hasAutoResponseItem ? 1 : 0;
            for (int i = start; i < count; i++) {
                String tid = chatContents.get(i).getTicketChatContent().getId();
                String entrySender = chatContents.get(i).getChatType() == 2 ? UserRoleConstants.CS : UserRoleConstants.USER;
                if (tid == null || "0".equals(tid)) {
                    continue;
                }
                startId = Integer.parseInt(tid);
                sender = entrySender;
                result = new Pair<>(startId, sender);
                break;
            }
        }
        IGGLogUtils.printInfo("startid:" + startId);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        IGGLogUtils.printInfo("FAQChatFragment->onCreateView");
        // Returning the kept tree skips both re-inflation and the initial detail load, so the list
        // and its data persist when the view is rebuilt.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_faq_chat, container, false);
        initViews(rootView);
        // The first load. It also schedules the periodic refresh when it ends, and this runnable
        // then hides the progress bar and updates the bottom panel on the UI thread.
        loadTicketDetail(new Runnable() {
            @Override
            public void run() {
                loadingProgress.setVisibility(View.GONE);
                updateHelpLayout();
                IGGMessageManager.sharedMessageManager().updateCRMState();
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        navigator.hideKeyboardFor(this, sendEditText);
        // Stops the pending periodic refresh. onResume posts it again.
        refreshHandler.removeCallbacks(periodicRefreshTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterMessageListener();
        // Ends the refresh thread; the refreshes still pending are dropped.
        refreshThread.quit();
    }

    public void unregisterMessageListener() {
        IGGMessageManager.sharedMessageManager().unsubscribeMessage(MessageType.SUPPORT, messageListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IGGLogUtils.printInfo("FAQChatFragment->onActivityCreated");
    }

    /**
     * Adds the ticket's own auto response text, stamped with the ticket time, whenever that text
     * is non-empty. The helpful/useless mode is switched on only when the opener also passed an
     * auto response argument.
     */
    private void addAutoResponseIfPresent(Bundle arguments, String text, long time) {
        if (arguments != null) {
            String autoResponse = arguments.getString(ARG_AUTO_RESPONSE);
            if (!TextUtils.isEmpty(autoResponse)) {
                addAutoResponseMessage(text, time);
                hasAutoResponseReply = true;
                return;
            }
        }
        addAutoResponseMessage(text, time);
    }

    /**
     * Used when the ticket detail was not read. The row shows the argument's own text stamped with
     * the current time in seconds, and the helpful/useless mode is switched on.
     */
    private void addAutoResponseFromArgs(Bundle arguments) {
        if (arguments != null) {
            String autoResponse = arguments.getString(ARG_AUTO_RESPONSE);
            if (!TextUtils.isEmpty(autoResponse)) {
                addAutoResponseMessage(autoResponse, new Date().getTime() / 1000);
                hasAutoResponseReply = true;
            }
        }
    }

    /**
     * Builds a support-side row (type 2) already marked delivered (status 1) with id "0", so the
     * paging and duplicate checks never take it for a server entry. Empty text adds nothing and
     * leaves hasAutoResponseItem unchanged.
     */
    private void addAutoResponseMessage(String text, long time) {
        if (!TextUtils.isEmpty(text)) {
            LocalChatContent chatContent = new LocalChatContent();
            chatContent.setChatType(2);
            chatContent.setStatus(1);
            TicketChatContent content = new TicketChatContent();
            chatContent.setTicketChatContent(content);
            content.setContentType(ChatContentTypes.TEXT);
            content.setContent(text);
            content.setTime(time);
            content.setId("0");
            content.setName(getString(R.string.auto_reponse));
            chatContents.add(chatContent);
            hasAutoResponseItem = true;
        }
    }

    /**
     * Turns the submitted form into user-side rows with id "0". Each file field adds one image row
     * per comma-separated path right away. The other non-empty fields are joined as "title:value"
     * lines into one text row, added last and only if a line was written, so the image rows come
     * before the text row.
     */
    private void addFormItems(ArrayList<FormItem> formFields, long time) {
        if (formFields != null && formFields.size() > 0) {
            LocalChatContent chatContent = new LocalChatContent();
            chatContent.setChatType(1);
            chatContent.setStatus(1);
            TicketChatContent chatContentDetail = new TicketChatContent();
            chatContent.setTicketChatContent(chatContentDetail);
            chatContentDetail.setId("0");
            chatContentDetail.setContentType(ChatContentTypes.TEXT);
            chatContentDetail.setTime(time);
            for (FormItem item : formFields) {
                String value = item.getValue();
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                if (DynamicFormFactory.TYPE_FILE.equals(item.getType())) {
                    String[] files = value.split(",");
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            LocalChatContent imageChat = new LocalChatContent();
                            imageChat.setChatType(1);
                            imageChat.setStatus(1);
                            TicketChatContent imageContent = new TicketChatContent();
                            imageChat.setTicketChatContent(imageContent);
                            imageContent.setId("0");
                            imageContent.setContentType(ChatContentTypes.IMAGE);
                            imageContent.setContent(files[i]);
                            imageContent.setTime(time);
                            chatContents.add(imageChat);
                        }
                    }
                    continue;
                }
                String type = item.getType();
                if (type != null && type.equals(DynamicFormFactory.TYPE_DATETIME)) {
                    // For date-time fields, everything from the first "(" is cut: "abc(x)" becomes
                    // "abc". A value that starts with "(" is kept whole, since index 0 fails the
                    // check.
                    int index = value.indexOf("(");
                    if (index > 0) {
                        value = value.substring(0, index);
                    }
                }
                // The first line starts the text and later lines are appended; each line ends in a
                // newline.
                if (TextUtils.isEmpty(chatContentDetail.getContent())) {
                    chatContentDetail.setContent(item.getTitle() + ":" + value + "\n");
                } else {
                    chatContentDetail.setContent(chatContentDetail.getContent() + item.getTitle() + ":" + value + "\n");
                }
            }
            if (!TextUtils.isEmpty(chatContentDetail.getContent())) {
                chatContents.add(chatContent);
            }
        }
    }

    @Override
    public View getHeaderView() {
        return null;
    }

    /**
     * Binds the views, wires the listeners and attaches the adapter. chatListView is taken from
     * the pull-to-refresh wrapper before the listeners that use it are attached.
     */
    protected void initViews(View viewParent) {
        moreTipView = (TextView) viewParent.findViewById(R.id.tv_more_tip);
        sendEditText = (PasteEditText) viewParent.findViewById(R.id.pet_sendmessage);
        loadingProgress = (ProgressBar) viewParent.findViewById(R.id.pb_load_chat_list);
        pullToRefreshList = (PullToRefreshListView) viewParent.findViewById(R.id.ptrlv_chat_content);
        sendPicButton = (ImageView) viewParent.findViewById(R.id.iv_chat_send_pic);
        sendButton = (ImageButton) viewParent.findViewById(R.id.bt_send);
        evaluateButton = (Button) viewParent.findViewById(R.id.bt_evaluate);
        yesButton = (Button) viewParent.findViewById(R.id.bt_yes);
        noButton = (Button) viewParent.findViewById(R.id.bt_no);
        helpTipView = (TextView) viewParent.findViewById(R.id.tv_ifhelp_tip);
        chatLayout = (LinearLayout) viewParent.findViewById(R.id.ll_chat);
        helpLayout = (RelativeLayout) viewParent.findViewById(R.id.rl_ifhelp);
        evaluateLayout = (RelativeLayout) viewParent.findViewById(R.id.rl_evaluate);
        helpAndEvaluateLayout = (RelativeLayout) viewParent.findViewById(R.id.rl_ifhelp_and_evalution);
        sendEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Typing means the user is at the end of the conversation, so new rows should
                // scroll into view. Returns false so the edit text still handles the touch itself.
                chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                return false;
            }
        });

        pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshList.setOnRefreshListener(this);
        chatListView = pullToRefreshList.getRefreshableView();
        registerForContextMenu(chatListView);
        // Runs once, on the first draw after the list is laid out, and removes itself first.
        chatListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                chatListView.getViewTreeObserver().removeOnPreDrawListener(this);
                int visibleChildCount = chatListView.getChildCount();
                int lastChildBottom = chatListView.getChildAt(visibleChildCount - 1).getBottom();
                IGGLogUtils.printInfo("lastChildBottom:" + lastChildBottom + "," + "Height:" + chatListView.getHeight());
                // Stacks from the bottom only when the last visible row comes within 12 px of the
                // list's bottom edge. With a height of 800, a bottom of 795 exceeds 788 and stacks
                // from the bottom; a bottom of 500 leaves a short chat at the top.
                if (lastChildBottom > chatListView.getHeight() - 12) {
                    chatListView.setStackFromBottom(true);
                } else {
                    chatListView.setStackFromBottom(false);
                }
                chatListView.requestLayout();
                return true;
            }
        });
        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IGGLogUtils.printInfo(TAG, "chatContentList onItemClickclick");
                navigator.hideKeyboardFor(TicketChatFragment.this, sendEditText);
            }
        });
        sendPicButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        evaluateButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        initChatAdapter();
    }

    /**
     * The prompt text depends on the mode. The input bar shows only while the ticket is unresolved
     * and no auto response is being rated. Otherwise confirmState picks the panel, and any value
     * other than 0, 1 or 2 leaves the layout as it is.
     */
    private void updateHelpLayout() {
        if (hasAutoResponseReply) {
            helpTipView.setText(R.string.is_help_tip);
        } else {
            helpTipView.setText(R.string.is_resolve_tip);
        }
        if (!hasAutoResponseReply && !isTicketResolved) {
            showChatLayout();
        } else {
            switch (confirmState) {
                case 0:
                    showHelpConfirmLayout();
                    break;
                case 1:
                    showEvaluateLayout();
                    break;
                case 2:
                    hideAllLayouts();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wires resend and order taps and the scroll behaviour. The adapter is given chatContents, the
     * list this class keeps changing.
     */
    private void initChatAdapter() {
        chatAdapter = new TicketChatAdapter(this.getActivity(), chatContents);
        chatAdapter.setChatItemClickListener(new TicketChatAdapter.ChatItemClickListener() {
            @Override
            public void onChatItemClick(View v, Object data) {
                // Keeps the list in place while the re-sent row updates.
                chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                final LocalChatContent chat = (LocalChatContent) data;
                // Status 3 marks the row pending again, and its time becomes now in seconds,
                // before the same content is sent. The reply callbacks then set status 1 with the
                // new id, or 2 on failure.
                chat.setStatus(3);
                chat.getTicketChatContent().setTime(new Date().getTime() / 1000);
                notifyAdapterChanged();
                if (ChatContentTypes.TEXT.equals(chat.getTicketChatContent().getContentType())) {
                    sendTextReply(chat.getTicketChatContent().getContentType(), chat.getTicketChatContent().getContent(), chat);
                }
                if (ChatContentTypes.IMAGE.equals(chat.getTicketChatContent().getContentType())) {
                    sendImageReply(chat.getTicketChatContent().getContentType(), chat.getTicketChatContent().getContent(), 2048, chat);
                }
            }
        });
        chatAdapter.setOnOrderClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.showOrderBrief(TicketChatFragment.this);
            }
        });
        chatListView.setAdapter(chatAdapter);
        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // A user drag stops auto-scrolling, so incoming rows no longer pull the view
                    // away from what is being read.
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IGGLogUtils.printInfo("FAQChatFragment->onResume");
        Bundle bundle = getArguments();
        // Missing arguments count as not opened from the ticket-commit flow.
        boolean isFromCommit = (null != bundle ? bundle.getBoolean(ARG_IS_FROM_COMMIT_TICKET, false) : false);
        getContainerActivity().setMenuListener(this);
        if (isFromCommit) {
            getContainerActivity().setFromCommitTicket(true);
        } else {
            getContainerActivity().setFromCommitTicket(false);
        }
        // Starts again the periodic refresh that onPause stopped. While the first load runs (its
        // progress showing), loadTicketDetail posts it when the load ends.
        if (loadingProgress.getVisibility() != View.VISIBLE) {
            // Removing first keeps at most one pending copy of the task, so resuming twice cannot
            // start two timers.
            refreshHandler.removeCallbacks(periodicRefreshTask);
            refreshHandler.postDelayed(periodicRefreshTask, AUTO_REFRESH_INTERVAL_MS);
        }
    }

    @Override
    public String getTitle() {
        return this.getString(R.string.contact_service);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Remembers the pressed row's layout so onContextMenuClosed can clear its long-press
        // state.
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        longPressLayout = (ExtendRelativeLayout) contextMenuInfo.targetView.findViewById(R.id.rl_chat_content);
        longPressLayout.setLongPressState(true);
        menu.setHeaderTitle(R.string.context_menu_title);
        // Item id 1 is the delete entry handled in onContextItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.delete);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        LocalChatContent chatContent = (LocalChatContent) chatListView.getAdapter().getItem(menuInfo.position);
        switch (item.getItemId()) {
            case 1:
                // Deletes the row locally only. No request is sent, so a later page load can bring
                // the entry back once its id is no longer in the list.
                chatContents.remove(chatContent);
                chatAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * showLoading and hideLoading post to the UI thread, so reply callbacks can call them from any
     * thread.
     */
    private void showLoading(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigator.showLoading(TicketChatFragment.this, text);
            }
        });
    }

    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigator.hideLoading(TicketChatFragment.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_send) {
            IGGLogUtils.printInfo("bt_send");
            // The field is cleared even when the text is blank.
            String text = sendEditText.getText().toString();
            sendEditText.setText("");
            if (!StringUtils.isBlank(text)) {
                sendText(text);
            } else {
                IGGToast.sharedInstance(getContainerActivity()).show(R.string.no_txt_send);
            }
        }
        if (id == R.id.iv_chat_send_pic) {
            IGGLogUtils.printInfo("iv_chat_send_pic");
            chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            checkStoragePermissionAndPick();
        }
        if (id == R.id.bt_evaluate) {
            openEvaluate();
        }
        if (id == R.id.bt_yes) {
            showLoading(getString(R.string.commiting));
            // Answers the question shown: USEFUL in auto-response mode, SOLVED otherwise. Only
            // onReplyContent moves the screen on; an error just hides the loading dialog.
            submitConfirmation(ChatContentTypes.CONFIRMATION, hasAutoResponseReply ? FeedbackConstants.USEFUL : FeedbackConstants.SOLVED, new ReplyCallback() {
                @Override
                public void onReplyContent(ArrayList<String> content) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A solved ticket moves to the evaluation panel and opens the
                            // evaluation screen; a useful auto response closes the container
                            // instead.
                            if (!hasAutoResponseReply) {
                                showEvaluateLayout();
                                openEvaluate();
                            } else {
                                getContainerActivity().finish();
                                navigator.showTipResource(TicketChatFragment.this, R.string.useless_tip);
                            }
                        }
                    });
                    hideLoading();
                }

                @Override
                public void onReplyId(ReplyId replyId) {

                }

                @Override
                public void onError(Exception e) {
                    hideLoading();
                }
            });
        }
        if (id == R.id.bt_no) {
            showLoading(getString(R.string.commiting));
            // The negative answer: USELESS in auto-response mode, UNSOLVED otherwise.
            submitConfirmation(ChatContentTypes.CONFIRMATION, hasAutoResponseReply ? FeedbackConstants.USELESS : FeedbackConstants.UNSOLVED, new ReplyCallback() {
                @Override
                public void onReplyContent(ArrayList<String> content) {
                    hideLoading();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // An unsolved ticket brings back the input bar. A useless auto
                            // response leaves the screen, by finishing the container for
                            // GOTO_QUESTION_WAY_1 or else by popping two back-stack entries.
                            if (!hasAutoResponseReply) {
                                showChatLayout();
                            } else {
                                int gotoQuestionWay = navigator.getGotoQuestionWay(TicketChatFragment.this);
                                if (gotoQuestionWay == IGGCRMGotoQuestionWayTypes.GOTO_QUESTION_WAY_1) {
                                    getContainerActivity().finish();
                                } else {
                                    getContainerActivity().popBackStack();
                                    getContainerActivity().popBackStack();
                                }
                                navigator.showTipResource(TicketChatFragment.this, R.string.finish_ticket_tip);
                            }
                            // Cleared in both branches, so the fragment leaves auto-response mode
                            // and later prompts use the solved/unsolved wording.
                            hasAutoResponseReply = false;
                        }
                    });
                }

                @Override
                public void onReplyId(ReplyId replyId) {

                }

                @Override
                public void onError(Exception e) {
                    hideLoading();
                }
            });
        }
    }

    /**
     * Hands this ticket's id to the evaluation screen under that screen's own argument key.
     */
    private void openEvaluate() {
        Bundle evaluateBundle = new Bundle();
        evaluateBundle.putString(TicketEvaluationFragment.ARG_TICKET_ID, getArguments().getString(ARG_TICKET_ID));
        navigator.showEvaluation(this, evaluateBundle);
    }

    @Override

    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Sets the pull header's last-updated label to the current time before loading.
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // The load blocks while it waits, so it runs on the refresh thread, queued behind any
        // refresh already there.
        refreshHandler.post(new Runnable() {
            @Override
            public void run() {
                loadOlderChat();
            }
        });
    }

    private void showChatLayout() {
        chatLayout.setVisibility(View.VISIBLE);
        helpAndEvaluateLayout.setVisibility(View.GONE);
    }

    private void hideAllLayouts() {
        chatLayout.setVisibility(View.GONE);
        helpAndEvaluateLayout.setVisibility(View.GONE);
    }

    /**
     * The only layout helper that also changes state: it records confirmState 1 so later
     * updateHelpLayout calls keep the evaluation panel.
     */
    private void showEvaluateLayout() {
        confirmState = 1;
        chatLayout.setVisibility(View.GONE);
        helpAndEvaluateLayout.setVisibility(View.VISIBLE);
        evaluateLayout.setVisibility(View.VISIBLE);
        helpLayout.setVisibility(View.GONE);
    }

    private void showHelpConfirmLayout() {
        chatLayout.setVisibility(View.GONE);
        helpAndEvaluateLayout.setVisibility(View.VISIBLE);
        helpLayout.setVisibility(View.VISIBLE);
        evaluateLayout.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the picker only when the first result is a grant; a denial or an empty result
        // shows a toast carrying the request code.
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPhotoSelector();
        } else {
            IGGToast.sharedInstance(getContainerActivity()).show("Error:" + REQUEST_CODE_STORAGE_PERMISSION);
        }
    }

    public void checkStoragePermissionAndPick() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Asked by the fragment, so the answer comes to its onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_STORAGE_PERMISSION);
        } else {
            openPhotoSelector();
        }
    }

    /**
     * Request code 0 is the one onActivityResult handles.
     */
    private void openPhotoSelector() {
        Intent intent = new Intent(getContainerActivity(), PhotoSelectorActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Adds a pending user image row at once, uploads it on a new thread and redraws the list 600
     * ms later. The reply callbacks then set status 1 with the server id, or 2 on failure.
     */
    private void sendImage(final String imagePath, boolean original) {
        final LocalChatContent chatContent = new LocalChatContent();
        chatContent.setChatType(1);
        chatContent.setStatus(3);
        TicketChatContent ticketChatContent = new TicketChatContent();
        chatContent.setTicketChatContent(ticketChatContent);
        ticketChatContent.setContentType(ChatContentTypes.IMAGE);
        ticketChatContent.setContent(imagePath);
        ticketChatContent.setTime(new Date().getTime() / 1000);
        chatContents.add(chatContent);
        chatAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendImageReply(ChatContentTypes.IMAGE, imagePath, 2048, chatContent);
            }
        }).start();
        // This Handler uses the calling thread's looper, which is the UI thread when
        // onActivityResult calls it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                chatAdapter.notifyDataSetChanged();
            }
        }, 600);
    }

    /**
     * Text counterpart of sendImage, except that the request starts from the calling thread and
     * there is no delayed redraw.
     */
    private void sendText(String content) {
        LocalChatContent chatContent = new LocalChatContent();
        chatContent.setChatType(1);
        chatContent.setStatus(3);
        TicketChatContent ticketChatContent = new TicketChatContent();
        chatContent.setTicketChatContent(ticketChatContent);
        ticketChatContent.setContentType(ChatContentTypes.TEXT);
        ticketChatContent.setContent(content);
        ticketChatContent.setTime(new Date().getTime() / 1000);
        chatContents.add(chatContent);
        chatAdapter.notifyDataSetChanged();
        sendTextReply(ChatContentTypes.TEXT, content, chatContent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing intent, missing extras or an empty photo list sends nothing.
                    if (data == null)
                        return;
                    Bundle extras = data.getExtras();
                    if (extras == null)
                        return;
                    List<PhotoModel> photos = (List<PhotoModel>) extras
                            .getSerializable("photos");
                    if (photos == null || photos.isEmpty())
                        return;
                    // Each selected photo becomes its own row and upload, in the order returned.
                    for (PhotoModel model : photos) {
                        sendImage(model.getOriginalPath(), false);
                    }
                }
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        // Clears the mark set in onCreateContextMenu; the null check covers a close with no
        // recorded row.
        if (longPressLayout != null) {
            longPressLayout.setLongPressState(false);
            longPressLayout = null;
        }
    }

    /**
     * Turns server entries into rows and appends those not already shown. The page is first sorted
     * by TicketChatContent's natural order. Each entry gets the fixed display name, type 1 for the
     * user role or 2 otherwise, and status 1. An entry whose id matches a shown row is dropped, so
     * overlapping pages add nothing twice.
     */
    private void appendChatContents(ArrayList<TicketChatContent> chatContentArray) {
        if (chatContentArray == null) {
            return;
        }
        int modelCount = chatContentArray.size();
        if (modelCount > 0) {
            Collections.sort(chatContentArray);
            for (int i = 0; i < modelCount; i++) {
                TicketChatContent ticketChatContent = chatContentArray.get(i);
                ticketChatContent.setName("IGG Support");
                LocalChatContent chatContent = new LocalChatContent();
                if (UserRoleConstants.USER.equals(ticketChatContent.getType())) {
                    chatContent.setChatType(1);
                } else {
                    chatContent.setChatType(2);
                }
                chatContent.setStatus(1);
                chatContent.setTicketChatContent(ticketChatContent);
                boolean isIdExisting = false;
                int itemCount = chatContents.size();
                for (int index = 0; index < itemCount; index++) {
                    if (hasAutoResponseItem && index == 1) {
                        continue;
                    }
                    // A reply not yet acknowledged has no id; the page's entries come with theirs.
                    if (chatContent.getTicketChatContent().getId().equals(chatContents.get(index).getTicketChatContent().getId())) {
                        isIdExisting = true;
                        break;
                    }
                }
                if (!isIdExisting) {
                    // A new entry with empty content adds no text row but can still add a pay row
                    // below.
                    if (!TextUtils.isEmpty(chatContent.getTicketChatContent().getContent())) {
                        chatContents.add(chatContent);
                    }
                    // Called for every new entry, so an entry with an amount gets its pay row
                    // right after its text row, if that row exists.
                    appendPayContent(ticketChatContent);
                }
            }
        }
    }

    /**
     * Adds a PAY row, built as a copy of the entry, when the amount parses to more than zero.
     * "12.5" adds one; "0" or a non-numeric string adds none.
     */
    private void appendPayContent(TicketChatContent ticketChatContent) {
        String amount = ticketChatContent.getAmount();
        float amountNumber = 0;
        try {
            amountNumber = Float.parseFloat(amount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (amountNumber > 0) {
            LocalChatContent chat = new LocalChatContent();
            if (UserRoleConstants.USER.equals(ticketChatContent.getType())) {
                chat.setChatType(1);
            } else {
                chat.setChatType(2);
            }
            chat.setStatus(1);
            TicketChatContent payChat = new TicketChatContent(ticketChatContent);
            payChat.setContentType(ChatContentTypes.PAY);
            chat.setTicketChatContent(payChat);
            chatContents.add(chat);
        }
    }

    /**
     * Posts the redraw to the UI thread so reply and load callbacks can call it from any thread.
     */
    private void notifyAdapterChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Refreshes only the resolved flag and confirmState; a null detail or an error leaves them as
     * they were. The runnable runs on the UI thread in both cases.
     */
    private void fetchTicketState(final Runnable runAfterFinished) {
        String ticketId = getArguments().getString(ARG_TICKET_ID);
        ModelFacade.getInstance().getTicketModel().getTicketDetail(10, ticketId, new TicketDetailCallback() {
            @Override
            public void onTicketDetail(TicketDetail ticketDetail) {
                if (ticketDetail != null) {
                    final String state = ticketDetail.getState();
                    if (TicketStatusNames.RESOLVED.equals(state)) {
                        IGGLogUtils.printInfo("state:" + state);
                        isTicketResolved = true;
                    } else {
                        IGGLogUtils.printInfo("state:" + state);
                        isTicketResolved = false;
                    }
                    confirmState = ticketDetail.getConfirmState();
                }
                runOnUiThread(runAfterFinished);
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(runAfterFinished);
            }
        });
    }

    /**
     * The first load. It shows the progress bar and stops the periodic refresh, then builds the
     * list in order: form rows, the auto response and the history page. The periodic refresh is
     * scheduled again when the request ends, on success or error, and the runnable then runs on
     * the UI thread.
     */
    private void loadTicketDetail(final Runnable runAfterFinished) {
        String ticketId = getArguments().getString(ARG_TICKET_ID);
        loadingProgress.setVisibility(View.VISIBLE);
        refreshHandler.removeCallbacks(periodicRefreshTask);
        ModelFacade.getInstance().getTicketModel().getTicketDetail(10, ticketId, new TicketDetailCallback() {
            @Override
            public void onTicketDetail(final TicketDetail ticketDetail) {
                // The chat list is changed on the UI thread, where the list view reads it.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onTicketDetail(ticketDetail);
                        }
                    });
                    return;
                }
                if (ticketDetail != null) {
                    final String state = ticketDetail.getState();
                    if (TicketStatusNames.RESOLVED.equals(state)) {
                        IGGLogUtils.printInfo("state:" + state);
                        isTicketResolved = true;
                    } else {
                        IGGLogUtils.printInfo("state:" + state);
                        isTicketResolved = false;
                    }
                    confirmState = ticketDetail.getConfirmState();
                    IGGLogUtils.printInfo("AutoResponse:" + ticketDetail.getAutoResponse());
                    long time = ticketDetail.getTime();
                    addFormItems(ticketDetail.getFormFields(), time);
                    addAutoResponseIfPresent(getArguments(), ticketDetail.getAutoResponse(), time);
                    final ArrayList<TicketChatContent> contexts = ticketDetail.getContext();
                    moreTipView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Fewer than 10 history entries means the whole history fits in this
                            // page, so the pull hint says there is no more.
                            if (10 > contexts.size()) {
                                moreTipView.setText(R.string.no_more);
                            } else {
                                moreTipView.setText(R.string.pull_more);
                            }
                        }
                    });
                    // History goes after the local rows so they stay first, which the older-page
                    // insert in loadChatPageFromServer relies on.
                    appendChatContents(contexts);
                    notifyAdapterChanged();
                } else {
                    // With no detail, only the argument's auto response can be shown.
                    addAutoResponseFromArgs(getArguments());
                    moreTipView.post(new Runnable() {
                        @Override
                        public void run() {
                            moreTipView.setText(R.string.no_more);
                        }
                    });
                    notifyAdapterChanged();
                }
                refreshHandler.postDelayed(periodicRefreshTask, AUTO_REFRESH_INTERVAL_MS);
                runOnUiThread(runAfterFinished);
            }

            @Override
            public void onError(Exception e) {
                refreshHandler.postDelayed(periodicRefreshTask, AUTO_REFRESH_INTERVAL_MS);
                runOnUiThread(runAfterFinished);
            }
        });
    }

    /**
     * Sends a text reply for a row already in the list. onReplyId stores the server id and marks
     * the row delivered; an error marks it failed (status 2). The stored id is what later page
     * loads match so the entry is not shown twice.
     */
    private void sendTextReply(String contentType, String content, final LocalChatContent chatContent) {
        String ticketId = getArguments().getString(ARG_TICKET_ID);
        ModelFacade.getInstance().getTicketModel().replyTicket(ticketId, contentType, content, new ReplyCallback() {
            @Override
            public void onReplyContent(ArrayList<String> content) {
            }

            @Override
            public void onReplyId(ReplyId replyId) {
                chatContent.getTicketChatContent().setId("" + replyId.getId());
                chatContent.setStatus(1);
                notifyAdapterChanged();
            }

            @Override
            public void onError(Exception e) {
                chatContent.setStatus(2);
                notifyAdapterChanged();
            }
        });
    }

    /**
     * Image counterpart of sendTextReply; the size limit is passed to the model unchanged.
     */
    private void sendImageReply(String contentType, String content, int maxSize, final LocalChatContent chatContent) {
        String ticketId = getArguments().getString(ARG_TICKET_ID);
        ModelFacade.getInstance().getTicketModel().replyTicketImage(ticketId, contentType, content, maxSize, new ReplyCallback() {
            @Override
            public void onReplyContent(ArrayList<String> content) {
            }

            @Override
            public void onReplyId(ReplyId replyId) {
                chatContent.getTicketChatContent().setId("" + replyId.getId());
                chatContent.setStatus(1);
                notifyAdapterChanged();
            }

            @Override
            public void onError(Exception e) {
                chatContent.setStatus(2);
                notifyAdapterChanged();
            }
        });
    }

    /**
     * A confirmation is sent as an ordinary reply whose content type is the form and whose content
     * is the answer.
     */
    private void submitConfirmation(String form, String value, ReplyCallback callback) {
        String ticketId = getArguments().getString(ARG_TICKET_ID);
        ModelFacade.getInstance().getTicketModel().replyTicket(ticketId, form, value, callback);
    }

    /**
     * Requests a page, merges it into chatContents on the UI thread, then runs the callback there
     * too, on success and on error alike, which releases the waiting refresh thread.
     */
    private void loadChatPageFromServer(int startId, int count, String sender, final String order, final Runnable runAfterFinished) {
        String ticketId = getArguments().getString(ARG_TICKET_ID);
        ModelFacade.getInstance().getTicketModel().getTicketChats(startId, count, sender, order, ticketId, new TicketChatCallback() {
            @Override
            public void onChatContents(final ArrayList<TicketChatContent> contents) {
                // The chat list is changed on the UI thread, where the list view reads it.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onChatContents(contents);
                        }
                    });
                    return;
                }
                if (contents != null) {
                    // Only descending loads update the hint, because only they page into older
                    // history.
                    if (SortOrderConstants.DESC.equals(order)) {
                        moreTipView.post(new Runnable() {
                            @Override
                            public void run() {
                                // A page shorter than the 10 requested means the oldest entries
                                // have been reached.
                                if (10 > contents.size()) {
                                    moreTipView.setText(R.string.no_more);
                                } else {
                                    moreTipView.setText(R.string.pull_more);
                                }
                            }
                        });
                    }
                    // Row count before the merge, so every row past it is new.
                    int shownCount = chatContents.size();
                    appendChatContents(contents);
                    if (SortOrderConstants.DESC.equals(order)) {
                        // Older entries go above the history shown, after the local rows (id "0")
                        // of the form and the auto response.
                        int historyStart = 0;
                        while (historyStart < shownCount && "0".equals(chatContents.get(historyStart).getTicketChatContent().getId())) {
                            historyStart++;
                        }
                        // Moves the newly appended rows to the front of the history part. Example:
                        // 5 rows, the first 2 with id "0", plus 4 new ones gives size 9. Rotating
                        // subList(2, 9) by 4 puts the new rows at positions 2 to 5 and the old
                        // history at 6 to 8.
                        Collections.rotate(chatContents.subList(historyStart, chatContents.size()), chatContents.size() - shownCount);
                    }
                    notifyAdapterChanged();
                } else {
                    if (SortOrderConstants.DESC.equals(order)) {
                        moreTipView.post(new Runnable() {
                            @Override
                            public void run() {
                                moreTipView.setText(R.string.no_more);
                            }
                        });
                    }
                }
                runOnUiThread(runAfterFinished);
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(runAfterFinished);
            }
        });
    }
}
