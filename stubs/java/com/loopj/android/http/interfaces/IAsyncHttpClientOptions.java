// Stand-in for android-async-http 2.x (com.loopj.android.http.interfaces.IAsyncHttpClientOptions):
// the settings of an AsyncHttpClient.
package com.loopj.android.http.interfaces;

public interface IAsyncHttpClientOptions {

	/** True when requests run on the calling thread instead of the client's thread pool. */
	boolean isSynchronous();

	/** True when spaces in request URLs are sent as %20. */
	boolean isURLEncodingEnabled();

	void setURLEncodingEnabled(boolean enabled);
}
