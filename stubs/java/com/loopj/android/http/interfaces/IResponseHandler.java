// Stand-in for android-async-http 2.x (com.loopj.android.http.interfaces.IResponseHandler): what
// a request tells the handler of its response while it runs.
package com.loopj.android.http.interfaces;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public interface IResponseHandler {

	void sendResponseMessage(HttpResponse response) throws IOException;

	void sendStartMessage();

	void sendFinishMessage();

	void sendProgressMessage(int bytesWritten, int bytesTotal);

	void sendCancelMessage();

	void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody);

	void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

	void sendRetryMessage(int retryNo);

	URI getRequestURI();

	Header[] getRequestHeaders();

	void setRequestURI(URI requestURI);

	void setRequestHeaders(Header[] requestHeaders);

	void setUseSynchronousMode(boolean useSynchronousMode);

	boolean getUseSynchronousMode();
}
