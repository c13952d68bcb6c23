/*
 * Binds the current session's account to other credentials: an existing or new account name and
 * password, a guest device key, a Google token, WeChat, Amazon, Facebook and VK. Each public
 * method builds a parameter map, sends it through a new IGGService or IGGLoginService, and in the
 * asynchronous callback turns the service error or JSON reply into one listener call carrying a
 * success flag and codes. Every method except checkDeviceIDBind reads
 * IGGAccountSession.currentSession for the access key while building its request, so a session
 * must exist first. Several success paths also set that session's bound flag. The Google path
 * fetches an OAuth token off the main thread before handing it to the shared third-party bind
 * routine.
 */
package com.syvitia.sdk.account;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGLoginService;
import com.syvitia.sdk.service.IGGService;
import com.syvitia.util.MD5;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields; each call creates its own service object, so an instance keeps no state
 * between binds and results arrive only through the listener passed to that call.
 */
public class IGGAccountBind {
    private static final String TAG = "IGGAccountBind";
    public static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
    /**用户需处理Google授权问题时startActivityForResult使用的请求码*/
    public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
    public static final int REQUEST_CODE_GOOGLEAUTHEXCEPTION = 1003;

    /**
     * Used by bindToExistingAccount and bindToNewAccount; errCode is either a mapped "B" code,
     * "B000" for an unreadable reply, or a numeric code as text, and errStr is empty except on the
     * parse-failure path.
     */
    public interface IGGBindListener {
        void onBindFinished(boolean success, String errCode, String errStr);
    }

    /**
     * Used by the Google, Facebook and shared third-party paths; isBindConflict is true only for
     * service error codes 10023 or 10024, and the third flag is true only when Google asked the
     * user to resolve an auth problem.
     */
    public interface BindListener {
        void onBindFinished(boolean success, boolean isBindConflict, boolean userRecoverableAuthException);
    }

    public interface BindWeChatListener {
        void onBindFinished(boolean success, String errCode, String errStr);
    }

    public interface BindAmazonListener {
        void onBindFinished(boolean success, String errCode, String errStr);
    }

    /**
     * Receives bindAssessKeytoDevice results, where errCode is a server code as text, or "1" and
     * "0" for success and failure of an accepted request.
     */
    public interface BindDeviceListener {
        void onBindFinished(boolean success, String errCode, String errStr);
    }

    /**
     * On success errStr carries the device ID that was checked, not a message.
     */
    public interface checkDeviceIDBindListener {
        void onBindFinished(boolean success, String errCode, String errStr);
    }

    /**
     * errStr is null on transport, server-code and parse failures, and a short message when the
     * server reply was read.
     */
    public interface BindVKListener {
        void onBindFinished(boolean success, String errCode, String errStr );
    }


    /**
     * Looks up whether a guest device key is known to the server by sending b_key and s_type
     * "guest". Codes passed back: "400" on a transport error, "401" for a nonzero server errCode
     * or a missing JSON field, "0" with the device ID when result["0"].return is "0", otherwise
     * "1" with the returned value. Example: {"errCode":"0","result":{"0":{"return":"0"}}} gives
     * onBindFinished(true, "0", deviceID).
     */
    public void checkDeviceIDBind(String deviceID,IGGAccountBind.checkDeviceIDBindListener listener) {
        String url = IGGURLHelper.getCGIURL("/public/GetMIDBy3rdId");
        Map<String, String> params = new HashMap<String, String>();
        Log.i(TAG,"checkDeviceIDBind b_key:" +deviceID);
        params.put("b_key", deviceID);
        params.put("s_type", "guest");

        IGGService iggService = new IGGService();
        iggService.CGIGeneralRequest(url, params, new IGGService.CGIRequestListener() {
            @Override
            public void onCGIRequestFinished(IGGError error, JSONObject jData, String responseString) {
                // The service error is checked first, so jData is never read when the request
                // failed.
                if (error.isOccurred()) {
                    listener.onBindFinished(false, "400",  "");
                    return;
                }
                String codeDescription  = "";
                String ret = "";
                String errCode = "";
                try
                {
                    errCode = jData.getString("errCode");
                    Log.i("bindAssessKeytoDevice","errCode:" +errCode);


                    if(Integer.parseInt(errCode)==0)
                    {
                        JSONObject result = jData.getJSONObject("result");
                        JSONObject zeroObject = result.getJSONObject("0");

                        ret = zeroObject.getString("return");
                        Log.i("bindAssessKeytoDevice","check result:" +ret);
                        // Only the literal "0" counts as success here; any other value, such as
                        // "1", is handed back unchanged as errStr with code "1".
                        if(ret!=null&&ret.equals("0")) {

                            listener.onBindFinished(true,"0", deviceID);
                        } else {
                            listener.onBindFinished(false,"1",ret);

                        }
                    }else {
                        codeDescription = "server error";
                        listener.onBindFinished(false, "401", codeDescription);
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.e(TAG, codeDescription);
                    listener.onBindFinished(false, "401", "The errCode field is missing within the JSON object");
                }

            }
        });

    }

    /**
     * Binds the current session's account to the guest key checkID with a signed request. m_key is
     * the current time in milliseconds as decimal text, and m_data is the lowercase hex MD5 of
     * access key, checkID, enhanced secret key, m_key and "guest" joined without separators.
     * Example: access key "a", checkID "b", secret "s" and m_key "123" sign the string
     * "abs123guest".
     */
    public void  bindAssessKeytoDevice(String openUdid,String checkID, IGGAccountBind.BindDeviceListener listener) {
        String url = IGGURLHelper.getCGIURL("/public/BindToIggByKey");
        // Computed once so that the same text goes into both the signature and the m_key
        // parameter; two separate clock reads could differ.
        String m_key = System.currentTimeMillis() + "";
        String source = IGGAccountSession.currentSession.getAccesskey()  + checkID + IGGSDK.sharedInstance().getEnhancedSecretKey()
                + m_key + "guest";
        // Locale.US keeps the lowercasing independent of the device's language settings.
        String m_data = new MD5().getMD5ofStr(source).toLowerCase(Locale.US);
        Map<String, String> params = new HashMap<String, String>();
        params.put("signed_key", IGGAccountSession.currentSession.getAccesskey());
        params.put("b_key", checkID);
        params.put("s_type", "guest");
        params.put("m_key", m_key);
        params.put("m_data", m_data);
        params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
        Log.i(TAG," b_key:" +checkID);
        IGGService iggService = new IGGService();
        iggService.CGIGeneralRequest(url, params, new IGGService.CGIRequestListener() {
            @Override
            public void onCGIRequestFinished(IGGError error, JSONObject jData, String responseString) {
                if (error.isOccurred()) {

                    listener.onBindFinished(false, "400",  "");
                    return;
                }
                String codeDescription  = "";
                String ret = "";
                String errCode = "";
                try
                {
                    errCode = jData.getString("errCode");
                    Log.i("bindAssessKeytoDevice","errCode:" +errCode);
                    int _errCode = Integer.parseInt(errCode);
                    boolean isSuccess = false;
                    // Known server codes get a fixed description while keeping their own number as
                    // errCode; only case 0 can report success.
                    switch (_errCode) {
                        case 100011:
                            codeDescription = "get_iggid_by_key:iggid is empty";
                            errCode = "100011";
                            break;
                        case 100001:
                            codeDescription = "Error parameter:signed_key";
                            errCode = "100001";
                            break;
                        case 100002:
                            codeDescription = "Error parameter:b_key";
                            errCode = "100002";
                            break;
                        case 100003:
                            codeDescription = "Error parameter:s_type";
                            errCode = "100003";
                            break;

                        case 100005:
                            codeDescription = "The parameters are not supported";
                            errCode = "100005";
                            break;
                        case 100006:
                            codeDescription = "Error parameter:m_key";
                            errCode = "100006";
                            break;
                        case 100007:
                            codeDescription = "Error parameter:m_data";
                            errCode = "100007";
                            break;
                        case 100008:
                            codeDescription = "valid data:m_valid_key";
                            errCode = "100008";
                            break;
                        case 100015:
                            codeDescription = "GetMIDBy3rdId:Users already bind to igg";
                            errCode = "100015";
                            break;
                        // errCode 0 only means the request was accepted; the outcome is
                        // result["0"].return, where "1" gives (true, "1", "success") and anything
                        // else gives (false, "0", "fail"). This is the opposite sense from
                        // checkDeviceIDBind, where "0" means success.
                        case 0:
                            JSONObject result = jData.getJSONObject("result");
                            JSONObject zeroObject = result.getJSONObject("0");
                            ret = zeroObject.getString("return");
                            Log.i("bindAssessKeytoDevice","check result:" +ret);
                            if(ret!=null&&ret.equals("1")) {
                                isSuccess = true;
                                errCode = "1";
                                codeDescription = "success";
                            }else {
                                errCode = "0";
                                codeDescription = "fail";
                            }
                            break;

                        // Unlisted codes pass through as text with an empty description.
                        default:
                            errCode = _errCode + "";
                            break;
                    }
                    listener.onBindFinished(isSuccess, errCode, codeDescription);
                } catch (JSONException e)
                {
                    e.printStackTrace();

                    Log.e(TAG, codeDescription);
                    // A reply missing errCode or the nested result fields is reported as code
                    // "100016", which none of the server cases above produce.
                    listener.onBindFinished(false, "100016", "The errCode field is missing within the JSON object");
                }

            }
        });
    }

    /**
    * bind to an existing account with the provided IGG ID and password
    *
    */
    public void bindToExistingAccount(String IGGId, String password, IGGBindListener listener) {
        // Sends the account name, password and device model together with the session access key
        // and game id.
        String url = IGGURLHelper.getCGIURL("/public/GuestBindParentAccountByKey");
        Map<String, String> params = new HashMap<String, String>();
        params.put("access_key", IGGAccountSession.currentSession.getAccesskey());
        params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
        params.put("m_device_type", android.os.Build.MODEL);
        params.put("m_name", IGGId);
        params.put("m_pass", password);

        IGGService iggService = new IGGService();
        iggService.CGIRequest(url, params, new IGGService.CGIRequestListener() {
            @Override
            public void onCGIRequestFinished(IGGError error, JSONObject jData, String responseString) {
                if (error.isOccurred()) {
                    int errorCode = error.getErrorCode();
                    String errCode;
                    // Maps service error codes to SDK codes: 100042 to B101, 100043 to B201,
                    // 100045 to B202, and 100031 or 100032 to B102; any other code is passed on as
                    // decimal text, and errStr is always empty on this path.
                    switch (errorCode) {
                        case 100042:
                            errCode = "B101";
                            break;
                        case 100043:
                            errCode = "B201";
                            break;
                        case 100045:
                            errCode = "B202";
                            break;
                        case 100031:
                        case 100032:
                            errCode = "B102";
                            break;
                        default:
                            errCode = String.valueOf(errorCode);
                            break;
                    }
                    listener.onBindFinished(false, errCode, "");
                    return;
                }
                String codeDescription = "";
                try {
                    //取得JSON对象中的返回值
                    boolean status = jData.getInt("return") == 1 ? true : false;
                    String errCode = error.getErrorCode() + "";
                    listener.onBindFinished(status, errCode, codeDescription);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,"The errCode field is missing within the JSON object");
                    listener.onBindFinished(false, "B000",
                            "The errCode field is missing within the JSON object");
                }

            }
        });
    }

    /**
    * bind to an new account with a new IGG ID,password and email
    *
    */
    public void bindToNewAccount(String IGGId, String password, String email, IGGBindListener listener) {
        // Creates a new account from name, password and email and links the current session to it
        // through the access key.
        String url = IGGURLHelper.getCGIURL("/public/CreateIGGAccountByKey");
        Map<String, String> params = new HashMap<String, String>();
        params.put("access_key", IGGAccountSession.currentSession.getAccesskey());
        params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
        params.put("m_name", IGGId);
        params.put("m_pass", password);
        // The same password goes in both m_pass and m_pass2, so the two fields always match.
        params.put("m_pass2", password);
        params.put("email", email);

        IGGService iggService = new IGGService();
        iggService.CGIRequest(url, params, new IGGService.CGIRequestListener() {
            @Override
            public void onCGIRequestFinished(IGGError error, JSONObject jData, String responseString) {

                if (error.isOccurred()) {
                    int errorCode =error.getErrorCode();
                    String errCode;
                    // Only 100012 (to B103) and 100014 (to B104) are remapped; other codes pass
                    // through as decimal text.
                    switch (errorCode) {
                        case 100012:
                            errCode = "B103";
                            break;
                        case 100014:
                            errCode = "B104";
                            break;
                        default:
                            errCode = String.valueOf(errorCode);
                            break;
                    }
                    listener.onBindFinished(false, errCode, "");
                } else {
                    String codeDescription = "";
                    try {
                        //取得JSON对象中的返回值
                        boolean status = jData.getInt("return") == 1 ? true : false;
                        String errCode = error.getErrorCode() + "";
                        listener.onBindFinished(status, errCode, codeDescription);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG,"The errCode field is missing within the JSON object");
                        listener.onBindFinished(false, "B000", "The errCode field is missing within the JSON object");
                    }
                }
            }
        });
    }



    /**
     * get a Google token for the given account in the background, then bind it to the current session
     */
    public void bindToGooglePlay(String email, final Activity context, final BindListener listener){
        // GoogleAuthUtil.getToken blocks on network access and may not run on the main thread, so
        // the token is fetched in doInBackground and the result is handled in onPostExecute on the
        // main thread.
        @SuppressWarnings("unchecked")
        AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Log.i(TAG, "bindToGooglePlay email:" + email + " | context:" + IGGSDK.sharedInstance().getApplication());
                    String scopesnew = "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile";

                    String token = GoogleAuthUtil.getToken(IGGSDK.sharedInstance().getApplication(),
                            email, scopesnew);

                    // Invalidating right after fetching clears the cached token so the next call
                    // gets a fresh one; the string already obtained is still returned and sent to
                    // the server.
                    GoogleAuthUtil.invalidateToken(IGGSDK.sharedInstance().getApplication(), token);
                    return token;
                } catch (GooglePlayServicesAvailabilityException e) {
                    e.printStackTrace();
                } catch (UserRecoverableAuthException e) {
                    // Starts the recovery screen supplied by the exception on the given activity
                    // with request code 1002 and returns a marker string; nothing here retries, so
                    // what follows is up to the caller's onActivityResult.
                    context.startActivityForResult(e.getIntent(), REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                    return "UserRecoverableAuthException";
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {

                // A null result means the token fetch failed, the marker string means the user was
                // sent to recovery, and any other string is used as the token.
                if (result != null) {
                    String googlePlayToken = (String) result;
                    if (googlePlayToken.equals("UserRecoverableAuthException")) {
                        listener.onBindFinished(false, false, true);
                    } else {
                        bindThirdAccount("googleplus", googlePlayToken, listener);
                    }
                } else {
                    listener.onBindFinished(false, false, false);
                }
            }
        };
        // The single null argument is ignored, since doInBackground reads nothing from its params.
        task.execute((Void) null);
    }



    /**
     * Shared by the Google path: sends the access key, platform name and token through
     * thirdAccountBind. Success needs errCode "0" and success "1" in the returned map; error codes
     * 10023 or 10024 set the conflict flag, and every other failure reports (false, false, false).
     */
    private void bindThirdAccount(String platform, String platformKey ,final BindListener listener) {
        IGGLoginService loginService = new IGGLoginService();
        loginService.thirdAccountBind(IGGAccountSession.currentSession.getAccesskey(), platform, platformKey, new IGGLoginService.LoginOperationListener() {
            @Override
            public void onLoginOperationFinished(IGGError error, Map<String, Object> loginParams) {

                if (error.isOccurred()) {
                    if (error.getErrorCode() == 10024 || error.getErrorCode() == 10023) {
                        listener.onBindFinished(false, true, false);
                    } else {
                        listener.onBindFinished(false, false, false);
                    }
                } else {
                    String ret = "";
                    // The map values are cast to String; an absent errCode is treated as failure
                    // rather than parsed.
                    String errCode = (String) loginParams.get("errCode");
                    if (errCode == null) {
                        listener.onBindFinished(false, false, false);
                        return;
                    }
                    if(errCode.equals("0"))
                    {
                        ret = (String) loginParams.get("success");
                        if(ret.equals("1")) {
                            // The bound flag is set before the listener runs, so the listener
                            // already sees the session as bound.
                            IGGAccountSession.currentSession.setHasBind(true);
                            listener.onBindFinished(true, false, false);
                        } else {
                            listener.onBindFinished(false, false, false);
                        }
                    } else {
                        listener.onBindFinished(false, false, false);
                    }
                }

            }
        });
    }

    /**
     * Binds a WeChat authorization code to the current session. Service errors map 402 to "1",
     * 200242 to "2" and 500 to "3", each with a message; other codes pass through as text with an
     * empty message.
     */
    public void bindToWeChat(String code, final BindWeChatListener listener) {
        IGGLoginService loginService = new IGGLoginService();

        loginService.weChatAccountBind(IGGAccountSession.currentSession.getAccesskey(), code, new IGGLoginService.LoginOperationListener(){
            @Override
            public void onLoginOperationFinished(IGGError error, Map<String, Object> loginParams) {
                if (error.isOccurred()) {
                    String errString = "";
                    String errCode = "";
                    int errorCode = error.getErrorCode();
                    // The map is read for logging even on the error path, so the service has to
                    // supply a non-null map with its errors.
                    Object responseErrCode = loginParams.get("errCode");
                    Log.e(TAG, "errCode："+responseErrCode);
                    switch (errorCode) {
                        case 402:
                            errString = "invalid wechat auth code, maybe it's expired";
                            errCode = "1";
                            break;
                        case 500:
                            errString = "an exception happened, check underlying error for detail";
                            errCode = "3";
                            break;
                        case 200242:
                            errString = "the wechat account had been bound to anoter IGG Id";
                            errCode = "2";
                            break;

                        default:
                            errCode = errorCode +"";
                            break;
                    }
                    listener.onBindFinished(false, errCode, errString);
                } else {
                    // Success needs errCode "0" and success "1"; every other reply gives (false,
                    // "", "") with no code or message.
                    String ret = "";
                    String errCode = (String) loginParams.get("errCode");
                    if (errCode == null)
                    {
                        listener.onBindFinished(false, "", "");
                        return;
                    }
                    if(errCode.equals("0"))
                    {
                        ret = (String) loginParams.get("success");
                        if(ret.equals("1")) {
                            IGGAccountSession.currentSession.setHasBind(true);
                            listener.onBindFinished(true, "0", "bind success");
                        } else {
                            listener.onBindFinished(false, "", "");
                        }
                    } else {
                        listener.onBindFinished(false, "", "");
                    }
                }

            }
        });
    }

    /**
     * Follows the same flow and code mapping as bindToWeChat, using the Amazon bind call and
     * Amazon wording in the messages.
     */
    public void bindToAmazonCount(String code, final BindAmazonListener listener) {
        IGGLoginService loginService = new IGGLoginService();

        loginService.amazonAccountBind(IGGAccountSession.currentSession.getAccesskey(), code, new IGGLoginService.LoginOperationListener(){
            @Override
            public void onLoginOperationFinished(IGGError error, Map<String, Object> loginParams) {
                if (error.isOccurred()) {
                    String errString = "";
                    String errCode = "";
                    int errorCode = error.getErrorCode();
                    Object responseErrCode = loginParams.get("errCode");
                    Log.e(TAG, "errCode："+responseErrCode);
                    switch (errorCode) {
                        case 402:
                            errString = "invalid amazon auth code, maybe it's expired";
                            errCode = "1";
                            break;
                        case 500:
                            errString = "an exception happened, check underlying error for detail";
                            errCode = "3";
                            break;
                        case 200242:
                            errString = "the amazon account had been bound to anoter IGG Id";
                            errCode = "2";
                            break;

                        default:
                            errCode = errorCode +"";
                            break;
                    }
                    listener.onBindFinished(false, errCode, errString);
                } else {
                    String ret = "";
                    String errCode = (String) loginParams.get("errCode");
                    if (errCode == null) {
                        listener.onBindFinished(false, "", "");
                        return;
                    }
                    if(errCode.equals("0"))
                    {
                        ret = (String) loginParams.get("success");
                        if(ret.equals("1")) {
                            IGGAccountSession.currentSession.setHasBind(true);
                            listener.onBindFinished(true, "0", "bind success");
                        } else {
                            listener.onBindFinished(false, "", "");
                        }
                    } else {
                        listener.onBindFinished(false, "", "");
                    }
                }

            }
        });
    }

    /**
     * Follows the same flow as bindThirdAccount with the platform name "Facebook"; the Google path
     * sends "googleplus" in lowercase instead.
     */
    public void facebookBind(String token,BindListener listener) {
        IGGLoginService loginService = new IGGLoginService();
        loginService.thirdAccountBind(IGGAccountSession.currentSession.getAccesskey(), "Facebook", token, new IGGLoginService.LoginOperationListener() {
            @Override
            public void onLoginOperationFinished(IGGError error, Map<String, Object> loginParams) {
                if (error.isOccurred()) {
                    if (error.getErrorCode() == 10024 || error.getErrorCode() == 10023) {
                        listener.onBindFinished(false, true, false);
                    } else {
                        listener.onBindFinished(false, false, false);
                    }
                } else {
                    String ret = "";
                    String errCode = (String) loginParams.get("errCode");
                    if (errCode == null) {
                        listener.onBindFinished(false, false, false);
                        return;
                    }
                    if(errCode.equals("0"))
                    {
                        ret = (String) loginParams.get("success");
                        if(ret.equals("1")) {
                            IGGAccountSession.currentSession.setHasBind(true);
                            listener.onBindFinished(true, false, false);
                        } else {
                            listener.onBindFinished(false, false, false);
                        }
                    } else {
                        listener.onBindFinished(false, false, false);
                    }
                }
            }
        });
    }

    /**
     * Sends a GET with access key, VK key and id and game id to the VK connect path built by
     * getWeChatAPI. Success needs errCode 0, result["0"].iggid equal to the session's IGG id, and
     * hasbind "1". Example: iggid "7" with session id "7" and hasbind "0" gives code "1002" "bind
     * failed"; iggid "8" gives "1001".
     */
    public void bindVKAccount(String platformKey,String platformId, final BindVKListener bindVKListener){
        Map<String, String> params = new HashMap<String, String>();
        params.put("access_key", IGGAccountSession.currentSession.getAccesskey());
        params.put("platform_key", platformKey);
        params.put("platform_id", platformId);
        params.put("m_game_id", IGGSDK.sharedInstance().getGameId());

        IGGService iggService = new IGGService();
        iggService.CGIGeneralGetRequest(IGGURLHelper.getWeChatAPI("/vk/connect"), params, new IGGService.CGIRequestListener() {
            @Override
            public void onCGIRequestFinished(IGGError error, JSONObject jData, String responseString) {
                if (error.isOccurred()) {
                    // A transport error is reported as "404" with a null message.
                    bindVKListener.onBindFinished(false, "404", null);
                    return;
                }
                String codeDescription = "";
                String errCode = "";
                String iggID = "";
                String hasbind = "";
                try {
                    errCode = jData.getString("errCode");
                    Log.i("bindVKAccount", "errCode:" + errCode);
                    // errStr is read before the errCode check, so a reply without errStr fails in
                    // the catch as "401" even when errCode is present.
                    codeDescription = jData.getString("errStr");
                    Log.i("bindVKAccount", "codeDescription:" + codeDescription);

                    if (Integer.parseInt(errCode) == 0) {
                        JSONObject result = jData.getJSONObject("result");
                        JSONObject zeroObject = result.getJSONObject("0");
                        hasbind = zeroObject.getString("hasbind");
                        iggID = zeroObject.getString("iggid");
                        boolean isBindSuccess = false;
                        String myIggId = IGGAccountSession.currentSession.getIGGId();

                        if (iggID.equals(myIggId)) {
                            if (hasbind != null && hasbind.equals("1")) {
                                codeDescription = "bind successful";
                                isBindSuccess = true;
                            } else {
                                errCode = "1002";
                                codeDescription = "bind failed";
                            }
                        } else {
                            errCode = "1001";
                            codeDescription = "bind failed. VK account has Bound";
                        }
                        // Unlike the other paths, the flag is set to the outcome either way, so a
                        // failed VK bind clears a bound flag set earlier.
                        IGGAccountSession.currentSession.setHasBind(isBindSuccess);
                        bindVKListener.onBindFinished(isBindSuccess, errCode, codeDescription);
                    } else {
                        // A nonzero server code is passed on as is, and the errStr read above is
                        // not forwarded.
                        bindVKListener.onBindFinished(false, errCode, null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    errCode = "401";
                    Log.e("bindVKAccount", "errCode:" + errCode);
                    // Any missing field in the reply or its nested result ends here with "401" and
                    // a null message.
                    bindVKListener.onBindFinished(false, "401", null);
                }
            }
        });
    }



}
