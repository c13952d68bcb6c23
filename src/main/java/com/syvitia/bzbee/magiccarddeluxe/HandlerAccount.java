/*
 * Answers platform login requests that arrive over MsgMgr with a Google OAuth token for the
 * profile scope. The eagerly created singleton registers onLoginAccountRequest for
 * MSG_LOC_PLATFORM_LOGIN_REQUEST when it is constructed. Each request remembers its account and
 * starts a background task that calls GoogleAuthUtil.getToken and sends back a
 * MsgLocPlatformLoginResponse. When the error needs user action, the task launches a recovery
 * activity and sends nothing. onActivityResult then retries with the remembered account or reports
 * failure. initialize must run first: it sets m_Activity, which the token call and the recovery
 * launch both use, and it publishes the device's Google account names to DataLayer.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.syvitia.bzbee.magiccarddeluxe.msgs.IMsgHandler;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgIds;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocPlatformLoginRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocPlatformLoginResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

import java.io.IOException;

public class HandlerAccount extends IMsgHandler {
	public static final String TAG = "HandlerAccount";
	public static final int ACCOUNT_PICKER_REQUEST_CODE = 384763892;
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	
	private static HandlerAccount s_Instance = new HandlerAccount();

	private MagicCardDeluxe m_Activity = null;
	private String m_strAccountType = null;
	/**
	 * Holds the account from the latest request so onActivityResult can retry, since the activity
	 * result does not carry the account name.
	 */
	private String m_LastLoginAccount;
	
	public static HandlerAccount getInstance() {
		return s_Instance;
	}

	public HandlerAccount()
	{
		MsgMgr mgr = MsgMgr.getInstance();
		mgr.registerMessage(MsgIds.MSG_LOC_PLATFORM_LOGIN_REQUEST, this, "onLoginAccountRequest");
	}

	public boolean initialize(MagicCardDeluxe activity) {
		m_Activity = activity;
		DataLayer.setAccounts(getAccounts(activity));
		return true;
	}
	
	/**
	 * Each request overwrites m_LastLoginAccount, so after two overlapping requests a recovery
	 * retry uses the later account.
	 */
	public void onLoginAccountRequest(int msg_id,RawDataInputStream in)
	{
		MsgLocPlatformLoginRequest msg = new MsgLocPlatformLoginRequest(in);
		m_LastLoginAccount = msg.m_account;
		doBackgroundLogin(msg.m_account);
		
	}
	
	/**
	 * requestCode is not checked here, so any RESULT_OK passed in triggers a retry with the last
	 * requested account.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			doBackgroundLogin(m_LastLoginAccount);
		} else {
			MsgLocPlatformLoginResponse response = new MsgLocPlatformLoginResponse(MsgLocPlatformLoginResponse.RESULT_FAILED,null,null,"activity result failed");
			MsgMgr.getInstance().sendMessage(response);
		}
	}
	
	public void terminate() {}
	
	/**
	 * Joins the names with "|" and no leading separator, because strCon is empty on the first
	 * pass. For example, accounts "a@x" and "b@y" give "a@x|b@y", and no accounts give an empty
	 * string.
	 */
	public String getAccounts(Activity activity) {
		Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
		String strAccounts = new String();
		String strCon = new String();
		for (int i = 0; i < accounts.length; ++i) {
			strAccounts = strAccounts + strCon;
			strAccounts = strAccounts + accounts[i].name;
			strCon = "|";
		}
		return strAccounts;
	}
	
	/**
	 * Runs on an AsyncTask because getToken blocks. Each call sends exactly one response, except
	 * on the user-recoverable path.
	 */
	private void doBackgroundLogin(final String accountName) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
            	// stays a failure with "unknown" unless a branch below sets it
            	int result = MsgLocPlatformLoginResponse.RESULT_FAILED;
            	// Stays empty on every failure path, so failed responses carry an empty token.
            	String token="";
        		String message = "unknown";
        		boolean isUserCanceled = false;
                try {
                	// A null accountName is not caught by this check and goes on to getToken.
                	if("".equals(accountName)){
                		result = MsgLocPlatformLoginResponse.RESULT_FAILED;
                		message = "empty account name";
                	}
                	else{
                		// Only a normal return from getToken reaches the two lines that mark
                		// success.
                		token = GoogleAuthUtil.getToken(m_Activity, accountName, SCOPE);
                		result = MsgLocPlatformLoginResponse.RESULT_OK;
                		message = "success";
                	}
                } catch (GooglePlayServicesAvailabilityException ue) {
                	Log.d(TAG, "GooglePlayServicesAvailabilityException error " + ue.getMessage());
                	ue.printStackTrace();
                	result = MsgLocPlatformLoginResponse.RESULT_FAILED;
                	message = ue.getMessage();
                } catch (UserRecoverableAuthException ue) {
                	// This flag makes the finally block skip the response; on this path the
                	// outcome is produced later by onActivityResult.
                	isUserCanceled = true;
            		result = MsgLocPlatformLoginResponse.RESULT_FAILED;
            		// Launches the recovery screen supplied by the exception under the activity's
            		// recover-from-auth-error request code.
            		m_Activity.startActivityForResult( ue.getIntent(), MagicCardDeluxe.REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
            		ue.printStackTrace();
                } catch (GoogleAuthException ue) {
                	Log.d(TAG, "GoogleAuthException error " + ue.getMessage());
                	ue.printStackTrace();
                	result = MsgLocPlatformLoginResponse.RESULT_FAILED;
                	message = ue.getMessage();
                } catch (IllegalArgumentException ie) {
                	Log.d(TAG, "IllegalArgumentException error ");
                	ie.printStackTrace();
                	result = MsgLocPlatformLoginResponse.RESULT_FAILED;
                	message = ie.getMessage();
                } catch (IOException e) {
                	Log.d(TAG, "IOException");
                	e.printStackTrace();
                	result = MsgLocPlatformLoginResponse.RESULT_FAILED;
                	message = e.getMessage();
                }  finally {
        			Log.d(TAG, "GooglePlusLoginActivity finish result=" + result);
        			if (isUserCanceled) {
        				Log.d(TAG, "GooglePlusLoginActivity finish, user cancel");
        			} else {
        				MsgLocPlatformLoginResponse response = new MsgLocPlatformLoginResponse(result, accountName, token, message);
        				MsgMgr.getInstance().sendMessage(response);
        			}
        		}
                return null;
            }
        }.execute((Void)null);
    }
	
	
	
}
