// Stand-in for android-async-http 2.x: the default IAsyncHttpClientOptions of an AsyncHttpClient.
package com.loopj.android.http.impl;

import com.loopj.android.http.interfaces.IAsyncHttpClientOptions;

public class AsyncHttpClientOptions implements IAsyncHttpClientOptions {

	private final boolean synchronous;
	private volatile boolean urlEncodingEnabled = true;

	public AsyncHttpClientOptions() {
		this(false);
	}

	public AsyncHttpClientOptions(boolean synchronous) {
		this.synchronous = synchronous;
	}

	@Override
	public boolean isSynchronous() {
		return synchronous;
	}

	@Override
	public boolean isURLEncodingEnabled() {
		return urlEncodingEnabled;
	}

	@Override
	public void setURLEncodingEnabled(boolean enabled) {
		urlEncodingEnabled = enabled;
	}
}
