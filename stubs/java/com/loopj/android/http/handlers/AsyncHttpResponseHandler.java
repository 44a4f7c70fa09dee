// Stand-in for android-async-http 2.x (com.loopj.android.http.handlers.AsyncHttpResponseHandler):
// a response handler that delivers the request's start, progress, success, failure, retry,
// cancel and finish on the looper of the thread that made it, or on the request's own thread in
// synchronous mode (always so when that thread has no looper).
package com.loopj.android.http.handlers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.interfaces.IResponseHandler;
import com.loopj.android.http.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;

public abstract class AsyncHttpResponseHandler implements IResponseHandler {

	// Message codes of this class; subclasses may use 10 and above for their own.
	protected static final int SUCCESS_MESSAGE = 0;
	protected static final int FAILURE_MESSAGE = 1;
	protected static final int START_MESSAGE = 2;
	protected static final int FINISH_MESSAGE = 3;
	protected static final int PROGRESS_MESSAGE = 4;
	protected static final int RETRY_MESSAGE = 5;
	protected static final int CANCEL_MESSAGE = 6;

	protected static final int BUFFER_SIZE = 4096;

	private final Looper looper;
	private Handler handler;
	private volatile boolean useSynchronousMode;
	private String responseCharset = "UTF-8";
	private volatile URI requestURI;
	private volatile Header[] requestHeaders;

	public AsyncHttpResponseHandler() {
		looper = Looper.myLooper();
		setUseSynchronousMode(looper == null);
	}

	public void setCharset(String charset) {
		responseCharset = charset;
	}

	public String getCharset() {
		return responseCharset == null ? "UTF-8" : responseCharset;
	}

	@Override
	public void setUseSynchronousMode(boolean value) {
		// Without a looper there is no thread to post to, so the mode stays synchronous.
		if (!value && looper == null)
			value = true;
		if (!value && handler == null)
			handler = new ResponderHandler(looper);
		useSynchronousMode = value;
	}

	@Override
	public boolean getUseSynchronousMode() {
		return useSynchronousMode;
	}

	@Override
	public URI getRequestURI() {
		return requestURI;
	}

	@Override
	public Header[] getRequestHeaders() {
		return requestHeaders;
	}

	@Override
	public void setRequestURI(URI requestURI) {
		this.requestURI = requestURI;
	}

	@Override
	public void setRequestHeaders(Header[] requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	public void onStart() {
	}

	public void onFinish() {
	}

	public void onProgress(int bytesWritten, int totalSize) {
	}

	public void onRetry(int retryNo) {
	}

	public void onCancel() {
	}

	public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

	public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

	@Override
	public void sendProgressMessage(int bytesWritten, int bytesTotal) {
		sendMessage(obtainMessage(PROGRESS_MESSAGE, new Object[] { bytesWritten, bytesTotal }));
	}

	@Override
	public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
		sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] { statusCode, headers, responseBody }));
	}

	@Override
	public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { statusCode, headers, responseBody, error }));
	}

	@Override
	public void sendStartMessage() {
		sendMessage(obtainMessage(START_MESSAGE, null));
	}

	@Override
	public void sendFinishMessage() {
		sendMessage(obtainMessage(FINISH_MESSAGE, null));
	}

	@Override
	public void sendRetryMessage(int retryNo) {
		sendMessage(obtainMessage(RETRY_MESSAGE, new Object[] { retryNo }));
	}

	@Override
	public void sendCancelMessage() {
		sendMessage(obtainMessage(CANCEL_MESSAGE, null));
	}

	protected void handleMessage(Message message) {
		Object[] data = (Object[]) message.obj;
		switch (message.what) {
		case SUCCESS_MESSAGE:
			onSuccess((Integer) data[0], (Header[]) data[1], (byte[]) data[2]);
			break;
		case FAILURE_MESSAGE:
			onFailure((Integer) data[0], (Header[]) data[1], (byte[]) data[2], (Throwable) data[3]);
			break;
		case START_MESSAGE:
			onStart();
			break;
		case FINISH_MESSAGE:
			onFinish();
			break;
		case PROGRESS_MESSAGE:
			onProgress((Integer) data[0], (Integer) data[1]);
			break;
		case RETRY_MESSAGE:
			onRetry((Integer) data[0]);
			break;
		case CANCEL_MESSAGE:
			onCancel();
			break;
		}
	}

	/** Handles the message at once in synchronous mode, else on the handler's looper. */
	protected void sendMessage(Message message) {
		if (useSynchronousMode || handler == null) {
			handleMessage(message);
		} else if (!Thread.currentThread().isInterrupted()) {
			// An interrupted request thread has been cancelled: it reports nothing more.
			handler.sendMessage(message);
		}
	}

	protected void postRunnable(Runnable runnable) {
		if (runnable == null)
			return;
		if (useSynchronousMode || handler == null)
			runnable.run();
		else
			handler.post(runnable);
	}

	protected Message obtainMessage(int what, Object obj) {
		if (handler != null)
			return Message.obtain(handler, what, obj);
		Message message = Message.obtain();
		message.what = what;
		message.obj = obj;
		return message;
	}

	/** A status of 300 or more is a failure; either way the whole body is handed on. */
	@Override
	public void sendResponseMessage(HttpResponse response) throws IOException {
		if (Thread.currentThread().isInterrupted())
			return;
		StatusLine status = response.getStatusLine();
		byte[] body = getResponseData(response.getEntity());
		if (Thread.currentThread().isInterrupted())
			return;
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), body,
					new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
		} else {
			sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), body);
		}
	}

	/** Reads the whole entity, reporting progress; null when there is no entity. */
	protected byte[] getResponseData(HttpEntity entity) throws IOException {
		if (entity == null)
			return null;
		InputStream in = entity.getContent();
		if (in == null)
			return null;
		long length = entity.getContentLength();
		// Lengths above Integer.MAX_VALUE are buffered here without a check. The library's handler
		// throws IllegalArgumentException for an entity too large to buffer in memory.
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 && length < Integer.MAX_VALUE ? (int) length : BUFFER_SIZE);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			int count = 0;
			while ((read = in.read(buffer)) != -1 && !Thread.currentThread().isInterrupted()) {
				out.write(buffer, 0, read);
				count += read;
				sendProgressMessage(count, (int) (length <= 0 ? 1 : length));
			}
		} finally {
			IOUtil.silentCloseInputStream(in);
		}
		return out.toByteArray();
	}

	private class ResponderHandler extends Handler {

		ResponderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			AsyncHttpResponseHandler.this.handleMessage(message);
		}
	}
}
