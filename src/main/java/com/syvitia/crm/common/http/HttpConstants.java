/*
 * Holds the Content-Type header name and the multipart and JSON content-type values used when
 * building requests.
 */
package com.syvitia.crm.common.http;

public class HttpConstants {

	public interface HeaderNames {

		String contentTypeHeader = "Content-Type";

	}

	public interface ContentTypes {

		String multipartFormData = "multipart/form-data";

		String applicationJson = "application/json";
	}
}
