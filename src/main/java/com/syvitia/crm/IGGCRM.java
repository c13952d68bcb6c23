/*
 * Provides the process-wide CRM entry point: a lazily created singleton that, when first created,
 * keeps the caller's context, stores its application context and sets the HTTP user agent. Callers
 * get it from sharedInstance and then call one of the init overloads, which install the static
 * delegate and start the message manager; destory stops that manager and releases the API client.
 * createSence maps a scene constant to one of four private scene classes. Each scene opens the
 * same container activity with its own id and carries the locale last set by changeLocal.
 */
package com.syvitia.crm;

import android.content.Context;

import com.syvitia.crm.IGGSence.IGGCRMSenceDelegate;
import com.syvitia.crm.common.http.HttpRequester;
import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.ext.tracking.EventTracker;
import com.syvitia.crm.ext.configure.IGGConfigure;
import com.syvitia.crm.model.ApiClient;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.util.VersionUtil;

import java.util.Locale;

/**
 * IGGCRM. CRM 客户端接口封装
 */
public class IGGCRM {

    /**
     * 错误界面
     */
    public static final int FAILED_LOADING_SENCE = 1;
    /**
     * FAQ 界面
     */
    public static final int FAQ_SENCE = 2;
    /**
     * Ticket 界面
     */
    public static final int TICKET_SENCE = 3;
    /**
     * 聊天界面
     */
    public static final int CHAT_SENCE = 4;

    /**
     * Null until changeLocal runs; createSence copies the current value into each new scene, so a
     * later change does not reach scenes already created.
     */
    private Locale locale;
    private Context context;
    /**
     * Set in the constructor and returned by the static getApplicationContext, so it stays null
     * until sharedInstance has been called once.
     */
    private static Context applicationCxt;
    /**
     * volatile so the double-checked locking in sharedInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile IGGCRM iggCRM;
    /**
     * Static and shared by all callers; both init overloads and setIGGCRMDelegate overwrite it, so
     * the last call wins.
     */
    private static IGGCRMDelegate iggcrmDelegate;

    private IGGCRM(Context context){
        this.context = context;
        applicationCxt = context.getApplicationContext();
        IGGLogUtils.printInfo("default useragent:"+System.getProperty("http.agent"));
        // The agent is "CRM3/", the SDK version, a space and the platform default agent; for
        // example, version 1.2 and agent "Dalvik/2.1.0" give "CRM3/1.2 Dalvik/2.1.0".
        HttpRequester.setUserAgent("CRM3/"+ VersionUtil.getIGGSDKVersion(applicationCxt)+" "+System.getProperty("http.agent"));
    }

    /**
     * 初始化 IGGCRM
     * @param context 应用上下文环境
     * @return IGGCRM 单例模式
     */
    public static IGGCRM sharedInstance(Context context){
        // Only the first caller's context is kept; later calls with another context get the same
        // instance, and their argument is ignored.
        if(iggCRM==null){
            synchronized (IGGCRM.class){
                if(iggCRM==null){
                    iggCRM = new IGGCRM(context);
                }
            }
        }
        return iggCRM;
    }

    public static Context getApplicationContext(){
        return applicationCxt;
    }

    /**
     * 使用 IGGSDK 初始化 IGGCRM
     */
    public void init() {
        // When no account session is active, an empty id is logged instead of failing.
        IGGLogUtils.printInfo("IGGID:"+(IGGAccountSession.currentSession!=null
                ?IGGAccountSession.currentSession.getIGGId():""));
        //SDK实现默认的委托(delegate)
        iggcrmDelegate = new IGGCRMSdkDelegate();
        // Each init overload restarts the message manager, so subscriptions made before this call
        // have to be made again.
        IGGMessageManager.sharedMessageManager().init();
    }

    /**
     * 抽离出 SDK 初始化 IGGCRM
     * @param iggcrmDelegate
     */
    public void init(IGGCRMDelegate iggcrmDelegate) {
        // Same as init(), but the caller supplies the delegate instead of the SDK default.
        this.iggcrmDelegate = iggcrmDelegate;
        IGGMessageManager.sharedMessageManager().init();
    }

    /**
     * 使用个推方式推送
     * @param yesOrNo true: 使用个推，false: 按之前推送
     */
    public void setUseGeTuiMode(final boolean yesOrNo) {
        IGGConfigure.sharedInstance().setUseGeTui(yesOrNo);
    }

    public void setIGGCRMDelegate(IGGCRMDelegate iggcrmDelegate) {
        this.iggcrmDelegate = iggcrmDelegate;
    }

    /**
     * 修改 IGGCRM 语言地区(默认系统语言地区)
     * @param locale 创建新环境配置信息的类
     */
    public void changeLocal(Context context, Locale locale){
        // Only the locale is stored; it applies to scenes created after this call.
        this.locale = locale;
    }

    /**
     * 卸载 IGGCRM
     */
    public void destory(){
        // The message manager is stopped, which removes its push listener and poll thread, before
        // the API client is released.
        IGGMessageManager.sharedMessageManager().stop();
        ApiClient.getInstance().release();
    }

    /**
     * 创建对应展示页面
     * @param senceId 页面 ID
     * @param iggCRMSenceDelegate 页面返回回调
     * @return IGGSence 展示页面对象
     */
    public IGGSence createSence(int senceId,IGGCRMSenceDelegate iggCRMSenceDelegate){
        IGGSence sence = null;
        // An id outside 1 to 4 matches no case, so sence stays null and the caller gets null back.
        switch (senceId){
            case FAILED_LOADING_SENCE:
                sence = new FailedLoadingSence(context,iggCRMSenceDelegate);
                break;
            case FAQ_SENCE:
                sence = new FAQSence(context,iggCRMSenceDelegate);
                break;
            case TICKET_SENCE:
                sence = new TicketSence(context,iggCRMSenceDelegate);
                break;
            case CHAT_SENCE:
                sence = new ChatSence(context,iggCRMSenceDelegate);
                break;
        }
        // setLocale is skipped only for unknown ids; if changeLocal was never called, a null
        // locale is passed on.
        if(sence!=null) {
            sence.setLocale(locale);
        }
        return sence;
    }

    /**
     * 公开委托(delegate)
     * @return IGGCRMDelegate
     */
    public static IGGCRMDelegate getIGGCRMDelegate(){
        // Static so code without the IGGCRM instance can read the identity values; returns null
        // before any init or setIGGCRMDelegate call.
        return iggcrmDelegate;
    }

    /**
     * 展示 FAQ 界面
     */
    private static class FAQSence extends IGGSence{
        public FAQSence(Context context, 
                        IGGCRMSenceDelegate iggCRMSenceDelegate) {
            super(context, iggCRMSenceDelegate);

        }
        @Override
        public void open() {
            EventTracker.trackFaqOpen();//打开FAQ页面 点击事件上报
            // The four scenes differ only in which tracker they call and which id they pass to the
            // shared container activity.
            startFAQContainerActivity(FAQ_SENCE);
        }
        @Override
        public void close() {
            super.close();
        }
        @Override
        public void back() {
            // Going back reopens the scene, which reports the open event again.
            open();
        }
    }

    /**
     * 展示 Ticket 列表界面
     */
    private static class TicketSence extends IGGSence{
        public TicketSence(Context context, IGGCRMSenceDelegate iggCRMSenceDelegate) {
            super(context, iggCRMSenceDelegate);
        }
        @Override
        public void open() {
            EventTracker.trackTicketOpen();//打开ticket页面 点击事件上报
            startFAQContainerActivity(TICKET_SENCE);
        }
        @Override
        public void close() {
            super.close();
        }
        @Override
        public void back() {
            open();
        }
    }

    /**
     * 展示 Chat 界面
     */
    private static class ChatSence extends IGGSence{
        public ChatSence(Context context, IGGCRMSenceDelegate iggCRMSenceDelegate) {
            super(context, iggCRMSenceDelegate);
        }
        @Override
        public void open() {
            // Chat reports through the same ticket-open tracker call that TicketSence uses.
            EventTracker.trackTicketOpen();//打开聊天页面 点击事件上报
            startFAQContainerActivity(CHAT_SENCE);
        }
        @Override
        public void close() {
            super.close();
        }
        @Override
        public void back() {
            open();
        }

    }

    /**
     * 展示错误界面
     */
    private static class FailedLoadingSence extends IGGSence{
        public FailedLoadingSence(Context context, IGGCRMSenceDelegate iggCRMSenceDelegate) {
            super(context, iggCRMSenceDelegate);
        }
        @Override
        public void open() {
            // The error scene also reports the ticket-open event before it opens.
            EventTracker.trackTicketOpen();//打开ticket页面 点击事件上报
            startFAQContainerActivity(FAILED_LOADING_SENCE);
        }
        @Override
        public void close() {
            super.close();
        }
        @Override
        public void back() {
            open();
        }
    }


    /**
     * 获取界面委托(delegate)
     */
    public static abstract class FAQSenceDelegate implements IGGCRMSenceDelegate{

        /**
         * Subclasses that do not override this report a null server id.
         */
        @Override
        public String getServerId() {
            return null;
        }
    }
}
