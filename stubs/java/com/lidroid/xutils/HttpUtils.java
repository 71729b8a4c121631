// Stand-in replacement for xUtils 2 (com.lidroid.xutils), written for this project: only the members its callers use.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Sends a request on a background thread and calls back on the main thread. */
public class HttpUtils {

	/**
	 * Returns nothing, while xUtils 2's send returns an HttpHandler through which the caller can
	 * cancel the request.
	 */
	public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod(method.name());
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					if (params != null) {
						for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
							conn.setRequestProperty(header.getKey(), header.getValue());
						}
						if (params.getBodyEntity() != null) {
							conn.setDoOutput(true);
							OutputStream out = conn.getOutputStream();
							params.getBodyEntity().writeTo(out);
							out.close();
						}
					}
					final int code = conn.getResponseCode();
					InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
					final String body = in == null ? "" : readAll(in);
					if (code >= 200 && code < 300) {
						mainHandler.post(new Runnable() {
							@Override
							@SuppressWarnings("unchecked")
							public void run() {
								callBack.onSuccess(new ResponseInfo<T>((T) body));
							}
						});
					} else {
						final String msg = "HTTP " + code + " " + conn.getResponseMessage();
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								callBack.onFailure(new HttpException(msg), msg);
							}
						});
					}
				} catch (final IOException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(new HttpException(e), e.toString());
						}
					});
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}, "HttpUtils").start();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
