/*
 * Runs in-app purchases through IabHelper and hands each bought purchase to IGGPaymentGateway
 * before consuming it. After construction, initialize starts setup. A successful setup registers a
 * purchases-updated receiver and queries inventory, so leftover unconsumed purchases are submitted
 * and consumed one at a time. pay or fraudPay builds a JSON payload and launches the purchase
 * flow. Its result goes through onIabPurchaseFinished, the gateway submit and onConsumeFinished,
 * all callbacks on this object. The isLocked flag spans that chain, dropping new purchases and
 * broadcast queries until a step fails or the consume ends. purchases holds the purchases still
 * unconsumed.
 */
package com.syvitia.sdk.payment.google;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.google.payment.IabBroadcastReceiver;
import com.google.payment.IabHelper;
import com.google.payment.IabResult;
import com.google.payment.Inventory;
import com.google.payment.Purchase;
import com.syvitia.sdk.IGGGameDelegate;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.bean.IGGCharacter;
import com.syvitia.sdk.bean.IGGServerInfo;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.payment.bean.IGGGameItem;
import com.syvitia.sdk.payment.bean.IGGPaymentPayload;
import com.syvitia.sdk.payment.google.composing.PaymentItemsLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IGGPayment implements IabBroadcastReceiver.IabBroadcastListener, IabHelper.OnConsumeFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener,IabHelper.OnIabSetupFinishedListener,IabHelper.QueryInventoryFinishedListener
        , IGGPaymentGateway.SubmittalListener{
    /**
     * Order type codes written into the payload's pm_type field.
     */
    public static final String FRAUD_REPAY_ORDER_TYPE = "5";
    public static final String NORMAL_ORDER_TYPE = "1";
    /**
     * Request code for launchPurchaseFlow. The activity must pass results back to the helper, as
     * IGGPaymentActivityBase does in onActivityResult.
     */
    public static final int PURCHASE_QUEST_CODE = 53714;
    static final String TAG = "IGGPayment";
    private IabHelper mHelper = null; // IAP helper instance
    /**
     * Set only after a successful setup; until then isAvailable is false and startPurchase returns
     * without doing anything.
     */
    private boolean mInitialized = false;
    private IGGPurchaseListener purchaseListener; // IGGPurchaseListener Instance
    /**
     * Unconsumed purchases: replaced by each inventory query, extended by a successful buy and
     * shrunk by a successful consume.
     */
    private List<Purchase> purchases = null;
    private Activity activity = null;
    /**
     * True while a buy, gateway submit or consume runs; startPurchase and receivedBroadcast return
     * early while it is set.
     */
    private boolean isLocked = false;
    /**
     * Set by pay or fraudPay just before startPurchase and read when the payload is built.
     */
    private IGGSDKConstant.orderType orderType;
    private String rmId;

    /**
     * Account the current itemsLoader belongs to. It starts empty so the first loadItems for a
     * real account creates the loader.
     */
    private String lastIggId = "";
    private PaymentItemsLoader itemsLoader;
    private String gameId;
    private String iggId;
    private IGGSDKConstant.PaymentType paymentType;
    /**
     * Created and registered on the application once per instance, after the first successful
     * setup; unregistered in finalize.
     */
    IabBroadcastReceiver mBroadcastReceiver;

    public enum IGGPurchaseFailureType {
        IAB_SETUP,      // Google Play's own setup phase
        IAB_PURCHASE,   // Google Play's purchase process
        IGG_GATEWAY,    // IGG gateway
        IAB_CANCELED          // user canceled the puchase
    }


    public interface PaymentItemsListener {
        void onPaymentItemsLoadFinished(IGGError error, List<IGGGameItem> items);
        void onLoadCachePaymentItemsFinished(List<IGGGameItem> items);
    }

    public IGGPayment(Activity activity, String gameId, String iggId) {
        this(activity, IGGSDKConstant.PaymentType.GOOGLE_PLAY, gameId, iggId);
    }

    public IGGPayment(Activity activity, IGGSDKConstant.PaymentType type, String gameId, String iggId){
        this.gameId = gameId;
        this.iggId = iggId;
        this.paymentType = type;
        this.activity =activity;
    }

    public interface IGGPurchaseListener {
        void onIGGPurchasePreparingFinished(boolean result, String error);
        void onIGGPurchaseStartingFinished(boolean result);
        void onIGGPurchaseFinished(Purchase purchase,Boolean notified);
        void onIGGPurchaseFailed(IGGPurchaseFailureType failureType, Purchase purchase);
    }

    /**
     * Call before any purchase. It returns before setup ends, and the outcome arrives through
     * onIabSetupFinished. Any payment type other than BAZAAR configures the helper for
     * GOOGLE_PLAY.
     */
    public void initialize(IGGPurchaseListener listener){
        Log.d(TAG, "in initPayHelper");
        this.purchases = new ArrayList<Purchase>();
        purchaseListener = listener;
        Log.d(TAG, IGGSDK.sharedInstance().getPaymentKey());
        mHelper = IabHelper.sharedInstance();
        mHelper.setContext(activity);
        mHelper.setSignatureBase64(IGGSDK.sharedInstance().getPaymentKey());
        if (this.paymentType == IGGSDKConstant.PaymentType.BAZAAR)
            mHelper.setPaymentType(IGGSDKConstant.PaymentType.BAZAAR);
        else
            mHelper.setPaymentType(IGGSDKConstant.PaymentType.GOOGLE_PLAY);
        mHelper.enableDebugLogging(true);
        // Start setup for payment. (When it's finished, OnIabSetupFinished listener will be called)
        Log.d(TAG, "Try to Starting IAP setup.");
        mHelper.startSetup(this);
        Log.d(TAG, "out initPayHelper");
    }

    /**
     * Runs only when the garbage collector finalizes the object. It unregisters the receiver,
     * destroys the items loader and disposes the helper, then clears mHelper so later helper
     * callbacks return at their null checks.
     */
    @Override
    public void finalize(){
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try{
            if (mBroadcastReceiver != null) {
                IGGSDK.sharedInstance().getApplication().unregisterReceiver(mBroadcastReceiver);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        if (itemsLoader != null) {
            itemsLoader.destroy();
        }
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    public boolean isAvailable() {
        return mInitialized;
    }

    public IabHelper getIABHelper(){
        return mHelper;
    }

    public boolean loadItems(PaymentItemsListener l) {
        return this.loadItems("android", l);
    }

    public boolean loadItems(String appKey, PaymentItemsListener l) {
        return this.loadItems(appKey, false, l);
    }

    /**
     * The loader is rebuilt only when iggId differs from the account it was built for, so with the
     * same account later appKey and composeEnabled values are ignored. Example: a first call for
     * account A builds a loader; after setIggId("B") the next call destroys it and builds a new
     * one.
     */
    public boolean loadItems(String appKey, boolean composeEnabled, PaymentItemsListener l) {
        // we always keep a paymentItemsLoader, making it assigned only one time.
        // a new paymentItemsLoader is created when user change the account and call loadItems(...).

        if (!lastIggId.equals(iggId)) {
            lastIggId = iggId;
            if (itemsLoader != null) {
                itemsLoader.destroy();
            }
            itemsLoader = new PaymentItemsLoader(appKey,composeEnabled);
            itemsLoader.setAppKey(appKey);
            itemsLoader.setComposeEnabled(composeEnabled);
        }
        return itemsLoader.loadItems(iggId, l);
    }

    /**
     * Fraud repay order: the payload gets pm_type "5" and the given rmId.
     */
    public void fraudPay(String productId, String rmId) {
        this.orderType = IGGSDKConstant.orderType.FRAUD_REPAY;
        this.rmId = rmId;
        this.startPurchase(productId);
    }

    /**
     * Normal order: the payload gets pm_type "1" and no rmid.
     */
    public void pay(String productId) {
        this.orderType = IGGSDKConstant.orderType.NORMAL;
        this.rmId = "";
        this.startPurchase(productId);
    }

    private void startPurchase(String productId){
        // check and lock
        Log.d(TAG, "isLocked" + isLocked);
        // A call while the lock is held is dropped with no listener callback.
        if (isLocked) return;

        Log.d(TAG, "in pay prudctID = " + productId);
        if(!mInitialized){
            Log.e(TAG,"Please google play Payment initialized successfully, then initiate purchase");
            return;
        }
        boolean isIncludet = false;
        Purchase pur = null;
        isLocked = true;
        // pur is the matching purchase only when the loop breaks; otherwise it is the last element
        // and goes unused.
        for(Purchase p:purchases){
            pur = p;
            Log.e(TAG, "The last  unconsumed product ID:" + p.getSku());
            if (p.getSku().equals(productId)) {
                isIncludet = true;
                break;
            }
        }
        // An unconsumed purchase of the same product is sent to the gateway again instead of
        // launching a new buy.
        if (isIncludet) {
            Log.d(TAG, "you have by the item just post to igg" + productId);
            this.verifyConsumeFinished(pur);
        } else {
            Log.d(TAG, "try to buy flow " + productId);
            if (mHelper != null) {
                // The helper is busy with another operation such as a query or consume, so the
                // lock is released and the listener hears that the start failed.
                if (mHelper.isAsyncInProgress()) {
                    isLocked = false;
                    Log.e(TAG,"There is  reasons: Last orders are consuming,please wait retry");
                    this.purchaseListener.onIGGPurchaseStartingFinished(false);
                    return;
                } else {
                    try{
                        // Character and server ids are set only when the game delegate provides
                        // them; unset ones are left out of the JSON.
                        IGGPaymentPayload payload = new IGGPaymentPayload();
                        IGGGameDelegate gameDelegate = IGGSDK.sharedInstance().getGameDelegate();
                        IGGCharacter character = null;
                        if (gameDelegate != null)
                            character= gameDelegate.getCharacter();
                        if (character != null && character.getCharId() != null)
                            payload.setCharacterId(character.getCharId());
                        IGGServerInfo server = null;
                        if (gameDelegate != null)
                            server = gameDelegate.getServerInfo();
                        if (server != null && server.getServerId() != null)
                            payload.setServerId(server.getServerId());
                        payload.setIggId(this.iggId);
                        if (this.orderType == IGGSDKConstant.orderType.FRAUD_REPAY) {
                            payload.setOrderType(FRAUD_REPAY_ORDER_TYPE);
                            payload.setRmId(this.rmId);
                        } else {
                            payload.setOrderType(NORMAL_ORDER_TYPE);
                        }

                        mHelper.launchPurchaseFlow(this.activity, productId, PURCHASE_QUEST_CODE,this, payload.serialize());
                    }catch(Exception e){
                        e.printStackTrace();
                        Log.e(TAG,"Error launching purchase flow. Another async operation in progress.");
                        purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IAB_PURCHASE,null);
                        isLocked = false;
                    }
                }
            }else{
                Log.e(TAG, "There is reasons: Payment initialization failed");
            }
        }
        Log.d(TAG, "out pay");
    }

    @Override
    public void receivedBroadcast() {
        Log.e(TAG, "Received broadcast notification. Querying inventory.");
        // Skipped while a buy, submit or consume chain runs: the query would replace its pending
        // list and submit its purchase again.
        if (isLocked) return;
        try {
            // If another helper operation is running, the query is skipped and only the log
            // records it.
            mHelper.queryInventoryAsync(this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "**** TrivialDrive Error: Error querying inventory. Another async operation in progress.");
        }

    }

    //setup finished ,pament initialized
    @Override
    public void onIabSetupFinished(IabResult result) {
        Log.d(TAG, "in onIabSetupFinished");
        // The lock is held through the first inventory query so no purchase starts before leftover
        // purchases are handled. A failed setup releases it and reports false with the result
        // text.
        isLocked = true;
        if(!result.isSuccess()){
            Log.e(TAG, "Problem setting up in-app billing: " + result);
            isLocked = false;
            Log.e(TAG,"Payment initialization failed,Please check install a new version of Google Play and make sure your system version largers than 2.2 please and  whether the network is limited and whether this configuration google play account");
            purchaseListener.onIGGPurchasePreparingFinished(false,"Run function onIabSetupFinished() fails."+"Problem setting up in-app billing: "+result);
            return;
        }
        // mHelper is null after finalize, and then nothing else runs.
        if (mHelper == null) return;
            purchaseListener.onIGGPurchasePreparingFinished(true,null);
        if (mBroadcastReceiver == null){
            Log.e(TAG,"mBroadcastReceiver register");
            mBroadcastReceiver = new IabBroadcastReceiver(this);
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            // The store is another app, so from Android 13 the receiver is registered as exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                IGGSDK.sharedInstance().getApplication().registerReceiver(mBroadcastReceiver, broadcastFilter, Context.RECEIVER_EXPORTED);
            } else {
                IGGSDK.sharedInstance().getApplication().registerReceiver(mBroadcastReceiver, broadcastFilter);
            }
        }
        Log.d(TAG, "Setup successful. Querying inventory.");
        // Set before the query so purchases are allowed as soon as the lock is released.
        mInitialized = true;

        // WE HAVE TO GET ALL PURCHASES WHEN IT INITIALIZED
        try {
            // On success the lock stays held until onQueryInventoryFinished runs its chain.
            mHelper.queryInventoryAsync(this);
        }catch (Exception e){
            isLocked = false;
            Log.e(TAG, e.getMessage());
            Log.e(TAG, "Error querying inventory. Another async operation in progress.");
        }
        Log.d(TAG, "out onIabSetupFinished");
    }

    // QueryInventory finished,last purchase info
    @Override
    public void onQueryInventoryFinished(final IabResult result, Inventory inventory) {
        Log.d(TAG, "in QueryInventoryFinishedListener");
        if (mHelper == null) return;
        if(result.isFailure()){
            Log.e(TAG,"Failed to query inventory: "+result);
            Log.e(TAG, "Last items consumed failure,Please Check whether the network is limited");
            isLocked = false;
            return;
        }else{
            // The store's full list replaces the pending list, but only the first purchase is
            // submitted now; the rest follow one by one from onConsumeFinished.
            purchases = inventory.getAllPurchases();
            if(purchases.size()>0){
                verifyConsumeFinished(purchases.get(0));
            } else{
                isLocked = false;
            }
        }
        Log.d(TAG, "out QueryInventoryFinishedListener");
    }

    //consume last purchase to post igg server
    public void verifyConsumeFinished(Purchase p){
        // Each call uses a new gateway, which answers through onIGGPurchaseSubmittalFinished. A
        // null purchase does nothing and leaves the lock unchanged.
        if (p != null) {
            try{
                isLocked = true;
                IGGPaymentGateway gateway = new IGGPaymentGateway();
                gateway.submit(this.paymentType,p,gameId,iggId, this);
            }catch (Exception e){
                isLocked = false;
                Log.e(TAG,e.getMessage());
            }
        }
    }

    //purchase finished listener
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase){
        if (mHelper == null) return;
        if(result.isFailure()){
            Log.e(TAG,"Error purchasing: " + result);
            isLocked = false;
            // Response -1005 is reported as IAB_CANCELED, and any other failure as IAB_PURCHASE.
            if (result.getResponse() == -1005)
                purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IAB_CANCELED,purchase);
            else
                purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IAB_PURCHASE,purchase);
            return;
        }else{
            Log.d(TAG, "Purchase successful try to post to igg");
            // Added before submission so onConsumeFinished can remove it. If the gateway fails, a
            // later pay of the same product resubmits it.
            purchases.add(purchase);

            verifyConsumeFinished(purchase);
        }
        Log.d(TAG, "out OnIabPurchaseFinishedListener");
    }

    @Override
    public void onIGGPurchaseSubmittalFinished(boolean success,boolean notified, Purchase purchase){
        // The notified flag is passed on as given, and the game hears of success before the
        // consume starts. The lock stays held until onConsumeFinished.
        if(success){
            Log.d(TAG, "IABHandler.sendMessage PURCHASE_START_CONSUME");
            if (notified)
                purchaseListener.onIGGPurchaseFinished(purchase,true);
            else
                purchaseListener.onIGGPurchaseFinished(purchase,false);
            try {
                Log.d(TAG,"isLocked===onIGGPurchaseSubmittalFinished= accepted=="+isLocked);
                mHelper.consumeAsync(purchase, this);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"Error consuming gas. Another async operation in progress.");
                isLocked = false;

            }
        }else{
            // A rejected purchase stays in purchases unconsumed, so a later pay for that product
            // or a later inventory query may submit it again.
            isLocked = false;
            Log.d(TAG,"onIGGPurchaseSubmittalFinished success:false isLockedfalse");
            purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IGG_GATEWAY, purchase);
        }

    }

    //consume Finished
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        if(mHelper == null) return;
        if(result.isSuccess()){
            // After a successful consume the next pending purchase is submitted, which retakes the
            // lock in verifyConsumeFinished.
            purchases.remove(purchase);
            isLocked = false;
            if(purchases.size()>0){
                this.verifyConsumeFinished(purchases.get(0));
            }
            Log.d(TAG, "Purchase successful.");
        }else{
            // A failed consume releases the lock but keeps the purchase in the list.
            isLocked = false;
            Log.d(TAG,"onConsumeFinished consume failed");

        }
        Log.d(TAG, "out OnConsumeFinishedListener");
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getIggId() {
        return iggId;
    }

    public void setIggId(String iggId) {
        this.iggId = iggId;
    }

    public int getPurchaseLimit() {
        // itemsLoader exists only after loadItems has created it.
        return this.itemsLoader.getPurchaseLimit();
    }

}
