package com.syvitia.crm.model;

import com.syvitia.crm.IGGCRM;
import com.syvitia.crm.IGGCRMDelegate;
import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.model.bean.ResultData;

import java.util.HashMap;
import java.util.Map;

/**
 * What the CRM models share: the player's headers and the reading of a ResultData.
 */
public class BaseModel {

	/**
	 * The game, player and device the request is for, from the CRM delegate.
	 */
	protected Map<String, String> getHeaders() {
		// The delegate must be set before any request; if it is null, the next line throws
		// NullPointerException.
		IGGCRMDelegate delegate = IGGCRM.getIGGCRMDelegate();
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Gameid", delegate.getGameId());
		headers.put("Iggid", delegate.getIGGId());
		headers.put("Accesskey", delegate.getAccesskey());
		headers.put("Deviceid", delegate.getDeviceRegisterId());
		return headers;
	}

	/**
	 * The data when the answer's error code is 0; null, with the error logged, when the code is
	 * another or nothing could be parsed.
	 */
	protected <T> T handleResultData(ResultData<T> resultData) {
		if (resultData == null) {
			return null;
		}
		// A missing error object counts as success, so the data is returned even then, and it may
		// itself be null.
		if (resultData.getError() != null && resultData.getError().getCode() != 0) {
			IGGLogUtils.printInfo("error " + resultData.getError().getCode() + ": " + resultData.getError().getMessage());
			return null;
		}
		return resultData.getData();
	}

	/**
	 * Raw-typed variant for callers without a type argument; the rules are the same as above.
	 */
	protected Object handleResult(ResultData resultData) {
		return handleResultData(resultData);
	}
}
