/*
 * Builds the HTTP endpoint URLs the SDK calls, choosing hosts from the SDK singleton's current
 * family, regional center and HTTPS switch. Every builder except getRealNameAuthURL and
 * getRealNameVerificationURL starts from getHttpHead, so the scheme follows isSwitchHttps at call
 * time. Most hosts are fixed strings; only getCRMApiURL reads the shared static maps of family
 * domain and IDC suffix. Those maps start with built-in values and are replaced by initMaps from
 * the app's manifest meta-data. CRM URLs built before initMaps runs therefore use the defaults,
 * and those built after use the manifest values, process-wide.
 */
package com.syvitia.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.syvitia.sdk.IGGSDKConstant.CDNType;
import com.syvitia.sdk.IGGSDKConstant.IGGAppConfigContentFormat;
import com.syvitia.sdk.IGGSDKConstant.IGGFamily;
import com.syvitia.sdk.IGGSDKConstant.IGGIDC;

import java.util.HashMap;
import java.util.Map;

public class IGGURLHelper {

    private static final String TAG = "IGGURLHelper";

    /**
     * Maps each family to its base domain, which getCRMApiURL appends after an IDC suffix.
     */
    private static Map<IGGSDKConstant.IGGFamily, String> familyHostMap = new HashMap<IGGFamily, String>();
    /**
     * Maps each regional center to a fragment such as "-tw." that sits between "crm" and the
     * family domain.
     */
    private static Map<IGGSDKConstant.IGGIDC, String>    idcSuffixMap  = new HashMap<IGGIDC, String>();

    private static final String realNameVerifyUrl                      = "https://passport.vendor.example/cn/idcard.php";

    /**
     * Manifest meta-data keys read by initMaps; each value replaces the matching map entry.
     */
    public static final String  TW_IDC                                 = "tw_idc";
    public static final String  SG_IDC                                 = "sg_idc";
    public static final String  EU_IDC                                 = "eu_idc";
    public static final String IGG_FAMILY_HOST = "igg_family_host";
    public static final String FP_FAMILY_HOST  = "fp_family_host";

    static {
        familyHostMap.put(IGGFamily.IGG, "vendor.example");
        familyHostMap.put(IGGFamily.FP, "partner.example");

        idcSuffixMap.put(IGGIDC.TW, "-tw.");
        idcSuffixMap.put(IGGIDC.SG, "-sg.");
        idcSuffixMap.put(IGGIDC.EU, "-eu.");
    }

    /**
     * If getApplicationInfo throws NameNotFoundException, the clear calls have not yet run and the
     * defaults remain. Otherwise both maps are cleared first, so a key absent from the meta-data
     * leaves null in place of its default.
     */
    public static void initMaps(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            familyHostMap.clear();
            idcSuffixMap.clear();
            familyHostMap.put(IGGFamily.IGG, applicationInfo.metaData.getString(IGG_FAMILY_HOST));
            familyHostMap.put(IGGFamily.FP, applicationInfo.metaData.getString(FP_FAMILY_HOST));
            idcSuffixMap.put(IGGIDC.TW, applicationInfo.metaData.getString(TW_IDC));
            idcSuffixMap.put(IGGIDC.SG, applicationInfo.metaData.getString(SG_IDC));
            idcSuffixMap.put(IGGIDC.EU, applicationInfo.metaData.getString(EU_IDC));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getDeviceRegisterAPI(String api) {
        StringBuilder builder = new StringBuilder();
        builder.append(getHttpHead());
        if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
            builder.append("push.partner.example");
        } else {
            builder.append("push.vendor.example");
        }

        return builder.toString().concat(api);
    }

    /**
     * The host carries port 9000; family FP picks the partner host, and every other family the
     * vendor host.
     */
    public static String getCGIURL(String api) {
        StringBuilder builder = new StringBuilder();
        builder.append(getHttpHead());
        if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
            builder.append("cgi.partner.example:9000");
        } else {
            builder.append("cgi.vendor.example:9000");
        }

        return builder.toString().concat(api);
    }

    public static String getCRMApiURL() {
        StringBuilder builder = new StringBuilder();
        builder.append(getHttpHead());
        builder.append("crm");

        // Kept when no regional center is set or it matches none of TW, SG, EU or SND.
        String host = ".vendor.example";
        if (IGGSDK.sharedInstance().getRegionalCenter() != null) {
            switch (IGGSDK.sharedInstance().getRegionalCenter()) {
                case TW:
                    if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
                        // Only TW distinguishes family FP; SG and EU always pair their suffix with
                        // the IGG domain.
                        host = idcSuffixMap.get(IGGIDC.TW) + familyHostMap.get(IGGFamily.FP);
                    } else {
                        host = idcSuffixMap.get(IGGIDC.TW) + familyHostMap.get(IGGFamily.IGG);
                    }
                    break;
                case SG:
                    host = idcSuffixMap.get(IGGIDC.SG) + familyHostMap.get(IGGFamily.IGG);
                    break;
                case EU:
                    host = idcSuffixMap.get(IGGIDC.EU) + familyHostMap.get(IGGFamily.IGG);
                    break;
                // SND uses a fixed tail not taken from the maps, so initMaps does not affect it.
                case SND:
                    host = "-snd.vendor.example";
                    break;
                default:
                    break;
            }
        }

        builder.append(host);

        Log.i(TAG,"CRM-Api-Host:" + builder.toString());
        return builder.toString();
    }

    /**
     * STATIC_ADDRESS switches to the partner host only for region TW with family FP.
     * DYNAMIC_ADDRESS ignores both family and region.
     */
    public static String getAppConfigURL(String fileName, IGGAppConfigContentFormat format, CDNType cdnType) {
        StringBuilder appConfigHostBuilder = new StringBuilder();
        switch (cdnType) {
            case STATIC_ADDRESS:
                String host = "config.vendor.example";
                if (IGGSDK.sharedInstance().getRegionalCenter() == IGGSDKConstant.IGGIDC.TW) {
                    if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
                        appConfigHostBuilder.append(getHttpHead()).append("config.partner.example/");
                    } else {
                        appConfigHostBuilder.append(getHttpHead()).append(host);
                    }
                } else {
                    appConfigHostBuilder.append(getHttpHead()).append(host);
                }
                break;
            case DYNAMIC_ADDRESS:
                appConfigHostBuilder.append(getHttpHead()).append("cdn-config.example");
        }

        return buildAppConfigURL(appConfigHostBuilder.toString(), fileName, format);
    }

    /**
     * This overload always uses the config-snd hosts, again switching to the partner host only for
     * region TW with family FP.
     */
    public static String getAppConfigURL(String fileName, IGGAppConfigContentFormat appConfigContentFormat) {
        StringBuilder appConfigHostBuilder = new StringBuilder();
        if (IGGSDK.sharedInstance().getRegionalCenter() == IGGSDKConstant.IGGIDC.TW) {
            if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
                appConfigHostBuilder.append(getHttpHead()).append("config-snd.partner.example/");
            } else {
                appConfigHostBuilder.append(getHttpHead()).append("config-snd.vendor.example");
            }
        } else {
            appConfigHostBuilder.append(getHttpHead()).append("config-snd.vendor.example");
        }

        return buildAppConfigURL(appConfigHostBuilder.toString(), fileName, appConfigContentFormat);
    }

    private static String buildAppConfigURL(String host, String fileName, IGGAppConfigContentFormat appConfigContentFormat) {
        String formatStr = "";
        switch (appConfigContentFormat) {
            case XML:
                formatStr = ".xml";
                break;
            case JSON:
                formatStr = ".json";
                break;
            default:
        }

        return String.format("%s/appconf/%s/%s%s?hv=2", host, IGGSDK.sharedInstance().getGameId(), fileName, formatStr);
    }

    public static String getProductAPI() {
        if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
            return getHttpHead() + "pay.partner.example/api/get_game_card.php";
        } else {
            return getHttpHead() + "pay-fb.vendor.example/api/get_game_card.php";
        }
    }

    /**
     * Channel names are matched case-sensitively and must be non-null, since equals is called on
     * them; any other channel yields "".
     */
    public static String getProductOrderNumberAPI(String iggPaymentChannel) {
        if (iggPaymentChannel.equals("mycard")) {
            if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
                return getHttpHead() + "pay.partner.example/mycard/get_transaction.php";
            } else {
                return getHttpHead() + "pay.payhub.example/mycard/get_transaction.php";
            }
        } else if (iggPaymentChannel.equals("BlueMobile")) {
            if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
                return getHttpHead() + "pay.partner.example/bluemobile/get_transaction.php";
            } else {
                return getHttpHead() + "pay.payhub.example/bluemobile/get_transaction.php";
            }
        } else {
            return "";
        }
    }

    public static String getTranslateAPI(IGGSDKConstant.IGGIDC idc) {
        StringBuilder builder = new StringBuilder();
        String host = "translate.vendor.example";
        builder.append(getHttpHead());
        switch (idc) {
            case TW:
                if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
                    host = "translate-tw.partner.example";
                } else {
                    host = "translate-tw.vendor.example";
                }

                break;
            case SG:
                host = "translate-sg.vendor.example";
                break;
            case EU:
                host = "translate-eu.vendor.example";
                break;
            default:
        }
        builder.append(host);
        builder.append("/api/translate.php");

        return builder.toString();
    }

    public static String getWeiXinPayAPI() {
        if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
            return getHttpHead() + "pay.partner.example/wechat/create_order.php";
        } else {
            return getHttpHead() + "pay.payhub.example/wechat/create_order.php";
        }
    }

    public static String getAlipayAPI() {
        if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
            return getHttpHead() + "pay.partner.example/alipay_mobile/create_order.php";
        } else {
            return getHttpHead() + "pay.payhub.example/alipay_mobile/create_order.php";
        }
    }

    /**
     * The host ends in "/", so api is appended directly after it.
     */
    public static String getWeChatAPI(String api) {
        StringBuilder builder = new StringBuilder();
        builder.append(getHttpHead());
        if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
            builder.append("login-m.partner.example/");
        } else {
            builder.append("login-m.vendor.example/");
        }

        return builder.toString().concat(api);
    }

    /**
     * The default branch builds the same host as PAY_SKYUNION, so any other PayDNS value is routed
     * like PAY_SKYUNION.
     */
    public static String getPayGatewayAPI(IGGSDKConstant.PayDNS payDNS, String api) {
        StringBuilder builder = new StringBuilder();
        switch (payDNS) {
            case PAY_SKYUNION:
                builder.append(getHttpHead());
                if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
                    builder.append("pay.partner.example/");
                } else {
                    builder.append("pay.payhub.example/");
                }
                break;
            case PAY_APP_IGG:
                builder.append(getHttpHead());
                builder.append("pay-app.vendor.example/");
                break;
            default:
                builder.append(getHttpHead());
                if (IGGSDK.sharedInstance().getFamily() == IGGFamily.FP) {
                    builder.append("pay.partner.example/");
                } else {
                    builder.append("pay.payhub.example/");
                }
        }

        return builder.toString().concat(api);
    }

    /**
     * The scheme is read from the singleton on every call, so a change to the switch applies to
     * the next URL built.
     */
    public static String getHttpHead() {
        if (IGGSDK.sharedInstance().isSwitchHttps()) {
            return "https://";
        }
        return "http://";
    }

    /**
     * Always returns an empty string.
     */
    public static String getRealNameAuthURL() {
        StringBuilder builder = new StringBuilder();
        return builder.toString();
    }

    /**
     * Returns a fixed HTTPS URL that ignores the HTTPS switch and the family.
     */
    public static String getRealNameVerificationURL() {
        return realNameVerifyUrl;
    }
}
