/*
 * Sends a ping GET under the v1 prefix through the shared ApiClient and passes the parsed State to
 * a StateCallback. Request and transport failures go to onError, while any response, parsed or
 * not, goes to onSuccess.
 */
package com.syvitia.crm.model.message.status;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.syvitia.crm.model.ApiCallback;
import com.syvitia.crm.model.ApiClient;
import com.syvitia.crm.model.BaseModel;
import com.syvitia.crm.model.bean.ResultData;
import com.syvitia.crm.model.message.bean.State;
import com.syvitia.crm.model.message.callback.StateCallback;

import java.io.IOException;
import java.lang.reflect.Type;

public class MessageStatusModel extends BaseModel {

	public static final String PING_PATH = "/ping";

	/**
	 * Unlike the FAQ fetches, there is no status-list fallback. A body that fails to parse leaves
	 * stateResultData null, and that null still goes through handleResultData. Whatever it returns
	 * is passed to onSuccess, so callers must accept a null State.
	 */
	public void ping(final StateCallback stateCallback) {
		try {
			ApiClient.getInstance().get("/v1", PING_PATH, getHeaders(), null, new ApiCallback() {
				@Override
				public void onResponse(String result) {
					Gson gson = new Gson();
					ResultData<State> stateResultData = null;

					try {
						Type type = new TypeToken<ResultData<State>>() {}.getType();
						stateResultData = gson.fromJson(result, type);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}

					State state = handleResultData(stateResultData);
					stateCallback.onSuccess(state);
				}

				@Override
				public void onFailure(Exception exception) {
					stateCallback.onError(exception);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			stateCallback.onError(e);
		}
	}

}
