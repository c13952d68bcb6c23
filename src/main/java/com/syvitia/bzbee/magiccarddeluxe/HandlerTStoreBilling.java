/*
 * Runs in-app purchases through the store's IapPlugin in three stages and reports the outcome to
 * the game as a MsgLocBillingResponse. A billing request message starts a payment request. A
 * successful payment's receipt and transaction id are posted to a game server on a worker thread.
 * The server's JSON reply goes to IABHandler, which on code 0 sends a change_product_properties
 * command to the store, and only that command's success is reported as success. initialize must
 * run before any request, since it creates the plugin and registers the message route.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgIds;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocBillingRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocBillingResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocRoleInfo;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.NetTool;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandlerTStoreBilling extends HandlerBilling {
	
	public static final String TAG = "HandlerTStoreBilling";
	
	private static final String APP_ID = "YOUR_TSTORE_APP_ID";

    /**
     * One shared instance created at class load. The constructor stays public, so other instances
     * can still be made, each with its own IABHandler.
     */
    private static HandlerTStoreBilling s_Instance = new HandlerTStoreBilling( );

    public static HandlerTStoreBilling getInstance( ) { return s_Instance; }
    
	public HandlerTStoreBilling( )
	{
		// IABHandler uses the no-argument Handler constructor, so its messages are delivered on
		// the Looper of the thread that constructs this object, and that thread needs a Looper.
		iabHandler = new IABHandler();
	}
	
	@Override
	public boolean initialize( MagicCardDeluxe activity )
	{
		m_Activity = activity;
		
		// Environment 4 selects the plugin's "release" mode; every other value uses "development".
		if (HandlerMisc.isEnvironment(4)) {
			mPlugin = IapPlugin.getPlugin(m_Activity, "release");
		} else {
			mPlugin = IapPlugin.getPlugin(m_Activity, "development");
		}
		
		// The handler method is named as a string, so renaming onRequestBilling needs this
		// argument changed too.
		MsgMgr.getInstance( ).registerMessage( MsgIds.MSG_LOC_BILLING_REQUEST, this, "onRequestBilling" );
		
		return true;
	}
	
	@Override
	public void terminate( )
	{
		// Guarded because terminate can run when initialize never created the plugin.
		if (mPlugin != null) {
			mPlugin.exit();
		}
	}
	
	private MagicCardDeluxe m_Activity = null;
	
	/**
	 * Posts the purchase proof to the game server off the calling thread and forwards the reply's
	 * code and msg, plus the product id, to iabHandler.
	 */
	private class PurchaseAsyncTask implements Runnable
	{
		String m_strUrl;
		String m_product_id;		// Magic Card product id on store
		
		public PurchaseAsyncTask( String strUrl, String product_id )
		{
			m_strUrl = strUrl;
			m_product_id = product_id;
		}
		
		@Override
		public void run() {
			// Posts with no form fields; all data travels in the URL query built by
			// sendDataToServer.
			String result = NetTool.httpPost( m_strUrl, new HashMap<String, String>() );
			
			try {
				JSONObject jsonObject = new JSONObject( result );
				
				Message msg = new Message( );
				Bundle data = new Bundle( );
				data.putInt( "code", jsonObject.getInt( "code" ) );
				data.putString( "msg", jsonObject.getString( "msg" ) );
				data.putString( "product_id", m_product_id );
				msg.setData( data );
				
				// sendMessage moves the result onto the handler's thread, where the consume step
				// runs.
				iabHandler.sendMessage( msg );
				
			} catch (JSONException e) {
				e.printStackTrace( );
			}
		}
	}
	
	/**
	 * A new thread for each call, so the network post never blocks the caller, which is the
	 * plugin's payment callback.
	 */
	public void purchaseAsyncTask( String strUrl, String product_id )
	{
		new Thread( new PurchaseAsyncTask( strUrl, product_id ) ).start( );
	}

    private IapPlugin mPlugin;
    
	public void sendDataToServer( String receipt, String txid, String product_id )
	{
		Log.d( "DEBUG", "Purchase Result Information: " + "receipt: " + receipt + " txid: " + txid );
		
		// The receipt is URL-encoded with the platform default charset before it goes into
		// signdata; the other values are inserted as they are. The client version comes from
		// DataLayer slot 5.
		String strUrl = String.format( "https://pay.payments.example/tstore/callback.php?gameid=%s&signdata=%s&txid=%s&u_id=%s&client_ver=%s",
					HandlerMisc.getGameId( ),
					URLEncoder.encode( receipt ),
					txid,
					HandlerMisc.getInstance( ).getCurrentIggId( ),
					DataLayer.GetData( 5 ) );
		
		purchaseAsyncTask( strUrl, product_id );
	}
	
	@Override
	public void onRequestBilling( int msgType, RawDataInputStream dataReader )
	{
		// thirdpartyId from the request is the product id passed to the store.
		MsgLocBillingRequest msg = new MsgLocBillingRequest( dataReader );
		
		final String params = String.format( "appid=%s&product_id=%s&api_version=2", APP_ID, msg.thirdpartyId );
		
		Bundle req = mPlugin.sendPaymentRequest(APP_ID, msg.thirdpartyId, "", "", "", new IapPlugin.RequestCallback() {
					@Override
					public void onResponse(IapResponse data) {
						boolean is_success = false;
						String msg = "";
						// An absent or empty body is reported as a failure at once.
						if (data == null || data.getContentLength() <= 0) {
							msg = "Unusual error";
							onPaymentResult(false, msg);
							return;
						}
						try {
							JSONObject jsonMainObject = new JSONObject(data.getContentToString());
							JSONObject jsonResult = jsonMainObject.getJSONObject("result");
							String code = jsonResult.getString("code");
							// Store code "0000" means the payment went through; only then is the
							// first entry of the product array taken as the product id.
							if (code.equals("0000")) {
								String receipt = jsonResult.getString("receipt");
								String txid = jsonResult.getString("txid");
								String product_id = jsonResult.getJSONArray("product").getJSONObject(0).getString("id");
								is_success = true;
								//send request to server. callback.php
								sendDataToServer(receipt, txid, product_id);
							}
							else {
								msg = String.format("error code: %s, error msg: %s.", code, jsonResult.getString("message"));
							}
						} catch (JSONException e) {
							msg = "sendPaymentRequest json parse failed. " + data.getContentToString();
							e.printStackTrace();
						}
						
						// On success nothing is reported here. The final result waits for the
						// server check and the consume command.
						if (!is_success) {
							onPaymentResult(is_success, msg);
						}
					}
					
					@Override
					public void onError(String reqId, String errorCode, String errorMessage) {
						onPaymentResult(false, String.format("reqid: %s, errcode: %s, errmsg:%s", reqId, errorCode, errorMessage));
					}
				});
		
		// sendPaymentRequest returns a Bundle synchronously. A null Bundle or an empty req.id
		// means the request was not accepted, and this is reported without waiting for a callback.
		if (req == null) {
			onPaymentResult(false, "request failure");
			return;
		}
		
		String requestId = req.getString("req.id");
	    if (requestId == null || requestId.length() == 0) {
			onPaymentResult(false, "request id is null");
	    }
	}
	
	// Once the server accepted the purchase, asks the store to consume the product
	@SuppressLint("HandlerLeak")
	class IABHandler extends Handler
	{
		@Override
		public void handleMessage( Message msg )
		{
			super.handleMessage(msg);
			
			Bundle data = msg.getData( );
			
			// Code 0 in the server reply means the purchase was accepted. Any other code reports
			// failure with the server's msg.
			int code = data.getInt( "code" );
			if (code == 0) {
				try {
					JSONObject jsonObject = new JSONObject( );
		
					// Builds
					// {"method":"change_product_properties","param":{"appid":APP_ID,"product_id":[id],"action":"subtract_points"}}
					// for the store's command request.
					jsonObject.put("method", "change_product_properties");
					
					JSONObject param = new JSONObject( );
					
					param.put("appid", APP_ID);
					
					JSONArray product_array = new JSONArray();
					product_array.put(data.getString( "product_id" ));
					param.put("product_id", product_array);
					param.put("action", "subtract_points");
					
					jsonObject.put("param", param);
					
					requestCommand( jsonObject );
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				onPaymentResult( false, data.getString("msg") );
			}
		}
	}
	
	private IABHandler	iabHandler = null;
	
	@Override
	public void onMsgLocRoleInfo( MsgLocRoleInfo msg ) {
	}

	// The payment starts in onRequestBilling, without the permission step that calls this.
	@Override
	public void commitBilling( ) {
	}
	
	@Override
	public boolean onActivityResult( int requestCode, int resultCode, Intent data ) {
		return false;
	}
	
	/**
	 * The single route back to the game: status 0 with empty text on success, status 1 with the
	 * message on failure, sent through MsgMgr.
	 */
	private void onPaymentResult( boolean is_success, String msg )
	{
		MsgLocBillingResponse msgResponse = null;

		if ( is_success )
		{
			msgResponse = new MsgLocBillingResponse( 0, "" );
		}
		else
		{
			msgResponse = new MsgLocBillingResponse( 1, msg );
		}
		
		MsgMgr.getInstance( ).sendMessage( msgResponse );
	}
	
	/**
	 * Sends a store command. The callback reports success only when the result code is "0000" and
	 * the echoed method is change_product_properties. The return value says only whether the
	 * request was accepted, not how it ended.
	 */
	private boolean requestCommand( final JSONObject object ) 
	{
		boolean success = false;
		Log.d("DEBUG", "requestCommand : " + object.toString());
		Bundle req = mPlugin.sendCommandRequest(object.toString(), new IapPlugin.RequestCallback() {
					@Override
					public void onResponse(IapResponse data) {
						if (data == null || data.getContentLength() == 0) {
							onPaymentResult(false, "sendCommandRequest response data is null");	
						} else {
							try {
								JSONObject jsonMainObject = new JSONObject(data.getContentToString());
								JSONObject jsonResult = jsonMainObject.getJSONObject("result");
								String code = jsonResult.getString("code");
								if (code.equals("0000")) {
									String methodStr = jsonMainObject.getString("method");
									// A "0000" reply for any other method reports nothing.
									if (methodStr.equals("change_product_properties")){
										onPaymentResult(true, "");
									}
								}
								else {
									String msg = String.format("error code: %s, error msg: %s.", code, jsonResult.getString("message"));
									onPaymentResult(false, msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								onPaymentResult(false, "sendCommandRequest json parse failed. " + data.getContentToString());
							}
						}
					}
					
					@Override
					public void onError(String reqId, String errorCode, String errorMessage) {
						onPaymentResult(false, "request failed1.");
					}
				});

		// Same synchronous acceptance check as in onRequestBilling, with separate texts for a null
		// Bundle and an empty req.id.
		if (req == null) {
			onPaymentResult(false, "request failed2.");
		} else {
			String id = req.getString("req.id");
			if (id == null || id.length() == 0) {
				onPaymentResult(false, "request failed3.");
			}else{
				success = true;
			}
		}

		return success;
	}
}
