package pro.obmetix.app.connection;

import com.loopj.android.http.core.AsyncHttpRequest;

import ctb.utils.com.managers.ConnectionManager;
import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;

import pro.obmetix.app.MainApplication;
import pro.obmetix.app.util.Constants;

/**
 * Request that checks the connection and cancellation before running the JSON call, and skips the
 * call when no connection is found.
 */
public class MAJSONHttpRequest<T> extends AsyncHttpRequest {

	private boolean showLogs = false;

	private MAJsonResponseHandlerHolder<T> responseHandler;

	private HttpUriRequest request;

	private boolean finished;
	private TASK_STATE state;
	private AppLogs logger;

	public MAJSONHttpRequest(CloseableHttpClient client, HttpContext context, HttpUriRequest request, MAJsonResponseHandlerHolder<T> responseHandler) {
		super(client, context, request, responseHandler);
		this.responseHandler = responseHandler;
		this.request = request;
		logger = AppLogs.getInstance(Constants.MAX_APP_LOGS_LIST);
	}

	@Override
	public void run() {
		// Marks the task as running; updateConnectionState may change this to RESUME or CANCEL.
		state = TASK_STATE.RUN;
		responseHandler.sendTaskStartMessage();

		try {
			// Each request waits about one second before the connection check; an interrupt here
			// is only printed and does not stop the task.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// A cancelled task returns without sending a finish or failure message.
		if (this.isCancelled())
			return;

		updateConnectionState();

		if (this.isCancelled())
			return;

		
		logger.writeLog(new LogObject(this.getClass(), showLogs, LogObject.LOG_MODE.INFO, "after cancel 2"));
		
		// CANCEL here means no usable connection or no handler: the failure is reported with code
		// 1001 and the task finished, and finished makes isDone true even though the base run
		// never started.
		if (state == TASK_STATE.CANCEL) {
			responseHandler.sendFailureMessage(1001, responseHandler.getRequestHeaders(), null, null);
			responseHandler.sendTaskFinishMessage();
			finished = true;
			return;
		}
		
		// Removes the Authorization header before sending, and leaves exactly one Accept-Encoding
		// header with the value "gzip,deflate".
		request.removeHeaders("Authorization");
		request.removeHeaders("Accept-Encoding");
		request.addHeader("Accept-Encoding", "gzip,deflate");
		
		if (this.isCancelled())
			return;

		logger.writeLog(new LogObject(this.getClass(), showLogs, LogObject.LOG_MODE.INFO, "before run"));
		super.run();
		// On this path the finish message is sent only after the base run returns.
		responseHandler.sendTaskFinishMessage();
	}

	@Override
	public boolean isDone() {
		// True after the early failure above, even when the base request never ran.
		return finished || super.isDone();
	}

	/**
	 * Connected states resume at once. Disabled data or missing mobile permission waits two
	 * seconds, asks the handler to show a dialog and pauses the task until the status changes. Any
	 * other status cancels after two seconds.
	 */
	protected void updateConnectionState() {
		MainApplication.connectionManager.updateConnectionState();

		ConnectionManager.CONNECTION_STATUS cs = MainApplication.connectionManager.getConnectionStatus();
		switch (cs) {
		case WIFI_CONNECTED:
		case MOBILE_CONNECTED:
			state = TASK_STATE.RESUME;
			break;

		case MOBILE_CONNECTED_BUT_DISABLED:
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Without a handler no dialog can be shown, so the task is cancelled.
			if (responseHandler != null) {
				responseHandler.sendShowEnableDataDialogMessage();
				state = TASK_STATE.PAUSE;
			} else
				state = TASK_STATE.CANCEL;
			break;
		case MOBILE_PERMISION:
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (responseHandler != null) {
				responseHandler.sendShow3GDialogMessage();
				state = TASK_STATE.PAUSE;
			} else
				state = TASK_STATE.CANCEL;

			break;
		default:
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			state = TASK_STATE.CANCEL;
			break;
		}
		updateTaskState();
	}

	/**
	 * Polls every 500 ms while paused: a disconnect cancels, the two mobile states keep waiting,
	 * and any other status resumes. An interrupt cancels at once.
	 */
	protected void updateTaskState() {
		while (state == TASK_STATE.PAUSE) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				state = TASK_STATE.CANCEL;
				break;
			}
			ConnectionManager.CONNECTION_STATUS cs = MainApplication.connectionManager.getConnectionStatus();
			switch (cs) {
			case MOBILE_CONNECTED_BUT_DISABLED:
			case MOBILE_PERMISION:
				state = TASK_STATE.PAUSE;
				break;
			case DISCONNECTED:
				state = TASK_STATE.CANCEL;
				break;
			default:
				state = TASK_STATE.RESUME;
				break;
			}
		}
	}

	/**
	 * Enum that stores constants for task state storing.
	 * 
	 */
	public static enum TASK_STATE {

		/** The run. */
		RUN,
		/** The Pause. */
		PAUSE,
		/** The Resume. */
		RESUME,
		/** The Cancel. */
		CANCEL
	}

	public MAJsonResponseHandlerHolder<T> getResponseHandler() {
		return responseHandler;
	}
}
