/*
 * Drives the help pages of the container activity end to end under Robolectric. Most tests reset
 * the CRM singletons, open a scene through the CRM entry point, and build the activity from the
 * intent that open() starts. They then idle the main looper until the expected fragment and its
 * list rows appear. Shared helpers find the page in the content frame, unwrap header-wrapped
 * adapters, tap rows past their headers, and commit tickets or replies through the model, blocking
 * on CompletableFutures. The server field is shared by open and the after hook, and assertions
 * read both the views and the server's stored tickets, votes and request log.
 */
package com.syvitia.crm.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.photoselector.ui.PhotoSelectorActivity;
import com.syvitia.crm.IGGCRM;
import com.syvitia.crm.IGGCRMDelegate;
import com.syvitia.crm.IGGSence;
import com.syvitia.crm.R;
import com.syvitia.crm.common.component.adapter.GeneralListAdapter;
import com.syvitia.crm.common.component.dialog.IGGHintDialog;
import com.syvitia.crm.common.component.view.NewTipTextView;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.ticket.bean.CommitTicketParam;
import com.syvitia.crm.model.ticket.bean.CommitTicketRepose;
import com.syvitia.crm.model.ticket.bean.LocalChatContent;
import com.syvitia.crm.model.ticket.bean.ReplyId;
import com.syvitia.crm.model.ticket.bean.TicketBrief;
import com.syvitia.crm.model.ticket.callback.CommitReposeCallback;
import com.syvitia.crm.model.ticket.callback.ReplyCallback;
import com.syvitia.crm.module.faq.fragment.FAQContentFragment;
import com.syvitia.crm.module.faq.fragment.FAQListFragment;
import com.syvitia.crm.module.faq.fragment.FAQPrimaryTypesFragment;
import com.syvitia.crm.module.faq.fragment.FAQSearchFragment;
import com.syvitia.crm.module.ticket.dynamicform.DynamicFormView;
import com.syvitia.crm.module.ticket.fragment.TicketChatFragment;
import com.syvitia.crm.module.ticket.fragment.TicketEvaluationFragment;
import com.syvitia.crm.module.ticket.fragment.TicketQuestionFormFragment;
import com.syvitia.crm.module.ticket.fragment.TicketQuestionListFragment;
import com.syvitia.crm.module.ticket.fragment.TicketsFragment;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.stubs.crmserver.CrmServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The CRM pages in IGGContainerActivity, opened as the game opens them (IGGCRM.createSence(...).open()),
 * against the CRM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmScreensTest {

    /**
     * Started lazily by open and stopped after every test. Tests that stop and restart the server
     * assign the new one here, so the after hook always stops the latest instance.
     */
    CrmServer server;
    /**
     * Holds the activity built by the most recent open call. page(), title() and every
     * shadowOf(activity) read it, so a second open in one test redirects them to the new activity.
     */
    IGGContainerActivity activity;

    /** Starts the server, sets the SDK and the player and opens the scene as MagicCardDeluxe does (way 2). */
    IGGContainerActivity open(String iggId, int sence, final String ticketId) throws Exception {
        // Only the first open of a test starts a server. A reopen in the same test, or a server
        // started by the test itself, keeps the tickets already created on it.
        if (server == null) {
            server = CrmServer.start(true);
        }
        // The SDK singleton's region and HTTPS flag are set on every call, before the CRM instance
        // below is created and initialised.
        IGGSDK.sharedInstance().setRegionalCenter(IGGSDKConstant.IGGIDC.TW);
        IGGSDK.sharedInstance().setSwitchHttps(true);
        // IGGCRM and IGGToast keep the first context they are given, one a process: each test is
        // a new start.
        for (String singleton : new String[] {"com.syvitia.crm.IGGCRM.iggCRM", "com.syvitia.crm.common.utils.IGGToast.instance"}) {
            int dot = singleton.lastIndexOf('.');
            java.lang.reflect.Field field = Class.forName(singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
            field.setAccessible(true);
            // Nulling the static makes the next sharedInstance call build a fresh object. Without
            // it, the object created by an earlier test would keep that test's application
            // context.
            field.set(null, null);
        }
        // Called after the reset, so the new instance is bound to this test's Application.
        IGGCRM crm = IGGCRM.sharedInstance(RuntimeEnvironment.getApplication());
        // The access key and device id are derived from the player id, so player "10001" gets
        // "key-10001" and "device-10001". Two players in different tests therefore never share
        // credentials.
        crm.init(new IGGCRMDelegate() {
            public String getAccesskey() { return "key-" + iggId; }
            public String getIGGId() { return iggId; }
            public String getGameId() { return "1051029902"; }
            public String getGameCustomInfo() { return ""; }
            public String getServerId() { return "7"; }
            public String getCharName() { return "Hero"; }
            public String getCharLevel() { return "12"; }
            public String getDeviceRegisterId() { return "device-" + iggId; }
        });
        // The ticket id is null for the FAQ, list and form scenes and "1" for the chat scene.
        // Every scene uses goto way 2 and the "login" category scene.
        crm.createSence(sence, new IGGSence.IGGCRMSenceDelegate() {
            public String getServerId() { return "7"; }
            public String getTicketId() { return ticketId; }
            public Constant.VIPType getVipType() { return Constant.VIPType.VIP; }
            public int getGotoTicketWay() { return 2; }
            public String getCategorySence() { return "login"; }
        }).open();
        // open() starts the container activity on the application context rather than returning
        // it. The shadow application records that intent, and getNextStartedActivity consumes it,
        // so each call reads the intent its own open produced.
        Intent intent = shadowOf((Application) IGGCRM.getApplicationContext()).getNextStartedActivity();
        // setup() drives create, start and resume, so the first fragment transaction has been
        // issued before waitForPage starts polling.
        activity = Robolectric.buildActivity(IGGContainerActivity.class, intent).setup().get();
        return activity;
    }

    /**
     * Stops only the server. Activities built by the test are left to Robolectric's own teardown.
     */
    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Polls every 10 ms for up to 10 s of wall time. It idles the main looper before each check,
     * so callbacks posted from background request threads run and can change the views being
     * tested.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is the only way out of the loop besides the
                // condition becoming true.
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Returns whatever fragment currently sits in the content frame, or null before the first one
     * is added.
     */
    Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
    }

    <T> T waitForPage(final Class<T> type) throws InterruptedException {
        // isInstance is false for null, so the wait also covers the moment before any page exists.
        waitFor(() -> type.isInstance(page()));
        return type.cast(page());
    }

    /**
     * The id names a pull-to-refresh wrapper. The ListView inside it is what holds the adapter,
     * the header views and the item clicks.
     */
    static ListView list(View root, int id) {
        return ((com.handmark.pulltorefresh.library.PullToRefreshListView) root.findViewById(id)).getRefreshableView();
    }

    /** The data rows of a list, without its header and footer rows. */
    static Adapter rows(ListView list) {
        // ListView wraps its adapter in a HeaderViewListAdapter once header or footer views exist.
        // Returning the wrapped adapter makes getCount and getItem start at the first data row.
        Adapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /**
     * Every row item is cast to GeneralListAdapter.TextItem, so a list with any other item type
     * fails with ClassCastException.
     */
    static List<String> texts(Adapter rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            texts.add(((GeneralListAdapter.TextItem) rows.getItem(i)).getTextContent());
        }
        return texts;
    }

    /**
     * performItemClick takes a ListView position, which counts header rows. With one header, data
     * row 0 is position 1. The view is null and the id 0, so only the position reaches the
     * listener.
     */
    static void tapRow(ListView list, int row) {
        list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * Opens the FAQ scene, waits until both primary types have loaded, and taps the first one. It
     * returns the question list that replaces the types page in the content frame.
     */
    FAQListFragment openAccountQuestions() throws Exception {
        open("10001", IGGCRM.FAQ_SENCE, null);
        FAQPrimaryTypesFragment types = waitForPage(FAQPrimaryTypesFragment.class);
        ListView list = list(types.getView(), R.id.ptrlv_faq_common_list);
        // Tapping before the rows arrive would click an empty list, so the count is awaited first.
        waitFor(() -> rows(list).getCount() == 2);
        tapRow(list, 0);
        return waitForPage(FAQListFragment.class);
    }

    @Test
    public void faqPrimaryTypes() throws Exception {
        open("10001", IGGCRM.FAQ_SENCE, null);
        FAQPrimaryTypesFragment types = waitForPage(FAQPrimaryTypesFragment.class);
        ListView list = list(types.getView(), R.id.ptrlv_faq_common_list);
        waitFor(() -> rows(list).getCount() == 2);
        // getView with no recycled view inflates the second row straight from the adapter, so its
        // text can be read without the list having laid it out.
        View row = rows(list).getView(1, null, list);
        assertEquals("Purchases", ((TextView) row.findViewById(R.id.tv_info_text)).getText().toString());
        assertEquals("Help", title());
        // The search button is visible on the types page; faqListOfAType checks that it is GONE on
        // a question list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_search).getVisibility());
    }

    @Test
    public void faqListOfAType() throws Exception {
        FAQListFragment questions = openAccountQuestions();
        ListView list = list(questions.getView(), R.id.ptrlv_faq_common_list);
        waitFor(() -> rows(list).getCount() == 2);
        assertEquals("How do I keep my progress on a new phone?", texts(rows(list)).get(0));
        assertEquals(View.GONE, activity.findViewById(R.id.ib_search).getVisibility());
    }

    @Test
    public void faqContentAndUselessVote() throws Exception {
        FAQListFragment questions = openAccountQuestions();
        ListView list = list(questions.getView(), R.id.ptrlv_faq_common_list);
        waitFor(() -> rows(list).getCount() == 2);
        // Taps the second question, which opens its content page.
        tapRow(list, 1);
        FAQContentFragment content = waitForPage(FAQContentFragment.class);
        View root = content.getView();
        assertEquals("I lost my account", ((TextView) root.findViewById(R.id.tv_faq_title)).getText().toString());

        // Answering "no" is checked three ways. The contact button appears, the yes button turns
        // INVISIBLE (still taking its space) rather than GONE, and the server holds exactly one
        // useless vote, so a duplicate submission would fail.
        root.findViewById(R.id.bt_no).performClick();
        // The vote's answer arrives asynchronously, so the test waits for the button before
        // reading the server's count.
        waitFor(() -> root.findViewById(R.id.bt_contact_us).getVisibility() == View.VISIBLE);
        assertEquals(1, server.votes(102, "useless"));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.bt_yes).getVisibility());
    }

    @Test
    public void faqKeywordSearch() throws Exception {
        open("10001", IGGCRM.FAQ_SENCE, null);
        waitForPage(FAQPrimaryTypesFragment.class);
        activity.findViewById(R.id.ib_search).performClick();
        FAQSearchFragment search = waitForPage(FAQSearchFragment.class);
        EditText keywords = (EditText) search.getView().findViewById(R.id.et_search_text);
        keywords.setText("ticket receipt");
        // onEditorAction with IME_ACTION_SEARCH runs the field's editor-action handling as the
        // keyboard's search key would.
        keywords.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = list(search.getView(), R.id.ptrlv_search_result);
        waitFor(() -> rows(list).getCount() == 1);
        assertEquals("My purchase did not arrive", texts(rows(list)).get(0));

        // A second search on the same page must replace the result list with the no-result panel,
        // not leave the earlier row showing.
        keywords.setText("dragon");
        keywords.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> search.getView().findViewById(R.id.rl_no_result).getVisibility() == View.VISIBLE);
    }

    @Test
    public void hintDialogFocusesItsShownField() throws Exception {
        // A plain Activity hosts the dialog, so this test needs neither the CRM nor the server.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        new IGGHintDialog(host, 0).showWithInput(R.layout.fragment_faq_evaluation, IGGHintDialog.DialogPositions.HORIZONTAL_MIDDLE,
                0.8, 0.5, true, R.id.et_suggest_info, null);
        // Idling first lets focus requested in a posted step count before isFocused is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.et_suggest_info).isFocused());
    }

    /** The form of the login failure page, its category and sub category chosen: its root view. */
    View openFormOfACategory() throws Exception {
        // A selection is reported once, at layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Player "10002" opens the failed-loading scene, which shows the ticket form.
        open("10002", IGGCRM.FAILED_LOADING_SENCE, null);
        View root = waitForPage(TicketQuestionFormFragment.class).getView();
        Spinner primary = (Spinner) root.findViewById(R.id.s_faq_primary_type);
        // The third primary category is chosen only after all three have loaded. Its sub
        // categories then load, and two are expected.
        waitFor(() -> primary.getAdapter().getCount() == 3);
        primary.setSelection(2);
        Spinner sub = (Spinner) root.findViewById(R.id.s_faq_sub_type);
        waitFor(() -> sub.getAdapter().getCount() == 2);
        // Advances the looper's clock 600 ms so delayed main-thread work from the primary
        // selection runs before the sub category is chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        sub.setSelection(1);
        LinearLayout fields = (LinearLayout) root.findViewById(R.id.ll_dynamic_info);
        // The chosen sub category yields three dynamic fields with view ids 1, 2 and 3, which
        // callers find by id.
        waitFor(() -> fields.getChildCount() == 3);
        return root;
    }

    /** A player with no open ticket: the game's "bug" entry opens the form. */
    @Test
    public void ticketFormRefusesAMissingFieldThenSubmits() throws Exception {
        View root = openFormOfACategory();
        LinearLayout fields = (LinearLayout) root.findViewById(R.id.ll_dynamic_info);
        ListView faqs = (ListView) root.findViewById(R.id.lvisv_faq_content);
        // The form also lists one related FAQ for the chosen category.
        waitFor(() -> faqs.getAdapter().getCount() == 1);

        // Submitting with the fields empty is refused with a toast naming the first missing field.
        // It is awaited because the toast may be posted.
        root.findViewById(R.id.bt_submit).performClick();
        waitFor(() -> "Please fill in: Order number".equals(ShadowToast.getTextOfLatestToast()));

        ((DynamicFormView) fields.findViewById(1)).setResult("GPA.42");
        ((DynamicFormView) fields.findViewById(2)).setResult("player@mail.example");
        // With fields 1 and 2 filled, the submit creates ticket "2" on the server, carrying field
        // 1 as the title and field 2 as the email.
        root.findViewById(R.id.bt_submit).performClick();
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
        // still returns it. That intent is the tip page started as the form finishes.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(activity.isFinishing());
        assertEquals("GPA.42", server.ticket("2").get("title").getAsString());
        assertEquals("player@mail.example", server.ticket("2").get("email").getAsString());
        Intent tip = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.finish_ticket_tip), tip.getStringExtra("tip_info"));
    }

    /**
     * Reads the private isDrawBadge flag of a tab. It assumes the tabs view's first child holds
     * one NewTipTextView per tab, indexed from 0.
     */
    boolean badge(View tabs, int tab) throws Exception {
        java.lang.reflect.Field field = NewTipTextView.class.getDeclaredField("isDrawBadge");
        field.setAccessible(true);
        return field.getBoolean(((ViewGroup) ((ViewGroup) tabs).getChildAt(0)).getChildAt(tab));
    }

    @Test
    public void ticketListTabsWithBadges() throws Exception {
        open("10001", IGGCRM.TICKET_SENCE, null);
        TicketQuestionListFragment page = waitForPage(TicketQuestionListFragment.class);
        View tabs = page.getView().findViewById(R.id.siv_questions);
        // Ticket 1 is resolved and waits for the player's confirmation: the evaluation tab is marked.
        waitFor(() -> {
            // BooleanSupplier cannot throw checked exceptions, so reflection failures are rethrown
            // as AssertionError.
            try {
                return badge(tabs, 1);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(badge(tabs, 0));
        assertFalse(badge(tabs, 2));
        // Tab 1 is labelled with the pending-evaluation text, the tab whose badge is set.
        assertEquals(activity.getString(R.string.pending_evaluation_problem),
                ((TextView) ((ViewGroup) ((ViewGroup) tabs).getChildAt(0)).getChildAt(1)).getText().toString());

        ((ViewGroup) ((ViewGroup) tabs).getChildAt(0)).getChildAt(1).performClick();
        // Clicking tab 1 and idling once is enough to clear its badge.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(badge(tabs, 1));
    }

    /**
     * Bounded at 10 s, so a callback that never fires ends in a TimeoutException instead of
     * hanging the test.
     */
    static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * Commits a ticket for player "10001" in category 11 on server "7" straight through the model,
     * bypassing the form. It returns the id from the first entry of the commit answer.
     */
    String newTicket() throws Exception {
        CommitTicketParam param = new CommitTicketParam();
        param.setCategoryId(11);
        param.setServerId("7");
        param.setEmail("player@mail.example");
        param.setIggId("10001");
        CompletableFuture<String> id = new CompletableFuture<>();
        ModelFacade.getInstance().getTicketModule().commitTicket(param, new CommitReposeCallback() {
            public void onCommitReposes(ArrayList<CommitTicketRepose> reposes, int code) { id.complete(reposes.get(0).getId()); }
            public void onError(Exception e) { id.completeExceptionally(e); }
        });
        return await(id);
    }

    /**
     * Completes on either reply callback, whichever the model calls. The type strings the tests
     * pass are "evaluation", "confirmation" and "text".
     */
    void reply(String ticketId, String type, String content) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        ModelFacade.getInstance().getTicketModel().replyTicket(ticketId, type, content, new ReplyCallback() {
            public void onReplyContent(ArrayList<String> content) { done.complete(null); }
            public void onReplyId(ReplyId replyId) { done.complete(null); }
            public void onError(Exception e) { done.completeExceptionally(e); }
        });
        await(done);
    }

    /**
     * Tab 0 lists the open tickets, tab 1 the resolved ones still to confirm or rate, tab 2 the
     * finished ones.
     */
    @Test
    public void ticketListFilters() throws Exception {
        open("10001", IGGCRM.TICKET_SENCE, null);
        waitForPage(TicketQuestionListFragment.class);
        // Rating ticket 1 moves it to the finished tab. Of the two new tickets, one stays open and
        // the other is confirmed "solved", so each of the three tabs should hold exactly one
        // ticket.
        reply("1", "evaluation", "{\"service\":5,\"solution\":5,\"suggestion\":\"\"}");
        String open = newTicket();
        String solved = newTicket();
        reply(solved, "confirmation", "solved");
        // Opened again, so each tab loads what the server now holds.
        activity.finish();
        // The server field is still set, so this reopen reuses the server with all three tickets.
        open("10001", IGGCRM.TICKET_SENCE, null);
        TicketQuestionListFragment page = waitForPage(TicketQuestionListFragment.class);

        String[] expected = {open, solved, "1"};
        for (Fragment tab : page.getChildFragmentManager().getFragments()) {
            TicketsFragment tickets = (TicketsFragment) tab;
            // Categories run from 1, so category 1 reads expected[0], the open ticket, and
            // category 3 reads "1", the finished one.
            int index = tickets.getArguments().getInt(TicketsFragment.CATEGORY_ARG) - 1;
            ListView list = list(tickets.getView(), R.id.ptrlv_questions);
            waitFor(() -> rows(list).getCount() == 1);
            assertEquals(expected[index], ((TicketBrief) rows(list).getItem(0)).getId());
        }
    }

    /**
     * Finds the child tab whose CATEGORY_ARG equals the category, failing with an AssertionError
     * when none matches.
     */
    static TicketsFragment tab(TicketQuestionListFragment page, int category) {
        for (Fragment tab : page.getChildFragmentManager().getFragments()) {
            if (tab.getArguments().getInt(TicketsFragment.CATEGORY_ARG) == category) {
                return (TicketsFragment) tab;
            }
        }
        throw new AssertionError("no tab " + category);
    }

    /** Ticket 1 waits for the player's confirmation on tab 1, marked new from the state. */
    TicketsFragment confirmationTab() throws Exception {
        open("10001", IGGCRM.TICKET_SENCE, null);
        // Looks up tab 1 by its category argument, not by its position in the fragment list.
        TicketsFragment tab = tab(waitForPage(TicketQuestionListFragment.class), TicketsFragment.ListCategory.CATEGORY_UNRESOLVED);
        ListView list = list(tab.getView(), R.id.ptrlv_questions);
        // Both conditions are polled together, so the tab is returned only once its single row
        // also carries the new-state flag.
        waitFor(() -> rows(list).getCount() == 1 && ((TicketBrief) rows(list).getItem(0)).isHasNewState());
        return tab;
    }

    static void pullDown(TicketsFragment tab) {
        // Calls the tab's pull-down handler directly with its own list, the same path a user's
        // pull takes, without any gesture.
        tab.onPullDownToRefresh((com.handmark.pulltorefresh.library.PullToRefreshListView) tab.getView().findViewById(R.id.ptrlv_questions));
    }

    /** Ticket 1 read since it was marked new (no longer in the state): it keeps the state it was listed with. */
    @Test
    public void ticketListKeepsTheStateOfATicketReadSince() throws Exception {
        TicketsFragment tab = confirmationTab();
        CompletableFuture<Void> read = new CompletableFuture<>();
        // Reads a ticket detail through the model, the step that leaves ticket 1 read on the
        // server.
        ModelFacade.getInstance().getTicketModel().getTicketDetail(new com.syvitia.crm.model.ticket.callback.TicketDetailCallback() {
            public void onTicketDetail(com.syvitia.crm.model.ticket.bean.TicketDetail detail) { read.complete(null); }
            public void onError(Exception e) { read.completeExceptionally(e); }
        });
        await(read);
        ListView list = list(tab.getView(), R.id.ptrlv_questions);
        // The row object is kept so that the wait below can require a different object, proving
        // the reload replaced the row.
        Object before = rows(list).getItem(0);
        pullDown(tab);
        // Passes only when a new row has arrived and it still has the new-state flag. Its state
        // must still be "Resolved".
        waitFor(() -> rows(list).getItem(0) != before && ((TicketBrief) rows(list).getItem(0)).isHasNewState());
        assertEquals("Resolved", ((TicketBrief) rows(list).getItem(0)).getState());
    }

    /** The player leaves the list while its reload's answer waits on the main thread. */
    @Test
    public void ticketListLeftWhileItsTicketsArrive() throws Exception {
        TicketsFragment tab = confirmationTab();
        // Lets background work from the first load settle in wall time and runs what it posted, so
        // the later pending task can only come from the pull.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        pullDown(tab);
        // Loops while the main looper is idle, so it exits as soon as the reload's answer is
        // queued there, failing if 10 s pass first.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // Runs onDestroy on the activity directly while that answer is still queued. Idling
        // afterwards then delivers it to a destroyed page, and the test passes if nothing throws.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player leaves the ticket list before its first state comes: nothing stays subscribed. */
    @Test
    public void ticketListLeftBeforeItsStateArrives() throws Exception {
        // Started before open, so open reuses this instance and the synchronized block below locks
        // the same server.
        server = CrmServer.start(true);
        // The stand-in answers one request at a time, so holding it holds every answer.
        synchronized (server) {
            open("10001", IGGCRM.TICKET_SENCE, null);
            waitForPage(TicketQuestionListFragment.class);
            // The page is destroyed while every answer is still held, so its first state can only
            // arrive after destruction.
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
        // Waits until the request log holds two ping entries, then gives late main-thread handlers
        // 300 ms before listeners are inspected.
        waitFor(() -> server.requests().stream().filter("GET /v1/ping"::equals).count() == 2);
        Thread.sleep(300);
        java.lang.reflect.Field field = com.syvitia.crm.IGGMessageManager.class.getDeclaredField("allMessageTypesListeners");
        field.setAccessible(true);
        // Reads the message manager's private listener map and takes the SUPPORT entry. Either no
        // list or an empty one passes.
        List<?> listeners = ((java.util.Map<?, List<?>>) field.get(com.syvitia.crm.IGGMessageManager.sharedMessageManager()))
                .get(com.syvitia.crm.ext.message.MessageType.SUPPORT);
        assertTrue(listeners == null || listeners.isEmpty());
    }

    /** The form is recreated (the phone turned) while the photo picker is open; then photos come. */
    @Test
    public void ticketFormRecreatedWhilePickingPhotos() throws Exception {
        View root = openFormOfACategory();
        LinearLayout fields = (LinearLayout) root.findViewById(R.id.ll_dynamic_info);
        // The receipt picker's first slot.
        ((ViewGroup) ((ViewGroup) ((ViewGroup) fields.findViewById(3)).getChildAt(1)).getChildAt(0)).getChildAt(0).performClick();
        // The request code is kept because the recreated activity must receive the result under
        // the same code.
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;

        // Recreating replaces the activity. The field still points at the old instance, so the
        // resumed one is looked up through the lifecycle monitor.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Activity again = androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED).iterator().next();
        ArrayList<com.photoselector.model.PhotoModel> photos = new ArrayList<>();
        photos.add(new com.photoselector.model.PhotoModel("/sdcard/DCIM/receipt.jpg"));
        // Delivers one picked photo under the "photos" extra to the new activity. The test passes
        // if this does not throw.
        shadowOf(again).callOnActivityResult(request, android.app.Activity.RESULT_OK, new Intent().putExtra("photos", photos));
    }

    TicketChatFragment openTicketOne() throws Exception {
        // Opens the chat scene for ticket "1" and returns once the loading bar is GONE, meaning
        // the first chat page has been shown.
        open("10001", IGGCRM.CHAT_SENCE, "1");
        TicketChatFragment chat = waitForPage(TicketChatFragment.class);
        waitFor(() -> chat.getView().findViewById(R.id.pb_load_chat_list).getVisibility() == View.GONE);
        return chat;
    }

    @Test
    public void ticketChatAndReply() throws Exception {
        TicketChatFragment chat = openTicketOne();
        View root = chat.getView();
        ListView list = list(root, R.id.ptrlv_chat_content);
        // The form's fields, the two messages, and a pay row for the 4.99 support charged.
        assertEquals(4, rows(list).getCount());
        // Resolved by support: the player is asked first; "no" opens the chat again.
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_ifhelp).getVisibility());
        // Answering "no" hides the question and shows the chat input.
        root.findViewById(R.id.bt_no).performClick();
        waitFor(() -> root.findViewById(R.id.ll_chat).getVisibility() == View.VISIBLE);

        ((EditText) root.findViewById(R.id.pet_sendmessage)).setText("Still no gems");
        // The sent text becomes the third entry of the server's context for ticket 1. The ticket
        // returns to Pending, and the list grows from 4 rows to 5.
        root.findViewById(R.id.bt_send).performClick();
        JsonArray context = server.ticket("1").getAsJsonArray("context");
        waitFor(() -> context.size() == 3);
        assertEquals("Still no gems", context.get(2).getAsJsonObject().get("content").getAsString());
        assertEquals("Pending", server.ticket("1").get("state").getAsString());
        assertEquals(5, rows(list).getCount());
    }

    @Test
    public void evaluationPage() throws Exception {
        TicketChatFragment chat = openTicketOne();
        // Answering "yes" on the chat page opens the evaluation page instead.
        chat.getView().findViewById(R.id.bt_yes).performClick();
        TicketEvaluationFragment evaluation = waitForPage(TicketEvaluationFragment.class);
        View root = evaluation.getView();
        // A rating under 3 needs a suggestion.
        ((RadioGroup) root.findViewById(R.id.rg_service_group)).check(R.id.rb_service_less_five);
        // The refusal is checked without waiting, so the toast and the missing evaluation on the
        // server show that nothing was sent.
        root.findViewById(R.id.bt_submit).performClick();
        assertEquals(activity.getString(R.string.suggest_info_is_null), ShadowToast.getTextOfLatestToast());
        assertFalse(server.ticket("1").has("evaluation"));

        ((EditText) root.findViewById(R.id.et_suggest_info)).setText("slow answer");
        // The accepted submit stores service 2 and solution 5 with the suggestion, sets
        // confirm_state to 2, keeps the state "Resolved", and finishes the activity.
        root.findViewById(R.id.bt_submit).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals("{\"service\":2,\"solution\":5,\"suggestion\":\"slow answer\"}",
                server.ticket("1").get("evaluation").toString());
        assertEquals(2, server.ticket("1").get("confirm_state").getAsInt());
        assertEquals("Resolved", server.ticket("1").get("state").getAsString());
    }

    /**
     * Assumes the row is a LocalChatContent. Row 0 holds the form's fields, so callers start at
     * row 1.
     */
    static String chatText(Adapter rows, int row) {
        return ((LocalChatContent) rows.getItem(row)).getTicketChatContent().getContent();
    }

    /** A reply that could not be sent has no id yet; the next page of the chat still comes in. */
    @Test
    public void ticketChatPageBesideAnUnsentReply() throws Exception {
        TicketChatFragment chat = openTicketOne();
        View root = chat.getView();
        ListView list = list(root, R.id.ptrlv_chat_content);
        // With the server down, the sent reply cannot reach it. Its row, the fifth, is awaited
        // until its status becomes 2.
        server.stop();
        ((EditText) root.findViewById(R.id.pet_sendmessage)).setText("Still no gems");
        root.findViewById(R.id.bt_send).performClick();
        waitFor(() -> ((LocalChatContent) rows(list).getItem(4)).getStatus() == 2);
        // A fresh server replaces the field, so the after hook stops it too.
        server = CrmServer.start(true);
        reply("1", "text", "Sent from my tablet");
        // The periodic refresh, every 15 s, brings the new entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The list grows from 5 to 6 rows, with the unsent reply kept at row 4 and the entry sent
        // from elsewhere at row 5.
        waitFor(() -> rows(list).getCount() == 6);
        assertEquals("Sent from my tablet", chatText(rows(list), 5));
    }

    /** Pulling down loads older messages above those shown, below the form's fields. */
    @Test
    public void ticketChatOlderHistoryOnTop() throws Exception {
        // The FAQ scene is opened first only to set up the CRM and player, because reply goes
        // through the model.
        open("10001", IGGCRM.FAQ_SENCE, null);
        for (int i = 3; i <= 11; i++) {
            reply("1", "text", "Message " + i);
        }
        TicketChatFragment chat = openTicketOne();
        PullToRefreshListView pull = (PullToRefreshListView) chat.getView().findViewById(R.id.ptrlv_chat_content);
        ListView list = pull.getRefreshableView();
        // The form's fields and the latest ten messages, the second with its pay row.
        assertEquals(12, rows(list).getCount());
        // Ticket 1 now holds 2 + 9 = 11 messages. The first page shows ten, and one pull adds the
        // oldest, giving 13 rows: the oldest at row 1 and "Message 11" last, at row 12.
        chat.onRefresh(pull);
        waitFor(() -> rows(list).getCount() == 13);
        assertEquals("The 500 gems never came.", chatText(rows(list), 1));
        assertEquals("We have sent the gems again.", chatText(rows(list), 2));
        assertEquals("Message 11", chatText(rows(list), 12));
    }

    @Test
    public void ticketChatPictureAfterStoragePermission() throws Exception {
        TicketChatFragment chat = openTicketOne();
        chat.getView().findViewById(R.id.iv_chat_send_pic).performClick();
        // Tapping the picture icon asks for a storage permission, and the request's own code and
        // permissions are answered as granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant, the chat starts the photo picker activity.
        assertEquals(new ComponentName(activity, PhotoSelectorActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void leavingTheChatEndsItsRefreshThread() throws Exception {
        TicketChatFragment chat = openTicketOne();
        // Reads the chat page's private refresh thread before the page is removed.
        java.lang.reflect.Field field = TicketChatFragment.class.getDeclaredField("refreshThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(chat);
        // Popping the back stack removes the chat page at once. The thread must then end within 5
        // s.
        activity.getSupportFragmentManager().popBackStackImmediate();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
