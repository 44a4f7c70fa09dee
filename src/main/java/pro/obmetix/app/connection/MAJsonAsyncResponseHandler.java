/*
 * Base for typed HTTP response handlers on top of AsyncHttpResponseHandler. A status of 300 or
 * more becomes a failure. Any other response has its entity parsed into a T by the subclass's
 * parseResponse, and the outcome is delivered through postRunnable. Four extra message codes
 * travel through sendMessage into handleMessage, which calls the task start/finish and dialog
 * hooks. The response entity is consumed in a finally block after processing.
 */
package pro.obmetix.app.connection;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.handlers.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtilsHC4;

import pro.obmetix.app.exceptions.ParseJsonException;

public abstract class MAJsonAsyncResponseHandler<T> extends AsyncHttpResponseHandler implements MAResponseHandlerInterface<T>{

	private Handler onUiHandler;

	public MAJsonAsyncResponseHandler(Handler onUiHandler) {
		super();
		// A null argument leaves onUiHandler null.
		if(onUiHandler != null){
			this.onUiHandler = onUiHandler;
		}
	}
	
	public MAJsonAsyncResponseHandler(Handler onUiHandler,String charSet) {
		super();
		this.setCharset(charSet);
	}

	/**
	 * The four codes are matched in handleMessage and every other what value falls through to the
	 * base class, so a code equal to a base-class message code would be intercepted here.
	 */
	protected static final int SHOW_USE_3G_DIALOG = 10;

	protected static final int START_TASK_MESSAGE = 11;

	protected static final int  SHOW_ENABLE_DATA_DIALOG = 12;
	
	protected static final int FINISH_TASK_MESSAGE = 13;	
	
	@Override
	protected void handleMessage(Message message) {
		switch(message.what) {
		case SHOW_USE_3G_DIALOG:
			showUse3GDialog();
			break;
		case START_TASK_MESSAGE:
			onTaskStart();
			break;
		case SHOW_ENABLE_DATA_DIALOG:
			showEnableDataDialog();
			break;
		case FINISH_TASK_MESSAGE:
			onTaskFinish();
			break;
		default:
			super.handleMessage(message);
			break;
		}
	}
	
	@Override
    public void onCancel() {
        Log.d("CTB", "Request got cancelled " + getRequestURI().toString());
    }

	
	private void showUse3GDialog() {
	}
	
	private void showEnableDataDialog() {
	}

	/**
	 * Receives the object produced by parseResponse, not raw bytes.
	 */
	public abstract void onSuccess(int statusCode, Header[] headers, T parsedResponse);

	/**
	 * responseString is the decoded failure body, or a "NO DATA" text when there was no body.
	 */
	public abstract void onFailure(int statusCode, Header[] headers,
			Throwable error, String responseString);

	public abstract void onTaskStart();

	public abstract void onTaskFinish();

	
	@Override
	public void sendResponseMessage(HttpResponse response) throws IOException {
		try {
			// An interrupted (cancelled) request skips all callbacks, but the finally block still
			// consumes the entity.
			if (!Thread.currentThread().isInterrupted()) {
				StatusLine status = response.getStatusLine();

				if (!Thread.currentThread().isInterrupted()) {
					// Redirects count as failures too; a 404 is reported with the body text "404
					// NO DATA" and an HttpResponseException carrying the reason phrase.
					if (status.getStatusCode() >= 300) {
						sendFailureMessage(status.getStatusCode(),
								response.getAllHeaders(), String.valueOf(status.getStatusCode()).concat(" NO DATA ").getBytes(),
								new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
					} else {
						parseResponseData(status, response.getAllHeaders(),response.getEntity());
					}
				}
			}
		} finally {
			// Runs even when parsing throws, so the entity is released on every path.
			EntityUtilsHC4.consumeQuietly(response.getEntity());
		}
	}

	/**
	 * Parsing runs on the thread that called sendResponseMessage; only the resulting success or
	 * failure callback goes through postRunnable.
	 */
	private void parseResponseData(final StatusLine statusLine, final Header[] headers, final HttpEntity entity) {
		if (entity != null) {
			try {
				final InputStream stream = entity.getContent();
				// The stream is not closed here; the consumeQuietly call in sendResponseMessage
				// releases it afterwards.
				final T object = parseResponse(stream);
				postRunnable(new Runnable() {
					@Override
					public void run() {
						onSuccess(statusLine.getStatusCode(), headers, object);
					}
				});
			} catch (IllegalStateException e) {
				// entity.getContent() throws IllegalStateException when a non-repeatable entity's
				// stream was already taken.
				e.printStackTrace();
				postRunnable(new Runnable() {
					@Override
					public void run() {
						sendFailureMessage(statusLine.getStatusCode(), headers,
								"IllegalStateException".getBytes(), e);
					}
				});
			}
			catch (IOException e) {
				postRunnable(new Runnable() {
					@Override
					public void run() {
						// The listener receives a ParseJsonException, not the IOException itself.
						sendFailureMessage(statusLine.getStatusCode(), headers,
								"IOException".getBytes(), new ParseJsonException("error parsing "));
				}
				});
			} catch (Throwable e) {
				// parseResponse may throw any Throwable; everything not caught above ends up here
				// with the body text "Throwable".
				postRunnable(new Runnable() {
					@Override
					public void run() {
						sendFailureMessage(statusLine.getStatusCode(), headers,
								"Throwable".getBytes(), e);
					}
				});
			}
		} else {
			// A 2xx response with no entity, such as a 204, is still reported as a failure.
			postRunnable(new Runnable() {
				@Override
				public void run() {
					sendFailureMessage(statusLine.getStatusCode(), headers,
							"NO DATA Entity is NULL".getBytes(),
							new HttpResponseException(statusLine.getStatusCode(),
									statusLine.getReasonPhrase()));
				}
			});
		}
	}

	/**
	 * Adapts the byte-level failure callback to the abstract string form: a null body with status
	 * 500 becomes "onFailure NO DATA 500", otherwise the bytes are decoded with the platform
	 * default charset.
	 */
	@Override
	public void onFailure(final int statusCode, final Header[] headers,
			final byte[] responseBody, final Throwable error) {
		
		postRunnable(new Runnable() {
			@Override
			public void run() {
				onFailure(statusCode, headers, error,
						responseBody == null ? "onFailure NO DATA ".concat(String
								.valueOf(statusCode)) : new String(responseBody));
			}
		});
		
	}

	/**
	 * Left empty because successes arrive through the typed onSuccess from parseResponseData.
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	}

	/**
	 * Reads the entity stream and returns the parsed value; IllegalStateException and other
	 * throwables reach the listener as failures, while an IOException reaches it as a
	 * ParseJsonException.
	 */
	protected abstract T parseResponse(InputStream stream) throws Throwable;
	

	@Override
	public void sendShow3GDialogMessage() {
		// Queued through the base class's sendMessage so that handleMessage runs showUse3GDialog.
		sendMessage(obtainMessage(SHOW_USE_3G_DIALOG, null));
	}

	@Override
	public void sendTaskStartMessage() {
		sendMessage(obtainMessage(START_TASK_MESSAGE, null));
	}

	@Override
	public void sendShowEnableDataDialogMessage() {
		sendMessage(obtainMessage(SHOW_ENABLE_DATA_DIALOG, null));
	}

	@Override
	public void sendTaskFinishMessage() {
		sendMessage(obtainMessage(FINISH_TASK_MESSAGE, null));
	}

}
