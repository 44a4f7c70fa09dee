/*
 * Fans one request's callbacks out to an ordered list of MAJsonAsyncResponseHandler instances.
 * Start, finish, progress, cancel, retry, success, failure and task/dialog signals are forwarded
 * to each list entry in order. A successful response body is parsed only by the first handler.
 * Request URI, headers and synchronous mode are read from the first entry that supplies them. The
 * list begins with the constructor's handler, and addHandler appends more.
 */
package pro.obmetix.app.connection;

import com.loopj.android.http.interfaces.IResponseHandler;
import com.loopj.android.http.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtilsHC4;

public class MAJsonResponseHandlerHolder<T>  implements IResponseHandler, MAResponseHandlerInterface<T> {

	/**
	 * Order matters: index 0 parses successful responses and answers the getters first.
	 */
	private ArrayList<MAJsonAsyncResponseHandler<T>> handlerList = new ArrayList<MAJsonAsyncResponseHandler<T>>();
	/**
	 * Read chunk size, and the initial buffer capacity when the content length is unknown.
	 */
	protected	static final	int	BUFFER_SIZE	= 4096;


	public MAJsonResponseHandlerHolder(MAJsonAsyncResponseHandler<T> handler) {
		handlerList.add(handler);
	}

	@Override
	public void sendResponseMessage(HttpResponse response) throws IOException {
		try {
			if (!Thread.currentThread().isInterrupted()) {
				StatusLine status = response.getStatusLine();

				if (!Thread.currentThread().isInterrupted()) {
					if (status.getStatusCode() >= 300) {
						// On failure the real body bytes are read and sent to every handler,
						// unlike the single handler, which sends a synthetic "NO DATA" text.
						sendFailureMessage(status.getStatusCode(),
								response.getAllHeaders(), getBytesFromResponse(response.getEntity()),
								new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
					} else {
						// only the first handler reads and parses the response
						for (MAJsonAsyncResponseHandler handler: handlerList) {
							// Parse failures raised inside that handler go to its own
							// sendFailureMessage, so only the first handler hears them.
							handler.sendResponseMessage(response);
							break;
						}
					}
				}
			}
		} finally {
			// Also releases the entity on the error and interrupted paths.
			EntityUtilsHC4.consumeQuietly(response.getEntity());
		}
	}




	/**
	 * Buffers the entire entity into memory. A null entity or null stream yields a marker text
	 * instead of null, so handlers always get a non-null body. For a 10000-byte body read in
	 * chunks of 4096, 4096 and 1808, progress reports 4096/10000, 8192/10000 and 10000/10000.
	 */
	byte[] getBytesFromResponse(HttpEntity entity) throws IOException {
		byte[] responseBody = null;
		if (entity == null) {
			responseBody = "NO DATA entity NULL".getBytes();
		} else {
			InputStream instream = entity.getContent();
			if (instream == null) {
				responseBody = "NO DATA strem NULL".getBytes();
			} else {
				long contentLength = entity.getContentLength();
				// The length is cast to int below, so anything larger is rejected first.
				if (contentLength > Integer.MAX_VALUE) {
					throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
				}
				try {
					ByteArrayBuffer buffer = new ByteArrayBuffer((contentLength > 0) ? (int) contentLength : BUFFER_SIZE);
					try {
						byte[] tmp = new byte[BUFFER_SIZE];
						int l, count = 0;
						// do not send messages if request has been cancelled
						while ((l = instream.read(tmp)) != -1
								&& !Thread.currentThread().isInterrupted()) {
							count += l;
							buffer.append(tmp, 0, l);
							// An unknown length (-1) or a zero length is reported with a total of
							// 1.
							sendProgressMessage(count, (int) (contentLength <= 0 ? 1 : contentLength));
						}
					} finally {
						IOUtil.silentCloseInputStream(instream);
					}
					responseBody = buffer.toByteArray();
				} catch (OutOfMemoryError e) {
					System.gc();
					throw new IOException("File too large to fit into available memory");
				}
			}
		}
		return responseBody;
	}

	/**
	 * Like getBytesFromResponse, but returns null for a missing entity or stream. A length of 0
	 * gives a zero-capacity buffer, and an unknown length of -1 is passed straight through as the
	 * progress total.
	 */
	byte[] getResponseData(HttpEntity entity) throws IOException {
		byte[] responseBody = null;
		if (entity != null) {
			InputStream instream = entity.getContent();
			if (instream != null) {
				long contentLength = entity.getContentLength();
				if (contentLength > Integer.MAX_VALUE) {
					throw new IllegalArgumentException(
							"HTTP entity too large to be buffered in memory");
				}
				try {

					ByteArrayBuffer buffer = new ByteArrayBuffer(
							(contentLength >= 0) ? (int) contentLength : BUFFER_SIZE);
					try {
						byte[] tmp = new byte[BUFFER_SIZE];
						int l, count = 0;
						// do not send messages if request has been cancelled
						while ((l = instream.read(tmp)) != -1
								&& !Thread.currentThread().isInterrupted()) {
							count += l;
							buffer.append(tmp, 0, l);
							sendProgressMessage(count, (int) contentLength);
						}
					} finally {
						// Closed directly, so an exception from close propagates, whereas
						// getBytesFromResponse closes silently.
						instream.close();
					}
					responseBody = buffer.toByteArray();
				} catch (OutOfMemoryError e) {
					System.gc();
					throw new IOException("File too large to fit into available memory");
				}
			}
		}

		return responseBody;
	}



	@Override
	public void sendStartMessage() {

		// Each list entry gets its own start message, in list order.
		for(final MAJsonAsyncResponseHandler handler : handlerList) {
			handler.sendStartMessage();
		}

	}

	@Override
	public void sendFinishMessage() {
		for(final MAJsonAsyncResponseHandler handler : handlerList) {
			handler.sendFinishMessage();
		}
	}

	@Override
	public void sendProgressMessage(int bytesWritten, int bytesTotal) {
		for(final MAJsonAsyncResponseHandler handler : handlerList) {
			handler.sendProgressMessage(bytesWritten,bytesTotal);
		}
	}

	@Override
	public void sendCancelMessage() {
		for(final MAJsonAsyncResponseHandler handler : handlerList) {
			handler.sendCancelMessage();
		}
	}

	@Override
	public void sendSuccessMessage(int statusCode, Header[] headers,
			byte[] responseBody) {
		// Every handler receives the same body array.
		for(final MAResponseHandlerInterface<T> handler : handlerList) {
			handler.sendSuccessMessage(statusCode, headers, responseBody);
		}
	}

	@Override
	public void sendFailureMessage(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		for(final MAResponseHandlerInterface<T> handler : handlerList) {
			handler.sendFailureMessage(statusCode, headers, responseBody, error);
		}
	}

	@Override
	public void sendRetryMessage(int retryNo) {
		for(final MAJsonAsyncResponseHandler<T> handler : handlerList) {
			handler.sendRetryMessage(retryNo);
		}
		
	}

	@Override
	public URI getRequestURI() {
		// Returns the first non-null URI, or null when no entry has one.
		for(MAJsonAsyncResponseHandler<T> handler : handlerList){
			if(handler != null && handler.getRequestURI() != null){
				return handler.getRequestURI();
			}
		}
		return null;
	}

	@Override
	public Header[] getRequestHeaders() {
		for(MAJsonAsyncResponseHandler<T> handler : handlerList){
			if(handler != null && handler.getRequestHeaders() != null){
				return handler.getRequestHeaders();
			}
		}
		return null;
	}

	@Override
	public void setRequestURI(URI requestURI) {
		for(MAJsonAsyncResponseHandler<T> handler : handlerList){
			if(handler != null){
				handler.setRequestURI(requestURI);
			}
		}
	}

	@Override
	public void setRequestHeaders(Header[] requestHeaders) {
		for(MAJsonAsyncResponseHandler<T> handler : handlerList){
			if(handler != null){
				handler.setRequestHeaders(requestHeaders);
			}
		}
	}

	@Override
	public void setUseSynchronousMode(boolean useSynchronousMode) {
		for(MAJsonAsyncResponseHandler<T> handler : handlerList){
			if(handler != null){
				handler.setUseSynchronousMode(useSynchronousMode);
			}
		}
	}

	@Override
	public boolean getUseSynchronousMode() {
		// Takes the mode of the first non-null entry and returns false for a list with no such
		// entry.
		for(MAJsonAsyncResponseHandler<T> handler : handlerList){
			if(handler != null){
			   return handler.getUseSynchronousMode();
			}
		}
		return false;
	}


	/**
	 * No duplicate check: a handler added twice receives every broadcast twice.
	 */
	public void addHandler(MAJsonAsyncResponseHandler<T> handler) {
		handlerList.add(handler);
	}

	@Override
	public void sendShow3GDialogMessage() {
			// Unlike the base lifecycle forwards, the task and dialog forwards skip null entries.
			for(final MAResponseHandlerInterface<T> handler : handlerList) {
				if(handler != null){
					handler.sendShow3GDialogMessage();
				}
			}
		}

	@Override
	public void sendShowEnableDataDialogMessage() {
		for(final MAResponseHandlerInterface<T> handler : handlerList) {
			if(handler != null){
				handler.sendShowEnableDataDialogMessage();
			}
		}
	}

	@Override
	public void sendTaskStartMessage() {
		for(final MAResponseHandlerInterface<T> handler : handlerList) {
			if(handler != null){
				handler.sendTaskStartMessage();
			}
		}
	}

	@Override
	public void sendTaskFinishMessage() {
		for(final MAResponseHandlerInterface<T> handler : handlerList) {
			if(handler != null){
				handler.sendTaskFinishMessage();
			}
		}
	}
	
}
