// Stand-in for android-async-http 2.x (com.loopj.android.http.core.AsyncHttpRequest): runs one
// request with the given client and hands the response to its handler. Start, response (or
// failure) and finish are reported unless the request is cancelled first.
package com.loopj.android.http.core;

import com.loopj.android.http.interfaces.IResponseHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AsyncHttpRequest implements Runnable {

	private final CloseableHttpClient client;
	private final HttpContext context;
	private final HttpUriRequest request;
	private final IResponseHandler responseHandler;
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private volatile boolean finished;
	private volatile Thread runner;

	public AsyncHttpRequest(CloseableHttpClient client, HttpContext context, HttpUriRequest request, IResponseHandler responseHandler) {
		this.client = client;
		this.context = context;
		this.request = request;
		this.responseHandler = responseHandler;
	}

	@Override
	public void run() {
		if (isCancelled())
			return;
		runner = Thread.currentThread();
		try {
			responseHandler.sendStartMessage();
			if (isCancelled())
				return;
			try {
				// The request is made once, and sendRetryMessage is never called here. The
				// library's request retries failed attempts and reports each retry through that
				// method.
				makeRequest();
			} catch (Exception e) {
				// A cancelled request's abort surfaces here too; it reports nothing.
				if (!isCancelled())
					responseHandler.sendFailureMessage(0, null, null, e);
			}
			if (isCancelled())
				return;
			responseHandler.sendFinishMessage();
			finished = true;
		} finally {
			runner = null;
		}
	}

	private void makeRequest() throws Exception {
		// Each run gets its own context over the shared one, so requests running at the same time
		// don't overwrite each other's connection state.
		CloseableHttpResponse response = client.execute(request, new BasicHttpContext(context));
		try {
			if (!isCancelled() && responseHandler != null)
				responseHandler.sendResponseMessage(response);
		} finally {
			response.close();
		}
	}

	public boolean isCancelled() {
		return cancelled.get();
	}

	public boolean isDone() {
		return isCancelled() || finished;
	}

	/** False when the request has already finished or was cancelled before. */
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (finished || !cancelled.compareAndSet(false, true))
			return false;
		request.abort();
		Thread thread = runner;
		if (mayInterruptIfRunning && thread != null)
			thread.interrupt();
		if (responseHandler != null)
			responseHandler.sendCancelMessage();
		return true;
	}
}
