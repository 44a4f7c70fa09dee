/*
 * Base activity that acts as the listener of the shared MainUIHandler and draws what it asks for:
 * one alert dialog at a time, keyed by alert type, and a progress dialog that freezes the UI.
 * onCreate collects the shared singletons and registers the activity with the handler; onResume
 * registers it again, so the activity in front receives the handler's calls. Between onResume and
 * onPause it also holds a broadcast receiver, and onStart/onStop report the activity to analytics.
 * It also switches the app locale and handles Google Play services connection failures, either
 * through the service's resolution or through its error dialog.
 */
package pro.obmetix.app.interfaces;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import ctb.utils.com.fragments.ErrorDialogFragment;
import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

import java.util.Locale;

import org.json.JSONObject;

import pro.obmetix.app.NoNotificationReceiver;
import pro.obmetix.app.R;
import pro.obmetix.app.managers.DialogViewCreator;
import pro.obmetix.app.managers.MainUIHandler;
import pro.obmetix.app.managers.SettingsManager;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.FreezerConfigObject;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomTextView;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public abstract class AbstractActivity extends FragmentActivity implements
		MainUIHandler.UiHandlerInteractionListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	/**
	 * Request code used both for the resolution intent and for the Play services error dialog.
	 */
	protected static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * alertDialog is the alert last shown; requestUiFreezer is built once on first use and reused
	 * afterwards.
	 */
	protected Dialog alertDialog, requestUiFreezer;
	protected FragmentManager fragmentManager;
	protected boolean showLogs;
	protected AppLogs logger;
	protected SettingsManager sManager;
	protected MainUIHandler mainHandler;
	/**
	 * Type of the alert on screen, or null when none; it blocks a repeat of the same type and
	 * blocks freezeUI while an alert is shown.
	 */
	protected AlertObjectUtils.ALERT_TYPE curentAlertType;
	/**
	 * Set to this in onCreate; canShowDialog treats null as unable to show.
	 */
	protected AbstractActivity instance;
	private static final String TAG_STATUS = "Status";
	protected StringManager stringManager;
	protected Resources res;
	/** Stops push notifications while this activity is in front; registered from onResume to onPause. */
	private NoNotificationReceiver noNotificationReceiver;
	/**
	 * Default freezer setup: cancelable, and a cancel closes the dialog and then performs a back
	 * press.
	 */
	protected FreezerConfigObject freezerConfigObject = new FreezerConfigObject(
			true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					onBackPressed();
				}
			});

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both cases fall through to super, so the resolution request code gets no handling of its
		// own here.
		switch (requestCode) {
		case CONNECTION_FAILURE_RESOLUTION_REQUEST:
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		fragmentManager = getSupportFragmentManager();
		logger = AppLogs.getInstance(Constants.MAX_APP_LOGS_LIST);
		instance = this;
		sManager = SettingsManager.getInstance(getApplicationContext());
		res = getResources();
		mainHandler = MainUIHandler.getInstance();
		// The handler is a singleton, so only the activity that set itself as listener last
		// receives its calls.
		mainHandler.setListener(this);
		stringManager = StringManager.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on resume because another activity may have taken the listener while this one
		// was in the background.
		mainHandler.setListener(this);
		// Only when checkKillActivities returns false are pending dialogs cleared and the receiver
		// registered.
		if (!Utils.checkKillActivities(instance)) {
			mainHandler.dismissAll();
			IntentFilter filter = new IntentFilter(
					Constants.BROAD_CAST_ACTION);
			// Priority 2 places this receiver ahead of lower-priority receivers for ordered
			// broadcasts of this action.
			filter.setPriority(2);
			noNotificationReceiver = new NoNotificationReceiver();
			registerReceiver(noNotificationReceiver, filter);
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
		// The null check pairs each unregister with a registration from onResume; unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		if (noNotificationReceiver != null) {
			unregisterReceiver(noNotificationReceiver);
			noNotificationReceiver = null;
		}
	}

	private View prepareProgress(int messageID) {
		LayoutInflater service = (LayoutInflater) instance
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = service.inflate(R.layout.dialog_progress_layout, null);
		// Only a positive resource id replaces the layout's message text; freezeUI passes -1 and
		// keeps the default.
		if (messageID > 0) {
			CustomTextView message = (CustomTextView) v
					.findViewById(R.id.dialog_message);
			message.setText(messageID);
		}
		return v;
	}

	protected void dismissAlertDialog() {
		// An alert of type SEND_IMAGE is left on screen by this method.
		if (alertDialog != null && alertDialog.isShowing()
				&& curentAlertType != AlertObjectUtils.ALERT_TYPE.SEND_IMAGE) {
			alertDialog.dismiss();
		}
	}

	/**
	 * A missing Status field counts as ok: {} and {"Status":"OK"} give true, {"Status":"error"}
	 * gives false.
	 */
	public static boolean canParseResult(JSONObject json) {
		return json.optString(TAG_STATUS, "ok").equalsIgnoreCase("ok");
	}

	public void startMapActivity() {
	}

	@Override
	public void showDialog(final AlertDialogObject dialogObject) {
		// A request whose type equals the one on screen is only logged; for example, a second
		// NEED_RESTART while the first is open is dropped.
		if (canShowDialog() && curentAlertType != dialogObject.getAlertType()) {
			// The freezer and the previous alert are closed before the new alert takes their
			// place.
			releaseUI();
			dismissAlertDialog();
			curentAlertType = dialogObject.getAlertType();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(instance);
			DialogViewCreator.addDialogItemsToBuilder(dialogObject,
					instance, alertDialogBuilder);
			alertDialog = alertDialogBuilder.create();
			alertDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Clearing the type lets the same type be shown again and lets
							// freezeUI run.
							curentAlertType = null;
						}
					});
			// Back and outside taps do not close it; only its own buttons do.
			alertDialog.setCancelable(false);
			alertDialog.show();
		} else {
			logger.writeLog(new LogObject(getClass(), true,
					LogObject.LOG_MODE.WARN, "SAME DIALOG TYPE " + curentAlertType
							+ " dia " + dialogObject.getAlertType()));
		}
	}

	@Override
	public void freezeUI(final FreezerConfigObject config) {
		// No freezer is shown while an alert is open, since curentAlertType is then non-null.
		if (canShowDialog() && curentAlertType == null) {
			if (requestUiFreezer == null) {
				requestUiFreezer = new Dialog(instance,
						R.style.CustomDialogTheme);
				requestUiFreezer.requestWindowFeature(Window.FEATURE_NO_TITLE);
				requestUiFreezer.setContentView(prepareProgress(-1));
				requestUiFreezer.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			if (!requestUiFreezer.isShowing()) {
				// Cancel behaviour is applied on each show, so every caller's config replaces the
				// previous one.
				requestUiFreezer.setCancelable(config.isCancelable());
				requestUiFreezer.setOnCancelListener(config
						.getDialogCancelListener());
				requestUiFreezer.show();
			}
		}
	}

	public boolean changeLanguage(String newLanguage){
		boolean changeLanguage = stringManager.changeLanguage(newLanguage);
		// The locale is changed only when StringManager accepts the language; the result is
		// returned either way.
		if(changeLanguage){
			Locale locale = new Locale(newLanguage);
		    Locale.setDefault(locale);
		    Configuration config = new Configuration();
		    config.locale = locale;
		    res.updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		return changeLanguage;
	}
	
	@Override
	public void releaseUI() {
		// A freezer is not dismissed once the activity is finishing.
		if (requestUiFreezer != null && requestUiFreezer.isShowing() && instance != null && !instance.isFinishing()) {
			requestUiFreezer.dismiss();
		}
	}

	@Override
	public void dissmisDialog() {
		dismissAlertDialog();
	}

	private boolean canShowDialog() {
		boolean canShow = true;
		// instance is null before onCreate has run.
		if (instance == null || instance.isFinishing()) {
			logger.writeLog(new LogObject(getClass(), showLogs,
					LogObject.LOG_MODE.DEBUG, "showAlert(" + instance + ") or finishing"));
			canShow = false;
		}
		return canShow;
	}

	private void showErrorDialog(int errorCode) {
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
				this, CONNECTION_FAILURE_RESOLUTION_REQUEST);

		// When Play services gives no dialog for the error code, nothing is shown.
		if (errorDialog != null) {
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();
			errorFragment.setDialog(errorDialog);
			errorFragment.show(getSupportFragmentManager(), "ERRORF");
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (connectionResult.hasResolution()) {
			try {
				// The resolution's outcome returns through onActivityResult under
				// CONNECTION_FAILURE_RESOLUTION_REQUEST; a SendIntentException is only printed.
				connectionResult.startResolutionForResult(this,
						CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			showErrorDialog(connectionResult.getErrorCode());
		}
	}

	@Override
	public void onConnected(Bundle arg0) {
	}

	@Override
	public void onDisconnected() {

	}

}
