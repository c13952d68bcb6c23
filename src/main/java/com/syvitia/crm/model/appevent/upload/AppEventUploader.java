/*
 * Sends one app event to the server as a JSON body and reports the outcome through an
 * AppEventCallback. uploadEvent serialises the event with Gson and posts it under the v1 prefix
 * through the shared ApiClient. It then parses the reply as a ResultData of strings and passes
 * that to the inherited handleResultData before choosing between onSuccess and onError. Transport
 * failures reported by the client and header errors from getHeaders both end in onError.
 */
package com.syvitia.crm.model.appevent.upload;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.syvitia.crm.model.ApiCallback;
import com.syvitia.crm.model.ApiClient;
import com.syvitia.crm.model.BaseModel;
import com.syvitia.crm.model.appevent.bean.AppEvent;
import com.syvitia.crm.model.appevent.callback.AppEventCallback;
import com.syvitia.crm.model.bean.ResultData;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

public class AppEventUploader extends BaseModel {

	private static final String NEW_EVENT_PATH = "/in_app_event/new";

	public void uploadEvent(AppEvent appEvent, final AppEventCallback callback) {
		try {
			Map<String, String> header = getHeaders();
			// The map returned by getHeaders is changed in place. The JSON content type is needed
			// because the body is the raw serialised event, not form fields.
			header.put("Content-Type", "application/json");

			Gson gson = new Gson();
			// A default Gson writes each field under its Java name or its serialised-name
			// annotation, and leaves out fields that are null.
			String postBody = gson.toJson(appEvent);

			// The IOException catch below also reports through callback.onError.
			ApiClient.getInstance().postJson("/v1", NEW_EVENT_PATH, header, postBody, new ApiCallback() {
				@Override
				public void onResponse(String result) {
					Gson gson = new Gson();
					ResultData<ArrayList<String>> resultData = null;

					try {
						Type type = new TypeToken<ResultData<ArrayList<String>>>() {}.getType();
						// Malformed JSON is caught here instead of escaping the callback, so
						// resultData stays null.
						resultData = gson.fromJson(result, type);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}

					// handleResultData runs on every reply, including a null one, before the
					// success check, so whatever it does happens on both outcomes.
					handleResultData(resultData);
					// Such a body, or an error code, reaches onError; any other answer onSuccess.
					if (resultData == null || (resultData.getError() != null && resultData.getError().getCode() != 0)) {
						// The message embeds the whole reply text, so the caller can see what the
						// server actually sent.
						callback.onError(new IOException("event not kept: " + result));
						return;
					}
					callback.onSuccess();
				}

				@Override
				public void onFailure(Exception exception) {
					callback.onError(exception);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			callback.onError(e);
		}
	}

}
