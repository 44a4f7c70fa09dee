// Stand-in for android-async-http 2.x (com.loopj.android.http.impl.RequestHandle): the handle of
// a sent request. It holds the request weakly: a request that has been collected has ended.
package com.loopj.android.http.impl;

import com.loopj.android.http.core.AsyncHttpRequest;
import com.loopj.android.http.interfaces.IRequestHandle;

import java.lang.ref.WeakReference;

public class RequestHandle implements IRequestHandle {

	private final WeakReference<AsyncHttpRequest> request;
	private volatile boolean cancelledHere;

	public RequestHandle(AsyncHttpRequest request) {
		this.request = new WeakReference<AsyncHttpRequest>(request);
	}

	@Override
	public boolean isFinished() {
		AsyncHttpRequest r = request.get();
		return r == null || r.isDone();
	}

	@Override
	public boolean isCancelled() {
		AsyncHttpRequest r = request.get();
		// A collected request counts as cancelled only if this handle cancelled it. The library's
		// handle reports every collected request as cancelled.
		return r == null ? cancelledHere : r.isCancelled();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		AsyncHttpRequest r = request.get();
		if (r == null || !r.cancel(mayInterruptIfRunning))
			return false;
		cancelledHere = true;
		return true;
	}
}
