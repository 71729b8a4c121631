// Stand-in replacement for xUtils 2 (com.lidroid.xutils), written for this project: only the members its callers use.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

import java.util.LinkedHashMap;
import java.util.Map;

/** The headers and the body of a request. */
public class RequestParams {
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private HttpEntity bodyEntity;

	public void addHeader(String name, String value) {
		// A repeated name replaces the earlier value here; xUtils 2's addHeader keeps both.
		headers.put(name, value);
	}

	public void setBodyEntity(HttpEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public HttpEntity getBodyEntity() {
		return bodyEntity;
	}
}
