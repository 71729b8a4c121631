// Stand-in replacement for xUtils 2 (com.lidroid.xutils), written for this project: only the members its callers use.
package com.lidroid.xutils.http;

/** A successful answer: result is the response body. */
public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
