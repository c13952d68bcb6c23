package com.syvitia.crm.model.bean;

/**
 * Envelope of every v1 answer: {"error":{"code":0,"message":""},"data":...}. Code 0 means the data
 * is the answer; any other code names what went wrong.
 */
public class ResultData<T> {

	/**
	 * error may be absent; BaseModel treats a missing error like code 0.
	 */
	private Error error;
	private T data;

	public Error getError() {
		return error;
	}

	public T getData() {
		return data;
	}

	/**
	 * Inside ResultData this name hides java.lang.Error.
	 */
	public static class Error {
		private int code;
		private String message;

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}
}
