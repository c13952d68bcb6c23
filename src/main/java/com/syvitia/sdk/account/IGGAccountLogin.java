/*
 * Runs account login and registration against the SDK's backend. Each method builds a request,
 * either an IGGLoginInfo or a parameter map, and hands it to IGGLoginService or IGGService with a
 * callback. In that callback the method either stores a new IGGAccountSession in the shared static
 * IGGAccountSession.currentSession or invalidates it, and then reports to the caller's listener.
 * login is the entry point: it restores the saved session, switches to a Facebook login when the
 * delegate's token doesn't match that session, verifies a valid session, and otherwise falls back
 * to a guest login. Every new session gets its expiry string from getExpireTime, and the server is
 * sent the same keep time in seconds.
 */
package com.syvitia.sdk.account;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.syvitia.sdk.DeviceIdsManager;
import com.syvitia.sdk.IGGAppProfile;
import com.syvitia.sdk.IGGDeviceStorage;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.bean.IGGLoginInfo;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGLoginService;
import com.syvitia.sdk.service.IGGService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields, so an instance can be created for each call. All shared state lives in
 * IGGAccountSession.currentSession and the SDK singletons.
 */
public class IGGAccountLogin {
	public static final String TAG = "IGGLogin";
	/**
	 * Thirty days in seconds (30 × 24 × 3600 = 2,592,000). The same value is sent to the server as
	 * the keep time and used by getExpireTime for the local expiry. It is public and not final, so
	 * changing it affects both for every later call.
	 */
	public static int ACCESS_KEY_EXPIRED_IN = 30 * 24 * 3600;

	/**
	 * These codes are handed to IGGError.businessError for errors raised on the client side, as
	 * opposed to errors reported by the server.
	 */
	private static final int ERROR_GOOGLE_TOKEN_MISSING = 200003;
	private static final int ERROR_GUEST_LOGIN = 200010;
	private static final int ERROR_DEVICE_ID_MISSING = 200002;
	private static final int ERROR_RESPONSE_PARSE = 200003;
	private static final int ERROR_THIRD_PARTY_LOGIN = 200001;
	private static final int ERROR_LOGIN_REJECTED = 200005;
	private static final int ERROR_IGG_ID_MISSING = 200006;

	/**
	 * The restored session is used without a null check, so restoreAsCurrent must return an object
	 * even when nothing is stored. The delegate may be null, in which case only the local-session
	 * path runs.
	 */
	public void login(final LoginListener listener, LoginDelegate delegate) {
		Log.i(TAG, "Attempt to restore session from local storage");
		final IGGAccountSession session = IGGAccountSession.restoreAsCurrent();
		if(delegate != null) {
			// A Facebook token from the delegate takes priority over the stored session when the
			// stored session is of another login type or belongs to another Facebook user.
			IGGFaceBookPlatformAccessToken facebookToken = delegate.thirdPlatformAccessToken();
			if(facebookToken != null) {
				if(session.getLoginType() != IGGSDKConstant.IGGLoginType.FACEBOOK) {
					//如果所保存的session和当前session的类型不同,需要想facebook重新登陆
					IGGAccountSession.invalidateCurrentSession();
					loginWithFacebook(facebookToken.getUserID(), facebookToken.getTokenString(), listener);
					return;
				} else if(!facebookToken.getUserID().equals(session.getThirdPlatformId())) {
					//fb登陆类型人员id不同的话,重新进行登陆
					IGGAccountSession.invalidateCurrentSession();
					loginWithFacebook(facebookToken.getUserID(), facebookToken.getTokenString(), listener);
					return;
				}
			}
		}
		
		// A locally valid session is still checked through verifyIfNeed. The listener hears
		// onLocalSessionExpired if either flag is set; otherwise it gets a success, and only after
		// that is the last-login time updated.
		if(session.isValid()) {
			Log.i(TAG, "Session fetched from local storage is valid:");
			session.dumpToLogCat();
			
			session.verifyIfNeed(new IGGAccountSession.IGGSessionListener() {
				@Override
				public void onSessionExpired(boolean isExpiredOrInvalid,
						boolean isInvalid, IGGAccountSession session) {
					if(isExpiredOrInvalid || isInvalid) {
						listener.onLocalSessionExpired(true, session);
					} else {
						listener.onLoginFinished(IGGError.NoneError(), session);
						IGGAppProfile.sharedInstance().updateLastLoginTime();
					}
					
				}

			});
		} else {
			// Any other restored session leads to a guest login with the device identity. Only
			// exceptions thrown while starting it are turned into an ERROR_GUEST_LOGIN error with
			// a null session.
			Log.i(TAG, "Session fetched from local storage is valid. Trying to login as guest with device identifier");
			try {
				loginAsGuest(new IGGDeviceGuest(), listener);
			} catch (Exception e) {
				listener.onLoginFinished(IGGError.businessError(e, ERROR_GUEST_LOGIN), null);
			}
		}
	}
	
	/**
	 * Resolves the guest ID in this order: the guest's own identifier; if that throws, an ID
	 * derived from the device UID JSON in device storage; if still null or empty, a fresh UUID
	 * from DeviceIdsManager, which is stored in device storage and registered with the SDK.
	 */
	public void loginAsGuest(final IGGGuest guest, final LoginListener listener) {
		IGGDeviceStorage deviceStorage = new IGGDeviceStorage(IGGSDK.sharedInstance().getApplication());
		String strTerminalID = deviceStorage.currentDeviceUID();
		IGGLoginInfo loginInfo = new IGGLoginInfo();
		String strGuestId = "";
		try {
			strGuestId = guest.getIdentifier();
		} catch (Exception e) {
			e.printStackTrace();
			IGGSDK.IGGDeviceIdInfo idResult = IGGSDK.IGGDeviceIdInfo.fromJson(strTerminalID);
			strGuestId = idResult.toGuestDeviceId();
		}

		if(strGuestId == null || strGuestId.equals("")) {
			Log.i("loginAsGuest", "uuid as deviceid ");
			DeviceIdsManager idsManager = new DeviceIdsManager(IGGSDK.sharedInstance()
					.getApplication());
			IGGSDK.IGGDeviceIdInfo idResult = new IGGSDK.IGGDeviceIdInfo();
			idResult.uuid = idsManager.obtainUUID();
			strGuestId = idResult.toGuestDeviceId();
			deviceStorage.setDeviceUID(idResult.toJson());
			IGGSDK.sharedInstance().setDeviceRegisterId(idResult);
		}

		// Reached only if even the UUID fallback produced nothing. The listener then gets
		// ERROR_DEVICE_ID_MISSING and no request is sent.
		if(strGuestId == null || strGuestId.equals("")) {
			listener.onLoginFinished(IGGError.businessError(new Exception("DeviceId is null"), ERROR_DEVICE_ID_MISSING), null);
			return;
		}
		loginInfo.setGuest(strGuestId);

		// The expiry is computed before the request is sent, so the session's expiry counts from
		// send time, not from when the response arrives.
		final String strexpireTime = getExpireTime();
		Log.i("GuestLoginOperation", "expireTime：" + strexpireTime);
		// The request key is the current time in milliseconds, written as a decimal string.
		loginInfo.setKey(System.currentTimeMillis()+"");
		loginInfo.setKeepTime(ACCESS_KEY_EXPIRED_IN);
		loginInfo.setGameId(IGGSDK.sharedInstance().getGameId());

		new IGGLoginService().guestLogin(loginInfo, new IGGLoginService.LoginOperationListener() {
			@Override
			public void onLoginOperationFinished(IGGError error, Map<String, Object> resultDic) {
				if(error.isOccurred()) {
					listener.onLoginFinished(error, IGGAccountSession.invalidateCurrentSession());
				} else {
					// On success the response map must hold String values under "login", "IggId"
					// and "hasbind". Each is cast and compared by calling equals on it, so a
					// missing key throws inside this callback.
					if(!((String) resultDic.get("login")).equals("1")) {
						Exception exceptionS = new Exception("Login failed: login:" + resultDic.get("login"));
						listener.onLoginFinished(IGGError.businessError(exceptionS	, ERROR_LOGIN_REJECTED), IGGAccountSession.invalidateCurrentSession());
					} else if(((String) resultDic.get("IggId")).equals("")) {
						Exception exceptionIggId = new Exception("Login failed: IGGID no value");
						listener.onLoginFinished(IGGError.businessError(exceptionIggId ,ERROR_IGG_ID_MISSING), IGGAccountSession.invalidateCurrentSession());
					} else {
						boolean hasBind = false;
						if(((String) resultDic.get("hasbind")).equals("1")) {
							hasBind = true;
						}
						// A guest session records the server's bind flag and empty strings for
						// both third-party fields.
						IGGAccountSession.currentSession = IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.GUEST, resultDic.get("IggId").toString(), (String) resultDic.get("AccessKey"), hasBind, strexpireTime, "","");

						// A non-empty uuid from the server is written into the SDK's registered
						// device ID object in place. It is also stored as JSON in device storage
						// and given to DeviceIdsManager, so later guest logins resolve the same
						// identity.
						String strUuid = (String) resultDic.get("uuid");
						if(strUuid != null && !strUuid.equals("")) {
							IGGSDK.IGGDeviceIdInfo idResultNew = IGGSDK.sharedInstance().getDeviceRegisterId();
							idResultNew.uuid = strUuid;
							deviceStorage.setDeviceUID(idResultNew.toJson());
							DeviceIdsManager idsManager = new DeviceIdsManager(IGGSDK.sharedInstance().getApplication());
							idsManager.setUUID(strUuid);
						}
						// Here the last-login time is updated before the listener is notified, the
						// reverse of the order used in login.
						IGGAppProfile.sharedInstance().updateLastLoginTime();
						listener.onLoginFinished(error, IGGAccountSession.currentSession);
					}
				}
			}
		});

	}

	
	/**
	 * 第三方账户登陆
	 * @param platformKey
	 * @param platformId
	 * @param listener
	 */
	public void loginWithFacebook(String platformKey, final String platformId, final LoginListener listener) {
		// platformId is sent as rd_access_key and platformKey as the info's platform ID. Both are
		// also passed into the new session in that order, after the expiry.
		IGGLoginInfo thirdPartyLoginInfo = new IGGLoginInfo();
		final String strexpireTime = getExpireTime();
		Log.i("GuestLoginOperation", "expireTime：" + strexpireTime);
		thirdPartyLoginInfo.setKeepTime(ACCESS_KEY_EXPIRED_IN);
		thirdPartyLoginInfo.setGameId(IGGSDK.sharedInstance().getGameId());
		thirdPartyLoginInfo.setRd_access_key(platformId);

		thirdPartyLoginInfo.setPlatformId(platformKey);
		thirdPartyLoginInfo.setType("Facebook");
		// The flag value 1 is passed as it stands, and the type string "Facebook" selects the
		// platform.
		thirdPartyLoginInfo.setFlag(1);
		try{
			new IGGLoginService().thirdFacebookAccountLogin(thirdPartyLoginInfo, new IGGLoginService.LoginOperationListener() {
				@Override
				public void onLoginOperationFinished(IGGError error, Map<String, Object> resultDic) {
					// A successful third-party login always creates a session marked as bound
					// (true), whatever the response says. Any error invalidates the current
					// session and passes the result to the listener.
					if(error.isNone()) {
						IGGAccountSession.currentSession = IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.FACEBOOK,
								(String)resultDic.get("IggId"), resultDic.get("AccessKey").toString(), true,
								strexpireTime, platformId, platformKey);
						listener.onLoginFinished(error, IGGAccountSession.currentSession);
					} else {
						listener.onLoginFinished(error, IGGAccountSession.invalidateCurrentSession());
					}
				}
			});
		} catch(Exception e){
			listener.onLoginFinished(IGGError.businessError(e, ERROR_THIRD_PARTY_LOGIN), null);
		}
		
	}
	
	/**
	 * 微信登陆
	 * @param authCode
	 * @param listener
	 */
	public void loginWithWeChat(String authCode, final LoginListener listener) {
		// Unlike the Facebook path, no platform ID, flag or access key is set. The server resolves
		// the account from the authorization code alone.
		IGGLoginInfo thirdPartyLoginInfo = new IGGLoginInfo();
		thirdPartyLoginInfo.setGameId(IGGSDK.sharedInstance().getGameId());
		thirdPartyLoginInfo.setType("WeChat");
		thirdPartyLoginInfo.setAuthCode(authCode);

		final String strexpireTime = getExpireTime();
		Log.i("loginWithWeChat", "expireTime：" + strexpireTime);
		thirdPartyLoginInfo.setKeepTime(ACCESS_KEY_EXPIRED_IN);


		try{
			new IGGLoginService().thirdWechatAccountLogin(thirdPartyLoginInfo, new IGGLoginService.LoginOperationListener() {
				@Override
				public void onLoginOperationFinished(IGGError error, Map<String, Object> resultDic) {
					if(error.isNone()) {
						// The session takes its third-party key from the response's "platformUid"
						// and has a null third-party ID.
						IGGAccountSession sessionLogin = IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.WECHAT,
								(String)resultDic.get("IggId"), resultDic.get("AccessKey").toString(), true,
								strexpireTime, null, (String)resultDic.get("platformUid"));

						// The raw "wechat_info" string is attached as extra data before the
						// session is published to currentSession. As a result, the current session
						// is never seen without it.
						HashMap<String, String> extra = new HashMap<String, String>();
						extra.put("wechat_info", (String)resultDic.get("wechat_info"));
						sessionLogin.setExtra(extra);

						IGGAccountSession.currentSession = sessionLogin;
						listener.onLoginFinished(error, IGGAccountSession.currentSession);
					} else {
						listener.onLoginFinished(error, IGGAccountSession.invalidateCurrentSession());
					}
				}
			});
		} catch(Exception e){
			listener.onLoginFinished(IGGError.businessError(e, ERROR_THIRD_PARTY_LOGIN), null);
		}
	}
	
	/**
	 * 亚马逊登陆
	 * @param authCode
	 * @param listener
	 */
	public void loginWithAmazon(String authCode, final LoginListener listener) {
		// Follows the same request and response handling as loginWithWeChat, with type "Amazon"
		// and no extra data on the session.
		IGGLoginInfo thirdPartyLoginInfo = new IGGLoginInfo();
		thirdPartyLoginInfo.setGameId(IGGSDK.sharedInstance().getGameId());
		thirdPartyLoginInfo.setType("Amazon");
		thirdPartyLoginInfo.setAuthCode(authCode);

		final String strexpireTime = getExpireTime();
		Log.i("loginWithAmazon", "expireTime：" + strexpireTime);
		thirdPartyLoginInfo.setKeepTime(ACCESS_KEY_EXPIRED_IN);

		try{
			new IGGLoginService().thirdAmazonAccountLogin(thirdPartyLoginInfo, new IGGLoginService.LoginOperationListener() {
				@Override
				public void onLoginOperationFinished(IGGError error, Map<String, Object> resultDic) {
					if(error.isNone()) {
						IGGAccountSession.currentSession = IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.AMAZON,
								(String)resultDic.get("IggId"), resultDic.get("AccessKey").toString(), true,
								strexpireTime, null, (String)resultDic.get("platformUid"));

						listener.onLoginFinished(error, IGGAccountSession.currentSession);
					} else {
						listener.onLoginFinished(error, IGGAccountSession.invalidateCurrentSession());
					}
				}
			});
		} catch(Exception e){
			listener.onLoginFinished(IGGError.businessError(e, ERROR_THIRD_PARTY_LOGIN), null);
		}
	}
	
	/**
	 * VK 转 IGGSDK 自己 账号
	 * @param platformKey
	 * @param platformId
	 * @param listener
	 */
	public void loginVKAccount(String platformKey, String platformId, final LoginListener listener) {
		// Each empty argument is rejected before any network call, with its own message but the
		// same ERROR_THIRD_PARTY_LOGIN code. Both checks also treat null as empty.
		if(platformKey == null || platformKey.equals("")) {
			Exception exception = new Exception("platformKey is empty");
			listener.onLoginFinished(IGGError.businessError(exception, ERROR_THIRD_PARTY_LOGIN), null);
		} else if(platformId == null || platformId.equals("")) {
			Exception exception = new Exception("platformId is empty");
			listener.onLoginFinished(IGGError.businessError(exception, ERROR_THIRD_PARTY_LOGIN), null);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			// Sends the access key of the current session, so a session must already exist in
			// currentSession before this call.
			params.put("access_key", IGGAccountSession.currentSession.getAccesskey());
			params.put("platform_key", platformKey);
			params.put("platform_id", platformId);
			params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
			String url = IGGURLHelper.getWeChatAPI("/vk/connect");
			new IGGService().CGIGeneralGetRequest(url, params, new IGGService.CGIRequestListener() {
				@Override
				public void onCGIRequestFinished(IGGError error, JSONObject json, String plainResponseBody) {
					if(error.isOccurred()) {
						listener.onLoginFinished(error, IGGAccountSession.invalidateCurrentSession());
					} else {
						try{
							Log.e("LoginVKAccount", "====================================");
							// The server returns errCode as a string. It is parsed to an int: 0
							// means success, and any other value becomes a remote error carrying
							// errStr and that code.
							String errCode = json.getString("errCode");
							Log.i("LoginVKAccount", "errCode:" + errCode);

							String codeDescription = json.getString("errStr");
							Log.i("LoginVKAccount", "codeDescription:" + codeDescription);


							int errorCode = Integer.parseInt(errCode);
							if(errorCode == 0) {
								// The account data sits under the key "0" of the "result" object.
								// Only a "hasbind" value of exactly "1" marks the session as
								// bound.
								JSONObject result = json.getJSONObject("result");
								JSONObject zeroObject = result.getJSONObject("0");
								String strIggId = zeroObject.getString("iggid");
								String PlatformUid = zeroObject.getString("platformUid");
								Boolean Hasbind = false;
								String strHasbind = zeroObject.getString("hasbind");

								if(strHasbind!=null && strHasbind.equals("1")) {
									Hasbind = true;
								}

								String AccessKey = zeroObject.getString("access_key");
								IGGAccountSession.currentSession = IGGAccountSession.quickCreate(
										IGGSDKConstant.IGGLoginType.VK,
										strIggId, AccessKey, Hasbind ,getExpireTime(), platformKey, PlatformUid);
								listener.onLoginFinished(error, IGGAccountSession.currentSession);
							}else {
								// A server-side rejection reports a null session but, unlike a
								// transport error, leaves currentSession untouched.
								listener.onLoginFinished(IGGError.remoteError(new Exception(codeDescription), errorCode), null);
							}

						} catch(JSONException e){
							e.printStackTrace();
							// A response missing any expected key ends here with
							// ERROR_RESPONSE_PARSE.
							listener.onLoginFinished(IGGError.businessError(new Exception(e), ERROR_RESPONSE_PARSE), null);
						}

					}
				}
			});
		}
		
	}
	
	/**
	 * GooglePlay账号登陆
	 * @param accountName
	 * @param activity
	 * @param listener
	 */
	public void loginWithGooglePlay(final String accountName, final Activity activity, final SwitchLoginListener listener) {
        // GoogleAuthUtil.getToken expects "oauth2:" followed by space-separated scope URLs, so the
        // two scopes are joined with a single space.
        final String scopes = "oauth2:https://www.googleapis.com/auth/plus.me" + " " + "https://www.googleapis.com/auth/userinfo.profile";
        // Fetching the token blocks on the network, so doBackground runs it off the main thread.
        // onPostExecute then continues on the main thread with the result.
        new AsyncTask<Object, Integer, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					String token = null;
					Log.i("loginWithGooglePlay", accountName + scopes
							+ activity.getApplicationContext());
					token = GoogleAuthUtil.getToken(
							activity.getApplicationContext(), accountName,
							scopes);
					Log.i("loginWithGooglePlay", "get google play account token");
					// The token is invalidated in the Google auth cache right after it is fetched,
					// so the next call gets a new token. The fetched string is still returned and
					// sent to the server.
					GoogleAuthUtil.invalidateToken(activity.getApplicationContext(), token);
					Log.i("loginWithGooglePlay", "GoogleAuthUtil.invalidateToken");
					return token;
				} catch (GooglePlayServicesAvailabilityException playEx) {
					Log.e("loginWithGooglePlay", "GooglePlayServicesAvailabilityException: "+playEx.getMessage());
				} catch (UserRecoverableAuthException userAuthEx) {
					// Start the user recoverable action using the intent returned by
					// getIntent()
					activity.startActivityForResult(
							userAuthEx.getIntent(),
							IGGAccountBind.REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
					// After starting the recovery screen, this sentinel string tells onPostExecute
					// to stop without calling the listener. The caller must retry once that
					// activity returns a result.
					return "UserRecoverableAuthException";

				} catch (GoogleAuthException fatalException) {
					Log.e("loginWithGooglePlay", "GoogleAuthException: "+fatalException.getMessage());
				} catch (IOException e) {
					Log.e("loginWithGooglePlay", "IOException: "+e.getMessage());
				} catch (IllegalArgumentException e) {
					Log.e("loginWithGooglePlay", "IllegalArgumentException: "+e.getMessage());
				} catch (SecurityException e) {
					Log.e("loginWithGooglePlay", "SecurityException: "+e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("loginWithGooglePlay", "Exception: "+e.getMessage());
					e.printStackTrace();
				}
				Log.i("loginWithGooglePlay", "========null========");
				// Every other failure is only logged and yields null, which onPostExecute reports
				// as ERROR_GOOGLE_TOKEN_MISSING.
				return null;
			}

			@Override
			protected void onPostExecute(Object obj) {
				if (null != obj) {
					String token = (String) obj;
					if(token.equals("UserRecoverableAuthException")) {
						return;
					}
					IGGLoginInfo thirdPartyLoginInfo = new IGGLoginInfo();
					thirdPartyLoginInfo.setGooglePlusToken(token);
					Log.i("loginWithGooglePlay", "IGGSDK.sharedInstance().getDeviceRegisterId(): "+IGGSDK.sharedInstance().getDeviceRegisterId());

					// The SDK must already hold a registered device ID, for example one set by an
					// earlier guest login, because it is used here without a null check.
					thirdPartyLoginInfo.setGuest(IGGSDK.sharedInstance().getDeviceRegisterId().toGuestDeviceId());
					thirdPartyLoginInfo.setKey(System.currentTimeMillis() + "");
					thirdPartyLoginInfo.setGameId(IGGSDK.sharedInstance().getGameId());
					thirdPartyLoginInfo.setKeepTime(ACCESS_KEY_EXPIRED_IN);

					final String strexpireTime = getExpireTime();

					//Google play thirdParty login
					try{
						new IGGLoginService().thirdAccountLogin(thirdPartyLoginInfo,new IGGLoginService.LoginOperationListener() {
							@Override
							public void onLoginOperationFinished(IGGError error, Map<String, Object> resultDic) {
								// A Google Play session is stored only when there is no error and
								// "login" equals "1"; both failure branches invalidate the current
								// session. Every call in this method passes false as
								// hasUserBindSystem.
								if (error.isNone()) {
									if (((String) resultDic.get("login")).equals("1")) {
										HashMap<String, String> extra = new HashMap<String, String>();
										// The account name is kept in the session's extra data
										// under "email", so it can be read back after login.
										extra.put("email", accountName);


										IGGAccountSession session = IGGAccountSession.quickCreate(
												IGGSDKConstant.IGGLoginType.GOOGLE_PLAY,
												(String) resultDic.get("IggId"),
												resultDic.get("AccessKey").toString(),
												true, strexpireTime, "", "");
										session.setExtra(extra);
										IGGAccountSession.currentSession = session;

										listener.onSwitchLoginFinished(error, IGGAccountSession.currentSession, false);
										IGGAppProfile.sharedInstance().updateLastLoginTime();
									} else {
										listener.onSwitchLoginFinished(error, IGGAccountSession.invalidateCurrentSession(), false);
									}
								} else {
									listener.onSwitchLoginFinished(error, IGGAccountSession.invalidateCurrentSession(), false);
								}
							}
						});
					} catch(Exception e){
						// Exceptions thrown while starting the request are reported with the
						// ERROR_GUEST_LOGIN code.
						listener.onSwitchLoginFinished(IGGError.businessError(e, ERROR_GUEST_LOGIN), null, false);
						e.printStackTrace();
					}

				} else {
					Exception exception = new Exception("google token is null");
					listener.onSwitchLoginFinished(IGGError.businessError(exception, ERROR_GOOGLE_TOKEN_MISSING), null, false);
				}
			}
		}.execute((Void) null);

	}
	
	/**
	 * IGG账号登陆
	 * @param strUName
	 * @param strUPass
	 * @param listener
	 */
	public void loginWithIGGAccount(String strUName, String strUPass, final IGGLoginListener listener) {
		// The password is sent as m_pass, and the keep time is sent in seconds as a decimal
		// string, for example "2592000".
		String url = IGGURLHelper.getCGIURL("/public/igg_login");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
		params.put("m_name", strUName);
		params.put("m_pass", strUPass);
		params.put("m_keeptime", ACCESS_KEY_EXPIRED_IN+"");
		final String strexpireTime = getExpireTime();
		new IGGService().CGIRequestForFlatStruct(url, params, new IGGService.CGIRequestListener() {			
			@Override
			public void onCGIRequestFinished(IGGError error, JSONObject json, String response) {
				if(error.isOccurred()) {
					// A transport error is reported as "B000" with a null message and invalidates
					// the current session.
					listener.onLoginFinished(IGGAccountSession.invalidateCurrentSession(), "B000", null);
				} else {
					try {
						int loginSuccess = json.getInt("login");
						if(loginSuccess != 1) {
							// The error code is read from the raw response body instead of the
							// parsed json object. Codes 100005 and 100006 map to "B101"; any other
							// code is passed as its decimal text, so 100007 becomes "100007".
							int nErrorCode = new JSONObject(response).getInt("errCode");
							
							String strErrorCode = "";
							switch (nErrorCode) {
							case 100005:
							case 100006:
								strErrorCode = "B101";
								break;

							default:
								strErrorCode = nErrorCode+"";
								break;
							}
							listener.onLoginFinished(IGGAccountSession.invalidateCurrentSession(), strErrorCode, "");
						} else {
							IGGAccountSession.currentSession = IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.IGG,
									json.get("iggid").toString(), (String)json.get("access_key"), true,
									strexpireTime, "", "");
							
							// Success is reported as "0", and the last-login time is updated after
							// the listener has run.
							listener.onLoginFinished(IGGAccountSession.currentSession, "0", "");
							IGGAppProfile.sharedInstance().updateLastLoginTime();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						// A response missing "login", "iggid" or "access_key", or without errCode,
						// is reported as "B001" with the JSON exception's message.
						listener.onLoginFinished(IGGAccountSession.invalidateCurrentSession(), "B001", e.getMessage());
					}
				}
				
			}
		});
	}
	
	/**
	 * 注册IGG账号
	 * @param strUName
	 * @param strUPass
	 * @param listener
	 */
	public void registerIGGAccount(String strUName, String strUPass, String email, final IGGRegisterListener listener) {
		// Delegates with isSaveSession false, so this overload never replaces currentSession.
		registerIGGAccount(strUName,strUPass,email,false,listener);
	}

	/**
	 * 注册IGG账号,并将会话保存到当前的Session中
	 * @param strUName
	 * @param strUPass
	 * @param email
	 * @param isSaveSession 是否将会话保存到当前的Session中
	 * @param listener
	 */
	public void registerIGGAccount(String strUName, String strUPass, String email, final boolean isSaveSession, final IGGRegisterListener listener) {
		String url = IGGURLHelper.getCGIURL("/public/igg_register");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
		params.put("m_name", strUName);
		params.put("m_pass", strUPass);
		// The same password is sent twice, as m_pass and as m_pass2.
		params.put("m_pass2", strUPass);
		params.put("email", email);
		params.put("m_keeptime", ACCESS_KEY_EXPIRED_IN+"");
		final String strexpireTime = getExpireTime();
		new IGGService().CGIRequestForFlatStruct(url, params, new IGGService.CGIRequestListener() {
			@Override
			public void onCGIRequestFinished(IGGError error, JSONObject json, String response) {
				if(error.isOccurred()) {
					// "0" stands in for the IGG ID in every failure report, so callers must check
					// errorCode rather than the ID. A transport error gives a null code and
					// message.
					listener.onRegisterFinished("0", null, null);
				} else {
					try {
						int nSuccess = json.getInt("login");
						if(nSuccess != 1) {
							
							int nErrorCode = new JSONObject(response).getInt("errCode");

							String strErrorCode = "";
							// Maps server codes to client codes. For example, 100003 gives "B101",
							// 100005 gives "B102", 100009 gives "B103" and 100012 gives "B104". An
							// unmapped code such as 100010 is passed as "100010".
							switch (nErrorCode) {
							case 100002:
							case 100003:
								strErrorCode = "B101";
								break;
							case 100005:
								strErrorCode ="B102";
								break;
							case 100008:
							case 100009:
								strErrorCode ="B103";
								break;
							case 100011:
							case 100012:
							case 100013:
								strErrorCode = "B104";
								break;
							default:
								strErrorCode = nErrorCode+"";
								break;
							}
							listener.onRegisterFinished("0", strErrorCode, "");
						} else {

							if(isSaveSession){
								IGGAccountSession.currentSession = IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.IGG,
										json.get("iggid").toString(), (String)json.get("access_key"), true,
										strexpireTime, "", "");
							}
							// The new IGG ID and "0" are reported whether or not a session was
							// saved.
							listener.onRegisterFinished(json.get("iggid").toString(), "0", "");
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onRegisterFinished("0", "B001", e.getMessage());
					}
				}
				
			}
		});
	}
	
	/**
	 * Example: the offset is 2,592,000 × 1000L = 2,592,000,000 ms. That exceeds the int maximum of
	 * 2,147,483,647, and the long literal keeps the product from overflowing. The date is
	 * formatted in the device's default time zone.
	 */
	public static String getExpireTime() {
		// Force into US-Style DateTime Format
		SimpleDateFormat mformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return mformat.format(new Date().getTime()+ACCESS_KEY_EXPIRED_IN* 1000L);
	}
	
	/**
	 * 切换账号登陆监听
	 */
	public interface SwitchLoginListener {
		/**
		 * 登陆结束回调
		 * @param error 错误信息
		 * @param session 会话sessin
		 * @param hasUserBindSystem 是否被系统定为
		 */
		public void onSwitchLoginFinished(IGGError error, IGGAccountSession session, boolean hasUserBindSystem);
	}
	
	/**
	 * IGG账号登陆监听
	 *
	 */
	public interface IGGLoginListener {
		/**
		 * errorCode is "0" on success, "B000" for a transport failure, "B001" for a parse failure,
		 * "B101" for a mapped login error, and otherwise the server's numeric code as text. The
		 * session passed on failure is the invalidated one returned by invalidateCurrentSession.
		 */
		public void onLoginFinished(IGGAccountSession sessions, String errorCode, String errMessage);
	}
	
	/**
	 * IGG账号注册监听
	 *
	 */
	public interface IGGRegisterListener {
		/**
		 * On failure iggId is "0". errorCode is null for a transport failure, "B001" for a parse
		 * failure, a mapped "B10x" code, or the server's numeric code as text.
		 */
		public void onRegisterFinished(String iggId, String errorCode, String errMessage);
	}

}
