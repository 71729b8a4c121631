// Stand-in replacement for xUtils 2 (com.lidroid.xutils), written for this project: only the members its callers use.
package com.lidroid.xutils.exception;

/** A failed request: a connection error or an HTTP error status. */
public class HttpException extends Exception {
	public HttpException(Throwable cause) {
		super(cause);
	}

	public HttpException(String message) {
		super(message);
	}
}
