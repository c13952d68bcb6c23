/*
 * Talks to the promotion server. initialize gathers device identifiers and the advertising id;
 * then loadShowcase, onDismiss and onDismissForever each send a GET request whose URL buildUrl
 * assembles from those identifiers and an action name. The Android id, MAC and IMEI are read at
 * once, while the advertising id is fetched on a new thread and handed back through a Handler,
 * whose handleMessage calls the initialization listener whether or not the fetch worked. The
 * request methods should run after that callback so the query carries the advertising id. Replies
 * are JSON with an integer "error" field, and results reach listeners as a string code, "0"
 * meaning success.
 */
package com.syvitia.sdk.promotion;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.promotion.listener.IGGInitializationListener;
import com.syvitia.sdk.promotion.listener.IGGShowcaseLoadingListener;
import com.syvitia.sdk.promotion.listener.IGGShowcaseOperationListener;
import com.syvitia.sdk.promotion.model.IGGPromotionReward;
import com.syvitia.sdk.promotion.model.IGGShowcase;
import com.syvitia.sdk.service.IGGService;
import com.syvitia.util.DeviceUtil;
import com.syvitia.util.MD5;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To contact with AppPromotion server and retrieve/post promotion-related information.
 * <p>
 * In proper time a new instance of {@link IGGPromotionService} should be created to load
 * application showcase from AppPromotion server.
 */
public class IGGPromotionService {

	private static final String TAG = "IGGPromotionService";

	private String gameId;
	private String IGGId;
	private String advertisingId;
	private String mac;
	private String imei;
	private String androidId;
	private Context context;

	public IGGPromotionService(String gameId, String IGGId) {
		this.gameId = gameId;
		this.IGGId = IGGId;
	}

	public void initialize(final Context ctx, final IGGInitializationListener listener) {
		this.context = ctx;

		try {
			// A failed lookup falls back to an empty string so buildUrl still has a value to hash.
			androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			androidId = "";

			Log.w(TAG, "Failed to get androidId");
			e.printStackTrace();
		}

		String m = DeviceUtil.getLocalMacAddress(ctx);
		// A null or empty MAC or IMEI is stored as "" for the same reason.
		mac = TextUtils.isEmpty(m) ? "" : m;

		String i = DeviceUtil.getImei(ctx);
		imei = TextUtils.isEmpty(i) ? "" : i;

		// A Handler built with no Looper argument binds to the calling thread's looper, so
		// initialize must run on a thread that has one, and the listener is called back on that
		// thread.
		final Handler handler = new ResultHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					advertisingId = (String) msg.obj;
				}
				listener.onInitializeFinished(IGGPromotionService.this);
			}
		};

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Exception exception = null;
				try {
					// getAdvertisingIdInfo blocks and is not allowed on the main thread, which is
					// why it runs on this worker thread.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
					String advertisingId = adInfo.getId();
					
					Message msg = new Message();
					msg.what = 0;
					msg.obj = advertisingId;
					handler.sendMessage(msg);
					
				} catch (IllegalStateException | GooglePlayServicesRepairableException | IOException
						| GooglePlayServicesNotAvailableException e) {
					exception = e;
				}
				if (exception != null) {
					// Message 1 leaves advertisingId unchanged but still makes the handler call
					// the listener, so initialization always reports finishing after one of the
					// caught failures.
					handler.sendEmptyMessage(1);

					Log.w(TAG, "failed to get adId");
					exception.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Loads the promotion showcase if any.
	 * <p>
	 * This operation will fail if the device is unavailable to network when
	 * this method is called.
	 * 
	 * @param listener
	 */
	public void loadShowcase(final IGGShowcaseLoadingListener listener) {
		new IGGService().getRequest(buildUrl("fetch-promotion"), null,
				new IGGService.GeneralRequestListener() {
			@Override
			public void onGeneralRequestFinished(IGGError error, Integer respCode, String data) {
				if (error.isOccurred()) {
					// "B001" marks a transport failure and carries the underlying exception's
					// message.
					listener.onShowcaseLoaded(null, "B001", error.getOriginal().getMessage());
				} else {
					try {
						JSONObject root = new JSONObject(data);
						int errorCode = root.getInt("error");
						if (errorCode != 0) {
							String errStr;
							// Server code 30001 is reported as "B101"; any other non-zero code is
							// passed on as its decimal string, for example 40002 becomes "40002",
							// with the server's "msg" text.
							switch (errorCode) {
							case 30001:
								errStr = "B101";
								break;
							default:
								errStr = String.valueOf(errorCode);
								break;
							}
							Log.w(TAG, data);
							listener.onShowcaseLoaded(null, errStr, root.getString("msg"));
							return;
						}

						// Every field read below must be present in "result"; a missing one throws
						// JSONException and the listener gets "B000".
						JSONObject res = root.getJSONObject("result");
						IGGPromotionReward reward = new IGGPromotionReward();
						reward.setPointsAwarded(res.getInt("points"));
						reward.setRewardName(res.getString("point_name"));

						IGGShowcase showcase = new IGGShowcase();
						showcase.setId(res.getInt("id"));
						showcase.setTitle(res.getString("title"));
						showcase.setContent(res.getString("content"));
						showcase.setBannerImageURL(res.getString("img"));
						showcase.setReward(reward);
						showcase.setTargetApp(res.getString("target_app_sign"));
						showcase.setTargetURL(res.getString("click_url"));

						// Success is signalled by code "0" and an empty message, together with the
						// built showcase.
						listener.onShowcaseLoaded(showcase, "0", "");
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onShowcaseLoaded(null, "B000", e.getMessage());
					}
				}
			}
		});
	}
	
	/**
	 * To inform the server that the showcase has been dismissed by the user.
	 * 
	 * @param showcase
	 * @param operationListener
	 */
	public void onDismiss(IGGShowcase showcase, final IGGShowcaseOperationListener operationListener) {

		HashMap<String, String> params = new HashMap<>();
		// Only the showcase id is added to the common query, so showcase must not be null.
		params.put("id", String.valueOf(showcase.getId()));
		
		// Sent with the "close" action; "B002" means the server rejected it.
		new IGGService().getRequest(buildUrl("close"), params,
				new IGGService.GeneralRequestListener() {
			@Override
			public void onGeneralRequestFinished(IGGError error, Integer respCode, String data) {
				// operationListener may be null; every callback is guarded, so the request is
				// still sent without one.
				if (error.isOccurred()) {
					if (operationListener != null) {
						operationListener.onFinished("B001", error.getOriginal().getMessage());
					}
				} else {
					try {
						JSONObject root = new JSONObject(data);
						int errorCode = root.getInt("error");
						if (errorCode != 0) {
							if (operationListener != null) {
								operationListener.onFinished("B002", root.getString("msg"));
							}
						} else {
							if (operationListener != null) {
								operationListener.onFinished("0", "");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (operationListener != null) {
							operationListener.onFinished("B000", e.getMessage());
						}
					}
				}
			}
		});
	}
	
	/**
	 * To inform the server that the showcase has been dismissed by the user
	 * forever and no more showcase will be shown.
	 * 
	 * @param showcase
	 * @param operationListener
	 */
	public void onDismissForever(IGGShowcase showcase, final IGGShowcaseOperationListener operationListener) {

		HashMap<String, String> params = new HashMap<>();
		params.put("id", String.valueOf(showcase.getId()));
		
		// Same flow and codes as onDismiss, but with the "ignore" action.
		new IGGService().getRequest(buildUrl("ignore"), params,
				new IGGService.GeneralRequestListener() {
			@Override
			public void onGeneralRequestFinished(IGGError error, Integer respCode, String data) {
				if (error.isOccurred()) {
					if (operationListener != null) {
						operationListener.onFinished("B001", error.getOriginal().getMessage());
					}
				} else {
					try {
						JSONObject root = new JSONObject(data);
						int errorCode = root.getInt("error");
						if (errorCode != 0) {
							if (operationListener != null) {
								operationListener.onFinished("B002", root.getString("msg"));
							}
						} else {
							if (operationListener != null) {
								operationListener.onFinished("0", "");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (operationListener != null) {
							operationListener.onFinished("B000", e.getMessage());
						}
					}
				}
			}
		});
	}

	/**
	 * To make a unified full path string of AppPromotion request.
	 *
	 * @param action action
	 *
	 * @return The full request URL, or {@code null} on failure.
	 */
	private String buildUrl(String action) {
		try {
			MD5 md5 = new MD5();
			// Each device identifier is joined with a fixed suffix and MD5-hashed before being put
			// in the query; gameId, user id, advertising id and action are sent as they are.
			String query = "gid=" + gameId + "&uid=" + IGGId + "&adid=" + advertisingId + "&action=" + action
					+ "&pcfm=" + md5.getMD5ofStr(mac + "SALT_PLACEHOLDER")
					+ "&pcfi=" + md5.getMD5ofStr(imei + "SALT_PLACEHOLDER")
					+ "&apc=" + md5.getMD5ofStr(androidId + "SALT_PLACEHOLDER")
					+ "&platform=android";

			// The host depends on the SDK family, one for FP and another for every other family;
			// both share the path and the scheme prefix from IGGURLHelper.
			String url = (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP
					? IGGURLHelper.getHttpHead() + "app-promotion.partner.example" : IGGURLHelper.getHttpHead() + "app-promotion.vendor.example")
					+ "/app-install/client-api.php";

			// The result has the form url?query, with the query built above.
			return String.format("%s?%s", url, query);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Adds nothing to Handler; initialize subclasses it anonymously to override handleMessage.
	 */
	private static class ResultHandler extends Handler {

	}

}
