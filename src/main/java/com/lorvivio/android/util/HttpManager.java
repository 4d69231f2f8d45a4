package com.lorvivio.android.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import java.io.IOException;

/**
 * One HTTP client shared by the whole app, safe to use from several threads.
 */
public class HttpManager {

	/**
	 * The pooling manager gives each concurrent request its own connection. The client is built
	 * once, when the class is first used.
	 */
	private static final DefaultHttpClient sClient = new DefaultHttpClient(new PoolingClientConnectionManager(),
			HttpUtils.createHttpParams(Http.UA_ANDROID, true));

	/**
	 * The response's entity must be consumed or closed to give its connection back to the pool.
	 */
	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return sClient.execute(request);
	}
}
