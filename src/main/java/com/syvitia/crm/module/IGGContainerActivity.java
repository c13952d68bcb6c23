/*
 * Hosts FAQ pages and support-ticket pages (question form, ticket list, chat, evaluation) as
 * fragments inside one titled activity. onCreate reads the launch extras, registers a receiver for
 * close, hide and error broadcasts, and then picks the first page from the entrance type and
 * question-way extras. Fragments reach the activity through the ContainerNavigator singleton,
 * which casts their activity back to this class and calls its show, loading and keyboard methods.
 * State such as server id, VIP level and the progress dialog lives here, and the dialog only
 * exists once initContent has run above API 13.
 */
package com.syvitia.crm.module;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.syvitia.crm.R;
import com.syvitia.crm.common.component.activity.IGGTipActivity;
import com.syvitia.crm.common.component.activity.IGGTitleActivity;
import com.syvitia.crm.common.component.fragment.IGGBaseMenuFragment;
import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.common.utils.IGGToast;
import com.syvitia.crm.common.utils.LocaleHelper;
import com.syvitia.crm.common.utils.ErrorTipDialog;
import com.syvitia.crm.ext.compat.LowVersionCRMFragment;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.ticket.callback.TicketBriefCallback;
import com.syvitia.crm.model.ticket.callback.TicketDetailCallback;
import com.syvitia.crm.model.ticket.bean.TicketBrief;
import com.syvitia.crm.model.ticket.bean.TicketDetail;
import com.syvitia.crm.model.ticket.protocol.SortOrderConstants;
import com.syvitia.crm.model.ticket.protocol.TicketStateConstants;
import com.syvitia.crm.module.Constant.IGGCRMGotoQuestionWayTypes;
import com.syvitia.crm.module.Constant.VIPType;
import com.syvitia.crm.module.faq.fragment.FAQContentFragment;
import com.syvitia.crm.module.faq.fragment.FAQListFragment;
import com.syvitia.crm.module.faq.fragment.FAQPrimaryTypesFragment;
import com.syvitia.crm.module.faq.fragment.FAQSearchFragment;
import com.syvitia.crm.module.faq.fragment.FAQSubTypesFragment;
import com.syvitia.crm.module.ticket.fragment.OrderBriefFragment;
import com.syvitia.crm.module.ticket.fragment.RelatedFAQListFragment;
import com.syvitia.crm.module.ticket.fragment.TicketChatFragment;
import com.syvitia.crm.module.ticket.fragment.TicketEvaluationFragment;
import com.syvitia.crm.module.ticket.fragment.TicketQuestionFormFragment;
import com.syvitia.crm.module.ticket.fragment.TicketQuestionListFragment;
import com.syvitia.sdk.payment.google.IGGPayment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Locale;

/**
 * <p>
 * 作用描述: FAQ容器Activity
 */
public class IGGContainerActivity extends IGGTitleActivity {

    /**
     * 进入容器的地区参数KEY
     */
    public static final String LOCALE = "locale";
    /**
     * 服务器Id参数KEY
     */
    public static final String SERVER_ID_KEY = "server_id";
    /**
     * 入口类型参数KEY
     */
    public static final String ENTRANCE_KEY = "entrance";
    /**
     * VIP参数KEY
     */
    public static final String VIP_LEVEL_KEY = "vip_level";
    /**
     * 默认跳转到常见问题界面方式参数KEY
     */
    public static final String GOTO_QUESTION_WAY_KEY = "goto_question_way";
    /**
     * category场景参数KEY
     */
    public static final String CATEGORY_SENCE_KEY = "category_sence";
    /**
     * ticketId参数
     */
    public static final String TICKET_ID_KEY = "ticket_id";

    /**
     * Broadcast actions handled by CloseReceiver. Close finishes this activity, hide sends its
     * task to the back, and the error action shows the error dialog.
     */
    public static final String ACTION_CLOSE_FAQ = "Action_Close_FAQContainerActivity";
    public static final String ACTION_HIDE_FAQ = "Action_Hide_FAQContainerActivity";
    public static final String ACTION_SHOW_ERROR_DIALOG = "Show_Error_Dialog_FAQContainerActivity";

    /**
     * Int extra on the error broadcast; showErrorDialog formats it into the message and uses 0
     * when it is absent.
     */
    public static final String ERROR_CODE_KEY = "error_code";

    /**入口类型1*/
    public static final int ENTRANCE_TYPE_1 = 1;
    /**入口类型2*/
    public static final int ENTRANCE_TYPE_2 = 2;
    /**入口类型3*/
    public static final int ENTRANCE_TYPE_3 = 3;
    /**入口类型4*/
    public static final int ENTRANCE_TYPE_4 = 4;

    /**
     * readIntentExtras overwrites this with the extra whenever the intent carries any extras, or
     * with an empty string if that key is missing. This initial value survives only a launch
     * without extras, or until setServerId is called.
     */
    private String serverId = "10110";
    /**
     * Comes from ENTRANCE_KEY; a missing extra gives 0, which showEntrance treats as no first
     * page.
     */
    private int entrance;
    /**
     * Holds an ordinal of VIPType; stays PROFILE if the extra is absent.
     */
    private int vipLevel = VIPType.PROFILE.ordinal();
    /**
     * Set through setPayment; while it is null, onActivityResult leaves results to the base class
     * only.
     */
    private IGGPayment payment;
    /**
     * Read only for entrance type 4, where an empty id means no chat opens.
     */
    private String ticketId = "";
    /**
     * One shared loading dialog, created in initContent and reused by every showLoading call.
     */
    private ProgressDialog progressDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private CloseReceiver closeReceiver;
    /**
     * Holds at most one listener; setMenuListener replaces any earlier one.
     */
    private ContextMenuListener menuListener;
    /**
     * Created on the first error broadcast and reused for later ones.
     */
    private ErrorTipDialog errorDialog;
    /**
     * 跳转到常见问题界面的方式，默认2
     */
    private int gotoQuestionWay = IGGCRMGotoQuestionWayTypes.GOTO_QUESTION_WAY_2;

    /**
     * 对应的category场景，默认login
     */
    private String categorySence = "login";

    /**
     * A stateless forwarder that fragments use to drive the container. Every method except the
     * keyboard ones casts the fragment's activity to IGGContainerActivity, so calling one from a
     * fragment hosted by another activity throws ClassCastException.
     */
    public static final class ContainerNavigator {

        private static ContainerNavigator instance;

        private ContainerNavigator() {

        }

        /**
         * Creates the shared instance on the first call, checking for null again inside the class
         * lock.
         */
        public static ContainerNavigator getInstance() {
            if (instance == null) {
                synchronized (ContainerNavigator.class) {
                    if (instance == null) {
                        instance = new ContainerNavigator();
                    }
                }
            }
            return instance;
        }

        /**
         * Opens the question form with an empty category scene, unlike entrance routing, which
         * passes the scene from the launch extras.
         */
        public void showQuestionForm(IGGBaseMenuFragment fragment) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showQuestionForm("");
        }

        public void showFaqSearch(IGGBaseMenuFragment fragment) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showFaqSearch();
        }

        public void showTicketQuestionList(IGGBaseMenuFragment fragment) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showTicketQuestionList();
        }

        /**
         * Sets ARG_IS_FROM_COMMIT_TICKET to true alongside the ticket id and auto response;
         * showTicketChatById never sets that flag.
         */
        public void showChatWithAutoResponse(IGGBaseMenuFragment fragment, String ticketId, String autoResponse) {
            Bundle args = new Bundle();
            args.putString(TicketChatFragment.ARG_TICKET_ID, ticketId);
            args.putString(TicketChatFragment.ARG_AUTO_RESPONSE, autoResponse);
            args.putBoolean(TicketChatFragment.ARG_IS_FROM_COMMIT_TICKET, true);
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showTicketChat(args);
        }

        /**
         * The caller builds the whole argument bundle, including the ticket id key.
         */
        public void showTicketChat(IGGBaseMenuFragment fragment, Bundle args) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getActivity();
            containerActivity.showTicketChat(args);
        }

        public void showTicketChatById(IGGBaseMenuFragment fragment, String ticketId) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showTicketChatById(ticketId);
        }

        public void showFaqContent(IGGBaseMenuFragment fragment, Bundle args) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showFaqContent(args);
        }

        public void showFaqList(IGGBaseMenuFragment fragment, Bundle args) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showFaqList(args);
        }

        public void showEvaluation(IGGBaseMenuFragment fragment, Bundle args) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showEvaluation(args);
        }

        public void showRelatedFaq(IGGBaseMenuFragment fragment, int[] relatedFaqIds) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showRelatedFaq(relatedFaqIds);
        }

        public void showOrderBrief(IGGBaseMenuFragment fragment) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showOrderBrief();
        }

        /**
         * Runs the same check as question way 1, but with an empty category scene. A ticket in
         * confirm state 0 or 1 opens its chat; anything else opens the form.
         */
        public void showTicketOrQuestionForm(IGGBaseMenuFragment fragment) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.checkTicketAndShow("");
        }

        /**
         * Resolves the string through the fragment and shows it in the separate IGGTipActivity.
         */
        public void showTipResource(IGGBaseMenuFragment fragment, int tipResId) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showTip(fragment.getString(tipResId));
        }

        /**
         * These getters return values the activity took from the launch extras, so every fragment
         * reads one shared copy.
         */
        public int getGotoQuestionWay(IGGBaseMenuFragment fragment) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            return containerActivity.getGotoQuestionWay();
        }

        public int getVipLevel(IGGBaseMenuFragment fragment) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            return containerActivity.getVipLevel();
        }

        public String getServerId(IGGBaseMenuFragment fragment) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            return containerActivity.getServerId();
        }

        /**
         * Dismisses the shared dialog, whichever showLoading variant opened it.
         */
        public void hideLoading(IGGBaseMenuFragment fragment) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.hideLoading();
        }

        /**
         * Resolves the message resource through the fragment. Like every loading call, it needs
         * the dialog that initContent creates.
         */
        public void showLoadingResource(IGGBaseMenuFragment fragment, int messageResId) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showLoading(fragment.getString(messageResId));
        }

        public void showLoading(IGGBaseMenuFragment fragment, String message) {
            IGGContainerActivity containerActivity = (IGGContainerActivity) fragment.getHostActivity();
            containerActivity.showLoading(message);
        }

        /**
         * Hides the keyboard for whichever view has focus, and does nothing when no view is
         * focused or the focused view has no window token. HIDE_NOT_ALWAYS leaves a keyboard that
         * was shown with SHOW_FORCED.
         */
        public void hideKeyboard(IGGBaseMenuFragment fragment) {
            InputMethodManager manager = (InputMethodManager) fragment.getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View focus = fragment.getActivity().getCurrentFocus();
            if (focus != null && focus.getWindowToken() != null) {
                manager.hideSoftInputFromWindow(fragment.getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        /**
         * Uses the edit text's own window token, so focus does not need to be on it; flag 0 places
         * no condition on hiding.
         */
        public void hideKeyboardFor(IGGBaseMenuFragment fragment, EditText editText) {
            InputMethodManager manager = (InputMethodManager) fragment.getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        /**
         * Flag 0 makes this an explicit request to show the keyboard for the given field.
         */
        public void showKeyboardFor(IGGBaseMenuFragment fragment, EditText editText) {
            InputMethodManager manager = (InputMethodManager) fragment.getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(editText, 0);
        }

        /**
         * Shows the keyboard implicitly if it is hidden; if it is showing, hides it only when it
         * was shown implicitly.
         */
        public void toggleKeyboard(IGGBaseMenuFragment fragment) {
            InputMethodManager manager = (InputMethodManager) fragment.getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Lets the page in front react when a context menu closes; the activity forwards to it after
     * its own handling.
     */
    public interface ContextMenuListener {
        void onContextMenuClosed(Menu menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initContent, because showEntrance routes on the entrance, question way,
        // category scene and ticket id set here.
        readIntentExtras();
        registerCloseReceiver();
        initContent();
        initLocale();
    }

    /**
     * Applies a Locale passed as a serializable under LOCALE. With no extras or no such value, the
     * current locale stays.
     */
    private void initLocale() {
        Bundle args = getIntent().getExtras();
        if (args != null) {
            Locale locale = (Locale) args.getSerializable(LOCALE);
            if (locale != null) {
                LocaleHelper.setLocale(this, locale);
            }
        }
    }

    private void initContent() {
        // At HONEYCOMB_MR2 (API 13) and below, only the fallback page is shown: no image loader,
        // no progress dialog and no entrance routing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            LowVersionCRMFragment fragment = new LowVersionCRMFragment();
            showFragment(fragment, true);
        } else {
            // Image loader and dialog are set up before showEntrance, because routes such as
            // checkTicketAndShow call showLoading at once.
            initImageLoader();
            initProgressDialog();
            showEntrance(entrance);
        }
    }

    private void registerCloseReceiver() {
        closeReceiver = new CloseReceiver();
        IntentFilter filter = new IntentFilter();
        // One receiver covers all three actions; CloseReceiver tells them apart by the action
        // string.
        filter.addAction(ACTION_CLOSE_FAQ);
        filter.addAction(ACTION_HIDE_FAQ);
        filter.addAction(ACTION_SHOW_ERROR_DIALOG);
        registerReceiver(closeReceiver, filter);
    }

    private class CloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String receiverAction = intent.getAction();
            // The checks are separate ifs, but an intent carries one action, so at most one branch
            // runs.
            if (ACTION_CLOSE_FAQ.equals(receiverAction)) finish();
            // Moves the whole task to the back without finishing, so the pages stay on the stack.
            if (ACTION_HIDE_FAQ.equals(receiverAction)) moveTaskToBack(true);
            if (ACTION_SHOW_ERROR_DIALOG.equals(receiverAction))
                showErrorDialog(context, intent);
        }
    }

    /**
     * With no extras, every field keeps its initializer. With extras, a missing entrance gives 0,
     * missing server and ticket ids give empty strings, a missing scene gives "login", and a
     * missing question way gives way 2.
     */
    private void readIntentExtras() {
        Bundle args = getIntent().getExtras();
        if (args != null) {
            entrance = args.getInt(ENTRANCE_KEY);
            serverId = args.getString(SERVER_ID_KEY);
            serverId = serverId == null ? "" : serverId;
            ticketId = args.getString(TICKET_ID_KEY);
            ticketId = ticketId == null ? "" : ticketId;
            vipLevel = args.getInt(VIP_LEVEL_KEY, VIPType.PROFILE.ordinal());
            gotoQuestionWay = args.getInt(GOTO_QUESTION_WAY_KEY, IGGCRMGotoQuestionWayTypes.GOTO_QUESTION_WAY_2);
            categorySence = args.getString(CATEGORY_SENCE_KEY, "login");
        }
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so only hideLoading closes it; each showLoading needs a matching
        // hideLoading.
        progressDialog.setCancelable(false);
    }

    /**
     * Reuses the one dialog, so a second call only replaces the message, and a single hideLoading
     * then closes it for both.
     */
    public void showLoading(String message) {
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideLoading() {
        progressDialog.dismiss();
    }

    /**
     * Configures the process-wide ImageLoader. Images are cached in memory and on disk, EXIF
     * orientation is honoured, and placeholder drawables appear while loading and on failure.
     * Bitmaps kept in the memory cache are capped at 480 by 800 pixels, and five loader threads
     * run.
     */
    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(false)
                .showImageOnLoading(R.drawable.ic_picture_loading)
                .showImageOnFail(R.drawable.ic_picture_loadfailed)
                .delayBeforeLoading(0)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(5)
                .build();

        // ImageLoader keeps its first configuration, so a later activity instance calling init
        // again does not replace it.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Runs base handling first, then forwards to the listener if one is set.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {
        IGGLogUtils.printInfo("onContextMenuClosed");
        super.onContextMenuClosed(menu);
        if (menuListener != null) {
            menuListener.onContextMenuClosed(menu);
        }
    }

    public void setMenuListener(ContextMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Picks the first page. Entrance 1 with way 2 queries unfinished tickets and shows the list if
     * there are any, otherwise the form. Entrance 3 with way 2 goes straight to the ticket list.
     * Way 1 under either entrance checks the ticket detail. Any other entrance or way, including 0
     * from a launch without the extra, pushes no page.
     */
    private void showEntrance(int entrance) {
        switch (entrance) {
            case ENTRANCE_TYPE_1:
                switch (gotoQuestionWay) {
                    case IGGCRMGotoQuestionWayTypes.GOTO_QUESTION_WAY_1:
                        checkTicketAndShow(categorySence);
                        break;
                    case IGGCRMGotoQuestionWayTypes.GOTO_QUESTION_WAY_2:
                        showUnfinishedTickets();
                        break;
                    default:
                        break;
                }
                break;
            case ENTRANCE_TYPE_2:
                showFaqPrimaryTypes();
                break;
            case ENTRANCE_TYPE_3:
                switch (gotoQuestionWay) {
                    case IGGCRMGotoQuestionWayTypes.GOTO_QUESTION_WAY_1:
                        checkTicketAndShow(categorySence);
                        break;
                    case IGGCRMGotoQuestionWayTypes.GOTO_QUESTION_WAY_2:
                        showTicketQuestionList();
                        break;
                    default:
                        break;
                }
                break;
            case ENTRANCE_TYPE_4:
                // An empty id, the default, leaves the container with no page.
                if (!TextUtils.isEmpty(ticketId)) {
                    showTicketChatById(ticketId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null at API 13 and below, where initContent creates no dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        unregisterReceiver(closeReceiver);
    }

    /**
     * Forwards the result to the payment helper only when setPayment has been called, the helper
     * exists and payment is available. Otherwise, only the base class sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (payment == null) {
            return;
        }

        Log.d("PayActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data.getExtras());

        if (payment.getIABHelper() == null) {
            return;
        }

        if (payment.isAvailable()) {

            if (!payment.getIABHelper().handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }

        }


    }

    /**
     * Shows or hides the title bar's menu slot.
     */
    public void setMenuVisible(boolean visible) {
        findViewById(R.id.rl_menu).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the search button, when the page in front has one in the menu slot.
     */
    public void setSearchVisible(boolean visible) {
        View searchButton = findViewById(R.id.ib_search);
        if (searchButton != null) {
            searchButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A chat opened right after its ticket was sent sits on the question form, so back then
     * leaves both.
     */
    public void setFromCommitTicket(boolean fromCommitTicket) {
        setPopTwice(fromCommitTicket);
    }

    public void setPayment(IGGPayment payment) {
        this.payment = payment;
    }

    /**
     * Opens IGGTipActivity over the container, carrying the text as EXTRA_TIP_INFO.
     */
    public void showTip(String tip) {
        Intent intent = new Intent(this, IGGTipActivity.class);
        intent.putExtra(IGGTipActivity.EXTRA_TIP_INFO, tip);
        startActivity(intent);
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public int getGotoQuestionWay() {
        return gotoQuestionWay;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    /**
     * The bundle carries only the ticket id, so the chat opens without an auto response or the
     * commit flag.
     */
    public void showTicketChatById(String ticketId) {
        Bundle args = new Bundle();
        args.putString(TicketChatFragment.ARG_TICKET_ID, ticketId);
        showTicketChat(args);
    }

    public void showFaqPrimaryTypes() {
        FAQPrimaryTypesFragment faqPrimaryTypesFragment = new FAQPrimaryTypesFragment();
        showFragment(faqPrimaryTypesFragment, true);
    }

    /**
     * The ids reach the fragment as an int array under ARG_RELATED_FAQ_IDS.
     */
    public void showRelatedFaq(int[] relatedFaqIds) {
        RelatedFAQListFragment fragment = new RelatedFAQListFragment();
        Bundle args = new Bundle();
        args.putIntArray(RelatedFAQListFragment.ARG_RELATED_FAQ_IDS, relatedFaqIds);
        fragment.setArguments(args);
        showFragment(fragment, true);
    }

    public void showFaqSearch() {
        FAQSearchFragment searchFragment = new FAQSearchFragment();
        showFragment(searchFragment, true);
    }

    public void showFaqSubTypes(Bundle args) {
        FAQSubTypesFragment subTypesFragment = new FAQSubTypesFragment();
        subTypesFragment.setArguments(args);
        showFragment(subTypesFragment, true);
    }

    public void showFaqList(Bundle args) {
        FAQListFragment listFragment = new FAQListFragment();
        listFragment.setArguments(args);
        showFragment(listFragment, true);
    }

    public void showFaqContent(Bundle args) {
        FAQContentFragment contentFragment = new FAQContentFragment();
        contentFragment.setArguments(args);
        showFragment(contentFragment, true);
    }


    /**
     * The parameter shadows the field: navigator calls pass an empty scene, while entrance routing
     * passes the scene from the launch extras.
     */
    public void showQuestionForm(String categorySence) {
        TicketQuestionFormFragment questionFormFragment = new TicketQuestionFormFragment();
        Bundle args = new Bundle();
        args.putString(TicketQuestionFormFragment.SELECT_CATEGORY_NAME, categorySence);
        questionFormFragment.setArguments(args);
        showFragment(questionFormFragment, true);
    }

    /**
     * Each chat route here ends in this method; the bundle decides the ticket id, auto response
     * and commit flag.
     */
    public void showTicketChat(Bundle args) {
        TicketChatFragment chatFragment = new TicketChatFragment();
        chatFragment.setArguments(args);
        showFragment(chatFragment, true);
    }

    public void showTicketQuestionList() {
        TicketQuestionListFragment listFragment = new TicketQuestionListFragment();
        showFragment(listFragment, true);
    }

    public void showEvaluation(Bundle args) {
        TicketEvaluationFragment fragment = new TicketEvaluationFragment();
        fragment.setArguments(args);
        showFragment(fragment, true);
    }

    public void showOrderBrief() {
        OrderBriefFragment fragment = new OrderBriefFragment();
        showFragment(fragment, true);
    }

    /**
     * Shows the loading dialog, asks the ticket model for the ticket detail, then routes on it.
     * Confirm state 0 or 1 opens that ticket's chat, while a null detail or any other state, say
     * 2, opens the question form for the given scene. Both paths hide the dialog. On error, a
     * network toast is posted to the UI thread and no page is pushed.
     */
    public void checkTicketAndShow(final String categorySence) {
        showLoading(getString(R.string.more));
        ModelFacade.getInstance().getTicketModel()
                .getTicketDetail(new TicketDetailCallback() {
                    @Override
                    public void onTicketDetail(TicketDetail ticketDetail) {
                        if (ticketDetail == null
                                || (ticketDetail.getConfirmState() != 1
                                && ticketDetail.getConfirmState() != 0)) {
                            showQuestionForm(categorySence);
                        } else {
                            showTicketChatById(ticketDetail.getId() + "");
                        }
                        hideLoading();
                    }

                    @Override
                    public void onError(final Exception exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                IGGToast.sharedInstance(IGGContainerActivity.this)
                                        .show(R.string.net_error);
                            }
                        });
                        hideLoading();
                    }
                });
    }

    /**
     * Reads the email cached under cache_email in the cache_info preferences, possibly null.
     * Requests unfinished ticket briefs with arguments 0 and 10 in ascending order. One or more
     * tickets open the ticket list, while a null or empty list, or an error, opens the question
     * form for the launch scene. Pages are pushed through runOnUiThread, and unlike
     * checkTicketAndShow no loading dialog is shown.
     */
    private void showUnfinishedTickets() {
        SharedPreferences sp = getSharedPreferences("cache_info", Context.MODE_PRIVATE);
        String email = sp.getString("cache_email", null);
        ModelFacade.getInstance().getTicketModel().getTicketBriefs(email, TicketStateConstants.UNFINISH, 0, 10, SortOrderConstants.ASC,
                new TicketBriefCallback() {

                    @Override
                    public void onTicketBriefs(ArrayList<TicketBrief> tickets) {
                        int ticketSize = 0;
                        if (tickets != null) {
                            ticketSize = tickets.size();
                        }
                        // For example, three tickets give a size of 3 and the list; a null list
                        // leaves the size at 0 and shows the form.
                        Runnable run = ticketSize > 0 ? new Runnable() {

                            @Override
                            public void run() {
                                showTicketQuestionList();
                            }

                        } : new Runnable() {

                            @Override
                            public void run() {
                                showQuestionForm(categorySence);
                            }

                        };
                        runOnUiThread(run);
                    }

                    @Override
                    public void onError(Exception exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showQuestionForm(categorySence);
                            }
                        });
                    }
                });
    }

    /**
     * Creates the dialog on first use. While it is showing, further error broadcasts are dropped,
     * so only the first code of a burst appears. The code, 0 when the extra is missing, is
     * formatted into error_tip_content.
     */
    private void showErrorDialog(Context context, Intent intent) {
        if (errorDialog == null) {
            errorDialog = ErrorTipDialog.create(this);
        }
        if (!errorDialog.isShowing()) {
            String title = context.getString(R.string.error_tip_title);
            String info = String.format(context.getString(R.string.error_tip_content),
                    intent.getIntExtra(ERROR_CODE_KEY, 0));
            errorDialog.show(title, info, "");
        }
    }

}
