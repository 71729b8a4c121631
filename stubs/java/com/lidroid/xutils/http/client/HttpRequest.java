// Stand-in replacement for xUtils 2 (com.lidroid.xutils), written for this project: only the members its callers use.
package com.lidroid.xutils.http.client;

/** Holds the request methods. */
public class HttpRequest {
	public enum HttpMethod {
		GET, POST
	}
}
