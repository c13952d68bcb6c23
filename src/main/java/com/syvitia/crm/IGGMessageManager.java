/*
 * Keeps CRM support-message state up to date from two sources and passes it to listeners
 * subscribed by MessageType. After init, a handler thread polls the message model every 30
 * seconds, while a push listener registered with the notification center reacts to CRM pushes
 * whose code lies between 101 and 200. The poll, the push path and updateCRMState each fetch a
 * fresh State, and getMessages answers from the cached state or fetches it once. The static start
 * and stop methods register GCM, ADM or GeTui push services apart from init; GCM retries once and
 * then falls back to GeTui when that is configured.
 */
package com.syvitia.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.ext.configure.IGGConfigure;
import com.syvitia.crm.ext.message.LoadInitMessageState;
import com.syvitia.crm.ext.message.MessageType;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.message.bean.Message;
import com.syvitia.crm.model.message.bean.State;
import com.syvitia.crm.model.message.bean.Support;
import com.syvitia.crm.model.message.callback.StateCallback;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.bean.PushCommonMessageInfo;
import com.syvitia.sdk.push.IGGADMPushNotification;
import com.syvitia.sdk.push.IGGGCMPushNotification;
import com.syvitia.sdk.push.IGGGeTuiPushNotification;
import com.syvitia.sdk.push.IGGNotificationMessageCenter;
import com.syvitia.sdk.push.IGGPushNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IGGMessageManager. CRM 消息管理器
 */
public class IGGMessageManager {

    private static final String TAG = "IGGCRMMessageManager";

    private static final String LOOP_THREAD_NAME = "loop_get_badge";

    /**
     * In milliseconds, 30 * 1000 = 30000: the delay before the first poll and between later polls.
     */
    private static final int LOOP_PERIOD = 30 * 1000;// 30s

    /**
     * Codes from 101 through 200, both ends included, count as support messages; for example 150
     * qualifies and 201 does not.
     */
    private static final int SUPPORT_TYPE_START = 101;
    private static final int SUPPORT_TYPE_END = 200;//支持消息类型判断范围

    /**
     * volatile so the double-checked locking in sharedMessageManager hands out a fully constructed
     * instance.
     */
    private static volatile IGGMessageManager iggCRMMessageManager;
    /**
     * Set true only at the end of init and cleared by stop; the public subscribe, unsubscribe and
     * getMessages methods check it.
     */
    private boolean isInit;
    private Runnable loopGetBadgeMessageTask;
    private Handler loopGetBadgeMessageHandler;
    /**
     * Created anew on each init; the handler runs on this thread's looper, so the polling task
     * runs there and not on the caller's thread.
     */
    private HandlerThread loopGetBadgeMessageHandlerThread;
    /**
     * Moves to Loading, then to Finish or Error, inside loadStateForInit.
     */
    private LoadInitMessageState loadInitMessageState = LoadInitMessageState.Free;//默认空闲

    /**
     * Holds the latest State per message type; the shown code writes it only through
     * cacheAppStates and only under SUPPORT.
     */
    private Map<MessageType, State> tmpCRMStates;
    /**
     * Lists keep subscription order, and a listener subscribed twice is called twice.
     */
    private Map<MessageType, List<IGGCRMMessageListener>> allMessageTypesListeners;
    /**
     * Kept so stop can remove the exact listener instance that init registered.
     */
    private IGGNotificationMessageCenter.IGGPushMesageListener pushMessageListener;

    private IGGMessageManager() {
    }

    public static IGGMessageManager sharedMessageManager() {
        // Double-checked locking: the lock is taken only while no instance exists yet.
        if (iggCRMMessageManager == null) {
            synchronized (IGGMessageManager.class) {
                if (iggCRMMessageManager == null) {
                    iggCRMMessageManager = new IGGMessageManager();
                }
            }

        }
        return iggCRMMessageManager;
    }

    /**
     * 初始化 IGGMessageManager
     */
    public void init() {
        // Each init replaces both maps, so any earlier subscriptions and cached states are
        // dropped; a running manager is stopped first, so its poll thread and push listener go.
        if (isInit)
            stop();
        allMessageTypesListeners = new HashMap<MessageType, List<IGGCRMMessageListener>>();
        tmpCRMStates = new HashMap<MessageType, State>();
        loopGetBadgeMessageHandlerThread = new HandlerThread(LOOP_THREAD_NAME);

        // The task posts itself again after each poll, so polling goes on until stop removes it
        // from the handler.
        loopGetBadgeMessageTask = new Runnable() {
            @Override
            public void run() {
                getCRMState();//获取 poll 状态
                loopGetBadgeMessageHandler.postDelayed(loopGetBadgeMessageTask, LOOP_PERIOD);//进行轮询，每 30s
            }
        };

        //添加 push 监听，设置监听器监听推送消息
        IGGNotificationMessageCenter.sharedInstance().addPushMessageLister(IGGSDKConstant.PushMessageBusinessType.CRM, pushMessageListener = new IGGNotificationMessageCenter.IGGPushMesageListener() {

            @Override
            public void handleMessage(PushCommonMessageInfo pushCommonMessageInfo, String message) {
                IGGLogUtils.printInfo(TAG, "message:" + message);
                handleCRMMessages(pushCommonMessageInfo, message);//处理 CRM 推送消息
            }
        });

        // Fetches the state once at startup so getMessages can answer from the cache without
        // waiting for the first poll.
        loadStateForInit();

        // The thread has to be started before getLooper, which returns null for a thread that is
        // not running; the first poll waits one full period.
        loopGetBadgeMessageHandlerThread.start();
        loopGetBadgeMessageHandler = new Handler(loopGetBadgeMessageHandlerThread.getLooper());
        loopGetBadgeMessageHandler.postDelayed(loopGetBadgeMessageTask, LOOP_PERIOD);
        isInit = true;
    }

    //每隔30s执行此方法
    private void getCRMState() {
        // A non-null poll result replaces the cached state even when its support part is null;
        // errors are ignored, and the next poll simply tries again.
        getMessages(new StateCallback() {
            @Override
            public void onSuccess(State state) {
                if (state != null) {
                    cacheAppStates(MessageType.SUPPORT, state);
                    dispatchMessages(state, allMessageTypesListeners, false);//轮询获取，false
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * 事件分发
     *
     * @param state
     * @param listeners
     * @param isPush
     */
    private void dispatchMessages(State state, Map<MessageType, List<IGGCRMMessageListener>> listeners, boolean isPush) {
        // Only SUPPORT listeners whose id is 0 are called here, such as external listeners; a
        // listener with any other id is reached only by a push carrying its id.
        if (state.getSupport() != null) {
            List<IGGCRMMessageListener> supportListeners = listeners.get(MessageType.SUPPORT);//SUPPORT消息类型的监听器
            if (supportListeners != null && supportListeners.size() > 0) {
                for (IGGCRMMessageListener listener : supportListeners) {
                    if (listener.getId() == 0) {
                        listener.onMessageReceive(isPush, null, null, state.getSupport());//事件分发
                    }
                }
            }
        }
    }

    /**
     * 销毁 IGGMessageManager
     */
    public void stop() {
        // Callbacks are removed before the thread quits so the task cannot re-post itself. After
        // this, subscribe, unsubscribe and getMessages throw until init runs again, and init adds
        // the push listener again.
        allMessageTypesListeners.clear();
        IGGNotificationMessageCenter.sharedInstance().removePushMessageLister(IGGSDKConstant.PushMessageBusinessType.CRM, pushMessageListener);
        loopGetBadgeMessageHandler.removeCallbacks(loopGetBadgeMessageTask);
        loopGetBadgeMessageHandlerThread.quit();
        isInit = false;
    }

    /**
     * 订阅消息(支持poll和Push消息处理)
     *
     * @param type
     * @param listener
     */
    public void subscribeMessage(MessageType type, IGGCRMExternalMessageListener listener) {

        if (isInit == false)
            throw new RuntimeException("IGGCRMMessageManager is not init, please init it before you use it.");

        // The list for a type is created on its first subscription.
        if (allMessageTypesListeners.get(type) == null) {
            allMessageTypesListeners.put(type, new ArrayList<IGGCRMMessageListener>());
        }
        allMessageTypesListeners.get(type).add(listener);

    }

    /**
     * 取消订阅消息
     *
     * @param type
     * @param listener
     */
    public void unsubscribeMessage(MessageType type, IGGCRMExternalMessageListener listener) {
        if (isInit == false)
            throw new RuntimeException("IGGCRMMessageManager is not init, please init it before you use it.");

        // Unknown types and listeners that were never subscribed are ignored; remove drops only
        // the first occurrence of a duplicate.
        List<IGGCRMMessageListener> listeners = allMessageTypesListeners.get(type);
        if(listeners != null)
            listeners.remove(listener);
    }

    /**
     * 获取消息
     *
     * @param type
     * @param listener
     */
    public void getMessages(MessageType type, IGGCRMExternalMessageListener listener) {

        if (isInit == false)
            throw new RuntimeException("IGGCRMMessageManager is not init, please init it before you use it.");

        // Answers from the cache, with isPush true, only when it holds support data; otherwise it
        // fetches from the server. Since only SUPPORT is cached, any other type always goes to the
        // server.
        State cacheState = tmpCRMStates.get(type);
        if (cacheState == null || cacheState.getSupport() == null) {
            getMessageFromServerIfNotCache(listener);//若没有消息获取
        } else {
            listener.onMessageReceive(true, null, null, cacheState.getSupport());
        }
    }

    /**
     * Fetch errors and results without support data end silently, so the listener may never be
     * called; a success is cached under SUPPORT whatever type was asked for.
     */
    private void getMessageFromServerIfNotCache(final IGGCRMExternalMessageListener listener) {
        getMessages(new StateCallback() {
            @Override
            public void onSuccess(State state) {
                if (state != null) {
                    if (state.getSupport() != null) {
                        cacheAppStates(MessageType.SUPPORT, state);
                        listener.onMessageReceive(true, null, null, state.getSupport());//消息接收器，handleMessage事件分发处理
                    }
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });

    }

    private void loadStateForInit() {
        // Set to Loading before the request, so the field reads Loading while the fetch is in
        // flight.
        loadInitMessageState = LoadInitMessageState.Loading;
        getMessages(new StateCallback() {
            @Override
            public void onSuccess(State state) {
                // A non-null state counts as Finish even without a support part; only a null state
                // or an error gives Error.
                if (state != null) {
                    if (state.getSupport() != null) {
                        cacheAppStates(MessageType.SUPPORT, state);
                    }
                    loadInitMessageState = LoadInitMessageState.Finish;
                } else {
                    loadInitMessageState = LoadInitMessageState.Error;
                }
            }

            @Override
            public void onError(Exception e) {
                loadInitMessageState = LoadInitMessageState.Error;
            }
        });
    }

    /**
     * 更新 CRM 状态并分发
     */
    public void updateCRMState() {
        // Works like the poll, but dispatches with isPush true and only when support data is
        // present; callers use it to refresh between 30 s polls.
        getMessages(new StateCallback() {
            @Override
            public void onSuccess(State state) {
                if (state != null) {
                    if (state.getSupport() != null) {
                        cacheAppStates(MessageType.SUPPORT, state);
                        dispatchMessages(state, allMessageTypesListeners, true);//分发给所有监听器, true
                    }
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * Each fetch in this class, whether the startup load, a poll, an update, a cache miss or a
     * push, goes through this single call to the message model.
     */
    private void getMessages(StateCallback stateCallback) {
        ModelFacade.getInstance().getMessageModel().loadState(stateCallback);
    }

    /**
     * 缓存数值
     *
     * @param id
     * @param appState
     */
    private synchronized void cacheAppStates(MessageType id, State appState) {
        tmpCRMStates.put(id, appState);
    }

    /**
     * True when the code is a support type and some SUPPORT listener has receiveId; for example,
     * code 120 with a listener of id 7 and receiveId 7 gives true, and code 99 always gives false.
     */
    private boolean isMessageListener(int messageType, int receiveId) {

        if (messageType >= SUPPORT_TYPE_START && messageType <= SUPPORT_TYPE_END) {
            List<IGGCRMMessageListener> supportListeners = allMessageTypesListeners.get(MessageType.SUPPORT);
            if (supportListeners != null && supportListeners.size() > 0) {
                for (IGGCRMMessageListener listener : supportListeners) {
                    if (listener.getId() == receiveId) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 处理 CRM 推送消息
     *
     * @param pushCommonMessageInfo
     * @param message
     */
    private void handleCRMMessages(final PushCommonMessageInfo pushCommonMessageInfo, final String message) {
        //使用轮询方式接口获得
        Gson gson = new Gson();
        Message msg;
        try {
            // Malformed JSON is logged, and the push is dropped without notifying anyone.
            msg = gson.fromJson(message, Message.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return;
        }
        // The code selects the message category; the id selects which listener the push is meant
        // for.
        final int type = msg.getCode();//得到标识，区分推送消息类型
        final int id = msg.getId();
        // Codes outside 101 to 200 are ignored, and a support push with no SUPPORT listeners
        // triggers no fetch.
        if (type >= SUPPORT_TYPE_START && type <= SUPPORT_TYPE_END) {
            //判断消息类型并更新
            final List<IGGCRMMessageListener> supportListeners = allMessageTypesListeners.get(MessageType.SUPPORT);
            if (supportListeners != null && supportListeners.size() > 0) {

                // The push only signals a change: fresh state is fetched and passed on with the
                // parsed message, and unlike a poll result it is not cached.
                getMessages(new StateCallback() {
                    @Override
                    public void onSuccess(State state) {
                        for (IGGCRMMessageListener listener : supportListeners) {
                            // Listeners whose id matches the pushed message id are notified, as
                            // are all id-0 listeners, each once; a null state gives no support data.
                            if (listener.getId() == id) {
                                listener.onMessageReceive(true, pushCommonMessageInfo, msg, state == null ? null : state.getSupport());
                            } else if (listener.getId() == 0) {
                                listener.onMessageReceive(true, pushCommonMessageInfo, msg, state == null ? null : state.getSupport());
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
            }
        }
    }

    /**
     * Message 监听接口类
     */
    public static interface IGGCRMMessageListener {
        /**
         * 消息处理
         *
         * @param isPush
         * @param pushCommonMessageInfo
         * @param message
         * @param supportInfo
         */
        void onMessageReceive(boolean isPush, PushCommonMessageInfo pushCommonMessageInfo, Message message,
                              Support supportInfo);

        /**
         * 设置 Id
         */
        void setId();

        /**
         * 获取 Id
         *
         * @return int
         */
        int getId();
    }

    /**
     * ExternalMessageListener. 外部消息监听接口类
     */
    public static abstract class IGGCRMExternalMessageListener implements IGGCRMMessageListener {
        /**
         * Unless a subclass overrides getId, external listeners report id 0, so they receive
         * dispatched polls, updates and support pushes.
         */
        @Override
        public void setId() {

        }

        @Override
        public int getId() {
            return 0;
        }
    }

    /**
     * 开始注册 GCM 服务
     *
     * @param senderId 此为GCM的标识
     * @param callback 消息回调
     */
    public static final void startGCMPushServer(String senderId, PushServerRegisterCallback callback) {
        // A null or empty sender id, or a null callback, is rejected before any registration
        // begins.
        if (TextUtils.isEmpty(senderId) || callback == null) {
            //若为空，抛出空指针异常
            throw new NullPointerException("param not be null or empty!");
        }

        // If GCM is not supported and GeTui is not configured, nothing is registered and the
        // callback is never called.
        boolean supprot = IGGGCMPushNotification.sharedInstance().isSupported();
        if (supprot) {
            //SDK 注册 GCM 服务
            IGGGCMPushNotification push = (IGGGCMPushNotification) IGGPushNotification.sharedInstance().initialize(senderId);
            //通过注测广播接受消息回馈
            push.registerReceiver(new GCMPushReceiver(senderId, callback));
            //若 GCM 服务不支持，则使用个推方式推送服务
        } else if(IGGConfigure.sharedInstance().isUseGeTui()) {
            startGeTuiPushServer(senderId, callback);
        }
    }

    /**
     * 暂停 CRM 推送服务
     */
    public static final void stopGCMPushServer() {
        // Uninitializes the generic push instance that startGCMPushServer initialized.
        IGGPushNotification.sharedInstance().uninitialize();
    }

    /**
     * 开始注册 ADM 服务
     *
     * @param senderId 推送标识
     * @param callback 消息回调
     */
    public static final void startADMPushServer(String senderId, PushServerRegisterCallback callback) {

        if (TextUtils.isEmpty(senderId) || callback == null) {
            //若为空，抛出空指针异常
            throw new NullPointerException("param not be null or empty!");
        }

        // If ADM is not supported, the method returns without calling the callback.
        boolean supprot = IGGADMPushNotification.sharedInstance().isSupported();
        if (supprot) {
            //SDK 注册 ADM 服务
            IGGADMPushNotification push = (IGGADMPushNotification) IGGADMPushNotification.sharedInstance().initialize(senderId);
            push.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any text other than the success message counts as failure, and each
                    // broadcast calls the callback again.
                    String newMessage = intent.getExtras().getString("com.syvitia.sdk.push.NOTIFICATION_ACTION");
                    IGGLogUtils.printInfo("newMessage:" + newMessage);
                    if ("From GCM Server: successfully added device!".equals(newMessage)) {
                        callback.onRegisterFinish();
                    } else {
                        callback.onRegisterFail();
                    }
                }
            });

        }

    }

    /**
     * 停止 ADM 服务
     */
    public static final void stopADMPushServer() {
        IGGADMPushNotification.sharedInstance().uninitialize();
    }

    /**
     * 开始注册个推服务，若其他推送方式不使用，
     * 则外部可以使用此方法调用
     *
     * @param senderId
     * @param callback
     */
    public static final void startGeTuiPushServer(String senderId, PushServerRegisterCallback callback) {
        if (TextUtils.isEmpty(senderId) || callback == null) {
            throw new NullPointerException("param not be null or empty!");
        }
        // Reports success as soon as initialize returns; no broadcast confirms the registration.
        IGGGeTuiPushNotification.sharedInstance().initialize(senderId);
        callback.onRegisterFinish();
    }

    /**
     * 暂停个推服务
     */
    public static final void stopGeTuiPushServer() {
        IGGGeTuiPushNotification.sharedInstance().uninitialize();
    }

    /**
     * GCM 广播接受者类, 发送消息回调
     */
    private static final class GCMPushReceiver extends BroadcastReceiver {

        private PushServerRegisterCallback callback;
        private String senderId;
        /**
         * Counts re-registration attempts; with a limit of 1, a failed registration is retried
         * once before the fallback.
         */
        private int retryCount = 0;

        public GCMPushReceiver(String senderId, PushServerRegisterCallback callback) {
            this.callback = callback;
            this.senderId = senderId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString("com.syvitia.sdk.push.NOTIFICATION_ACTION");
            IGGLogUtils.printInfo("newMessage:" + newMessage);

            if ("From GCM Server: successfully added device!".equals(newMessage)) {
                IGGLogUtils.printInfo("GCM SUCCESS.");
                callback.onRegisterFinish();//监听回调，不同状态
            } else if ("From GCM Server: failed added device!".equals(newMessage)) {
                // Trace: first failure, count 0, so retry and the count becomes 1; second failure,
                // so GeTui if configured, else onRegisterFail. Other texts are only logged.
                if (retryCount < 1) {
                    IGGLogUtils.printInfo("GCM try.");
                    retryCount++;
                    // Uninitializing first and then initializing again restarts registration with
                    // the same sender id.
                    IGGPushNotification.sharedInstance().uninitialize();
                    IGGPushNotification.sharedInstance().initialize(senderId);
                } else if (IGGConfigure.sharedInstance().isUseGeTui()) {
                    //重试失败后改用个推方式注册
                    IGGLogUtils.printInfo("GCM FAIL, start GeTui");
                    // The GeTui start reports success on this same callback, so onRegisterFinish
                    // does not tell which service registered.
                    IGGMessageManager.startGeTuiPushServer(senderId, callback);
                } else {
                    IGGLogUtils.printInfo("GCM FAIL.");
                    callback.onRegisterFail();
                }
            }
        }


    }

    /**
     * 推送服务注册回调接口
     */
    public static interface PushServerRegisterCallback {
        /**
         * Called on success by the GCM and ADM receivers, and by the GeTui start method directly.
         */
        void onRegisterFinish();

        /**
         * Called for a final GCM failure without GeTui, or for any non-success ADM broadcast.
         */
        void onRegisterFail();
    }


}
