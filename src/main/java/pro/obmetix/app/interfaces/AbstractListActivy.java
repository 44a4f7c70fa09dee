/*
 * Base list activity that connects the shared MainUIHandler singleton to this screen for alerts
 * and a progress "freezer" dialog. A main-looper Handler turns SEND_REQUEST messages into
 * sendRequest calls using searchEditor's text and forwards all other messages to mainHandler. At
 * most one alert is kept, with its type in curentAlertType. onRequestFailure builds retry or error
 * alerts whose buttons come back to onClick. Positive re-posts SEND_REQUEST, and negative acts as
 * Back.
 */
package pro.obmetix.app.interfaces;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;

import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

import java.net.SocketException;

import org.apache.http.Header;

import pro.obmetix.app.ChoseCompanyListActivity;
import pro.obmetix.app.NoNotificationReceiver;
import pro.obmetix.app.R;
import pro.obmetix.app.managers.DialogViewCreator;
import pro.obmetix.app.managers.MainUIHandler;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.FreezerConfigObject;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomEditText;
import pro.obmetix.app.views.CustomTextView;

public abstract class AbstractListActivy extends ListActivity implements MainUIHandler.UiHandlerInteractionListener, DialogInterface.OnClickListener {

	protected final static int SEND_REQUEST = 0;
	protected Handler uiHandler;
	protected MainUIHandler mainHandler;
	protected AbstractListActivy instance;
	protected boolean showLogs;
	protected AppLogs logger;
	protected Dialog requestUiFreezer;
	protected Dialog alertDialog;
	protected String stringToSend;
	protected CustomEditText searchEditor;
	/**
	 * Type of the alert now showing; null once it is dismissed.
	 */
	private AlertObjectUtils.ALERT_TYPE curentAlertType;
	/** Stops push notifications while this activity is in front; registered from onResume to onPause. */
	private NoNotificationReceiver noNotificationReceiver;

	protected abstract void sendRequest();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = AppLogs.getInstance(Constants.MAX_APP_LOGS_LIST);
		mainHandler = MainUIHandler.getInstance();
		// The singleton reports to whichever activity registered last, which is why onResume
		// registers again.
		mainHandler.setListener(this);
		instance = this;

		uiHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == SEND_REQUEST) {
					// searchEditor must be set by the subclass before this message arrives; it is
					// read at that moment, so a retry sends the current text.
					stringToSend = searchEditor.getText().toString();
					sendRequest();
				} else {
					// Any other message is passed to the shared handler, so its own message codes
					// still work when posted here.
					mainHandler.dispatchMessage(msg);
				}
			}
		};
	}

	/*
	 * register listener when user open app or brings to the fronte
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mainHandler.setListener(instance);
		// The receiver is registered only when Utils.checkKillActivities returns false, which is
		// why onPause checks for null.
		if (!Utils.checkKillActivities(instance)) {
			IntentFilter fr = new IntentFilter(Constants.BROAD_CAST_ACTION);
			// Priority 2 places this receiver ahead of lower-priority receivers of the same
			// ordered broadcast.
			fr.setPriority(2);
			noNotificationReceiver = new NoNotificationReceiver();
			registerReceiver(noNotificationReceiver, fr);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(instance).activityStart(instance);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(instance).activityStop(instance);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (noNotificationReceiver != null) {
			unregisterReceiver(noNotificationReceiver);
			// Nulling the field prevents a second unregister, which would throw
			// IllegalArgumentException.
			noNotificationReceiver = null;
		}
	}

	private View prepareProgress(int messageID) {
		/* create custom progress dialog */
		View v = ((LayoutInflater) instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_progress_layout, null);
		// View.NO_ID keeps the layout's own message text; freezeUI always passes NO_ID.
		if (messageID != View.NO_ID) {
			CustomTextView message = (CustomTextView) v.findViewById(R.id.dialog_message);
			message.setText(messageID);
		}
		return v;
	}

	protected void dismissAlertDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = null;
	}

	@Override
	public void showDialog(AlertDialogObject dialogObject) {
		// An alert is shown when the activity is alive, or when it has the same type as the alert
		// already showing. Before showing, the freezer is released and the old alert dismissed, so
		// only one is on screen.
		if (canShowDialog() || curentAlertType == dialogObject.getAlertType()) {
			releaseUI();
			dismissAlertDialog();
			curentAlertType = dialogObject.getAlertType();

			AlertDialog.Builder builder = new AlertDialog.Builder(instance);
			DialogViewCreator.addDialogItemsToBuilder(dialogObject, instance, builder);

			alertDialog = builder.create();
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clearing the type means a later alert no longer passes through the same-type
					// branch.
					curentAlertType = null;
				}
			});
			// Not cancelable, so only the dialog's own buttons close it.
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}

	@Override
	public void freezeUI(FreezerConfigObject config) {
		if (canShowDialog()) {
			// The freezer dialog is built once and reused; its cancelable flag and cancel listener
			// are refreshed from config on each call.
			if (requestUiFreezer == null) {
				requestUiFreezer = new Dialog(instance, R.style.CustomDialogTheme);
				requestUiFreezer.requestWindowFeature(Window.FEATURE_NO_TITLE);
				requestUiFreezer.setContentView(prepareProgress(View.NO_ID));
				requestUiFreezer.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			requestUiFreezer.setCancelable(config.isCancelable());
			requestUiFreezer.setOnCancelListener(config.getDialogCancelListener());
			requestUiFreezer.show();
		}
	}

	@Override
	public void releaseUI() {
		// This only hides the freezer; the Dialog object is kept for the next freezeUI.
		if (requestUiFreezer != null && requestUiFreezer.isShowing()) {
			requestUiFreezer.dismiss();
		}
	}

	@Override
	public void dissmisDialog() {
		dismissAlertDialog();
	}

	private boolean canShowDialog() {
		boolean canShow = true;
		// Returns false, with a debug log, when there is no instance or the activity is finishing.
		if (instance == null || instance.isFinishing()) {
			logger.writeLog(new LogObject(getClass(), showLogs, LogObject.LOG_MODE.DEBUG, "showAlert(" + instance + ") or finishing"));
			canShow = false;
		}
		return canShow;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Retry dismisses any UI through the shared handler, then queues SEND_REQUEST so
			// sendRequest runs on the main looper.
			mainHandler.obtainMessage(Constants.DISMIS_ANY_UI).sendToTarget();
			uiHandler.obtainMessage(SEND_REQUEST).sendToTarget();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// The negative button acts like a Back press.
			onBackPressed();
			break;
		}
	}

	/*
	 * UNIVERSAL FOR EVERY ACTIVITY
	 * 
	 * this function manages job for every failure request
	 */
	protected void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
		AlertDialogObject object;
		if (throwable instanceof SocketException) {
			// The retry alert's buttons go to this activity's onClick, so Retry re-sends the
			// request; other errors get only a Close button of negative type, also handled there.
			object = AlertObjectUtils.getObjectOfRetry(instance);
		} else {
			object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON,
					R.string.dialogErrorButtonClose, instance));
		}
		// The log entry is tagged with ChoseCompanyListActivity for every subclass.
		logger.writeLog(new LogObject(ChoseCompanyListActivity.class, throwable, true, LogObject.LOG_MODE.ERROR, "failure " + failureMessage));
		mainHandler.showAlert(object);
	}

}
