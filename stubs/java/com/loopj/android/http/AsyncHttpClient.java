// Stand-in for android-async-http 2.x (com.loopj.android.http.AsyncHttpClient): sends GET, POST,
// PUT, PATCH and DELETE requests with an httpclient-android CloseableHttpClient, on its own
// thread pool (or on the calling thread when the options say synchronous), and reports to the
// request's IResponseHandler. Every verb goes through execute(Context, RequestBuilder,
// IResponseHandler), which subclasses may override.
package com.loopj.android.http;

import android.content.Context;

import com.loopj.android.http.core.AsyncHttpRequest;
import com.loopj.android.http.impl.AsyncHttpClientOptions;
import com.loopj.android.http.impl.RequestHandle;
import com.loopj.android.http.impl.RequestParams;
import com.loopj.android.http.interfaces.IAsyncHttpClientOptions;
import com.loopj.android.http.interfaces.IRequestHandle;
import com.loopj.android.http.interfaces.IResponseHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.RequestAcceptEncoding;
import org.apache.http.client.protocol.RequestAddCookiesHC4;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.client.protocol.ResponseProcessCookiesHC4;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.RequestConnControlHC4;
import org.apache.http.protocol.RequestContentHC4;
import org.apache.http.protocol.RequestTargetHostHC4;

public class AsyncHttpClient {

	/**
	 * The timeouts and the pool size are fixed here. The library's client has setters for its
	 * timeout and its connection limit.
	 */
	private static final int TIMEOUT_MS = 10 * 1000;
	private static final int MAX_CONNECTIONS = 10;

	private final IAsyncHttpClientOptions options;
	private final CloseableHttpClient httpClient;
	private final HttpContext httpContext = new BasicHttpContext();
	private final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncHttpClient");
			thread.setDaemon(true);
			return thread;
		}
	});

	public AsyncHttpClient() {
		this(new AsyncHttpClientOptions());
	}

	public AsyncHttpClient(IAsyncHttpClientOptions options) {
		this.options = options;
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
		httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).setHttpProcessor(createProcessor())
				.setMaxConnPerRoute(MAX_CONNECTIONS).setMaxConnTotal(MAX_CONNECTIONS).build();
	}

	/**
	 * The builder's own protocol chain, less RequestClientConnControl: httpclient 4.0.3, first on
	 * the class path, has a class of that name that expects a 4.0 connection in the context.
	 * RequestConnControlHC4 sets the Connection header instead.
	 */
	private static HttpProcessor createProcessor() {
		return HttpProcessorBuilder.create().addAll(new RequestContentHC4(), new RequestTargetHostHC4(),
				new RequestConnControlHC4(), new RequestAddCookiesHC4(), new RequestAcceptEncoding())
				.addAll(new ResponseProcessCookiesHC4(), new ResponseContentEncoding()).build();
	}

	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public IAsyncHttpClientOptions getConfigurationOptions() {
		return options;
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}

	/**
	 * Builds the request, gives its headers and URI to the handler and runs it; the returned
	 * handle can cancel it.
	 */
	public IRequestHandle execute(Context context, RequestBuilder request, IResponseHandler responseHandler) {
		// The context is ignored here, and a null handler is not rejected. The library's client
		// keeps requests by context so that cancelRequests can stop them, and it throws
		// IllegalArgumentException for a null handler.
		HttpUriRequest uriRequest = request.build();
		responseHandler.setRequestHeaders(uriRequest.getAllHeaders());
		responseHandler.setRequestURI(uriRequest.getURI());
		AsyncHttpRequest asyncRequest = new AsyncHttpRequest(httpClient, httpContext, uriRequest, responseHandler);
		if (options.isSynchronous())
			asyncRequest.run();
		else
			threadPool.submit(asyncRequest);
		return new RequestHandle(asyncRequest);
	}

	public IRequestHandle get(Context context, String url, Header[] headers, RequestParams params, IResponseHandler responseHandler) {
		return execute(context, builder(RequestBuilder.get(), withQuery(url, params), headers, null), responseHandler);
	}

	public IRequestHandle delete(Context context, String url, Header[] headers, RequestParams params, IResponseHandler responseHandler) {
		return execute(context, builder(RequestBuilder.delete(), withQuery(url, params), headers, null), responseHandler);
	}

	/** The params make the body: a url-encoded form, or multipart/form-data when they hold files. */
	public IRequestHandle post(Context context, String url, Header[] headers, RequestParams params, IResponseHandler responseHandler) {
		return post(context, url, headers, params == null ? null : params.getEntity(), responseHandler);
	}

	public IRequestHandle post(Context context, String url, Header[] headers, HttpEntity entity, IResponseHandler responseHandler) {
		return execute(context, builder(RequestBuilder.post(), encode(url), headers, entity), responseHandler);
	}

	public IRequestHandle put(Context context, String url, Header[] headers, HttpEntity entity, IResponseHandler responseHandler) {
		return execute(context, builder(RequestBuilder.put(), encode(url), headers, entity), responseHandler);
	}

	public IRequestHandle patch(Context context, String url, Header[] headers, HttpEntity entity, IResponseHandler responseHandler) {
		return execute(context, builder(RequestBuilder.create("PATCH"), encode(url), headers, entity), responseHandler);
	}

	private static RequestBuilder builder(RequestBuilder builder, String url, Header[] headers, HttpEntity entity) {
		builder.setUri(url);
		if (headers != null) {
			for (Header header : headers) {
				if (header != null)
					builder.addHeader(header);
			}
		}
		if (entity != null)
			builder.setEntity(entity);
		return builder;
	}

	private String encode(String url) {
		return options.isURLEncodingEnabled() ? url.replace(" ", "%20") : url;
	}

	/** Appends the params' query string with '?', or with '&' when the URL already has a query. */
	private String withQuery(String url, RequestParams params) {
		url = encode(url);
		if (params != null) {
			String query = params.getParamString().trim();
			if (query.length() > 0)
				url += (url.contains("?") ? "&" : "?") + query;
		}
		return url;
	}
}
