/*
 * Lets a fragment pick an image from the gallery or from CameraActivity, confirm the send, copy
 * the image to a file and hand it to the subclass's sendImage. showPickImageLayer shows a
 * two-button layer. onClick starts the chosen activity for a result. onActivityResult hides the
 * layer, opens a stream from the returned URI and asks for confirmation. On Send, CoppyImageTask
 * reads the stream and its onCopyDone callback stores imageFile and calls sendImage.
 * onSendImageFailed can call sendImage again on the same imageFile.
 */
package pro.obmetix.app.interfaces;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import ctb.utils.com.objects.LogObject;
import ctb.utils.com.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.http.Header;

import pro.obmetix.app.CameraActivity;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.managers.CoppyImageTask;
import pro.obmetix.app.managers.DialogViewCreator;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.views.CustomTextView;

@SuppressLint("InlinedApi")
public abstract class AbstractFragmentWithImagePicker extends AbstractFragment
		implements View.OnClickListener, CoppyImageTask.CopyImageInteractionListener {

	/**
	 * Inflated from a ViewStub on the first showPickImageLayer call, so it stays null until then;
	 * every use checks for null.
	 */
	protected RelativeLayout pickSourceLayout;
	protected CustomTextView fromCameraButton;
	protected CustomTextView fromGaleryButton;

	protected MAJsonAsyncResponseHandler<?> sendImageHandler;
	/**
	 * Set by onCopyDone to the copied image's path; sendImage and its retries read it from here.
	 */
	protected File imageFile;

	protected abstract void initRequestHandlers();

	@Override
	public boolean onBackPressed() {
		boolean consumed = false;
		// Back first closes a visible picker layer; only when the layer is hidden or was never
		// inflated does the parent handle the press.
		if (pickSourceLayout != null && pickSourceLayout.getVisibility() == View.VISIBLE) {
			pickSourceLayout.setVisibility(View.GONE);
			consumed = true;
		} else {
			consumed = super.onBackPressed();
		}
		return consumed;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The layer is hidden for every result, including cancelled picks and request codes this
		// class does not handle.
		if (pickSourceLayout != null) {
			pickSourceLayout.setVisibility(View.GONE);
		}

		switch (requestCode) {
		case Constants.CAMERA_REQUEST_CODE:
		case Constants.GALLERY_REQUEST_CODE:
			// A cancelled pick, or a result without a URI, ends here with nothing more shown.
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();
				logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "URI " + selectedImage));
				if (selectedImage != null) {
					InputStream imageStream;
					try {
						// The opened stream is handed to showSendDialog, which must either pass it
						// to the copy task or close it.
						imageStream = activity.getContentResolver().openInputStream(selectedImage);
						showSendDialog(imageStream);
					} catch (FileNotFoundException e) {
						// If the URI cannot be opened, a request-error alert is built with the
						// fixed status 1004 and only a Cancel button.
						mainHandler.showAlert(AlertObjectUtils.getObjectOfRequestError(1004, null,
								new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.cancel, DialogViewCreator.negativeDismissListener)));
					}
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The same listener serves both buttons: Send (positive) hands the stream to CoppyImageTask,
	 * and any other button closes it.
	 */
	private void showSendDialog(final InputStream imageStream) {
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// All alerts are dismissed before the copy starts, so the confirmation does
					// not stay on screen while the task runs.
					mainHandler.dismissAll();
					new CoppyImageTask(activity, AbstractFragmentWithImagePicker.this).startTaskInParalell(imageStream);
					break;
				default:
					// A cancelled send never reads the stream, so it is closed here.
					try {
						imageStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
				dialog.dismiss();
			}
		};
		mainHandler.showAlert(AlertObjectUtils.getObjectOfLocalError(AlertObjectUtils.ALERT_TYPE.SEND_IMAGE, new AlertButtonObject(R.string.send, dialogListener),
				new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.cancel, dialogListener)));
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.Select_Gallery_Button:
				Intent galeryIntent;
				// SDK 19 and later use ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE, so the
				// returned URI can be opened as a stream; older versions use ACTION_GET_CONTENT.
				if (Build.VERSION.SDK_INT > 18) {
					galeryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					galeryIntent.addCategory(Intent.CATEGORY_OPENABLE);
				} else {
					galeryIntent = new Intent(Intent.ACTION_GET_CONTENT);
				}
				galeryIntent.setType("image/*");
				startActivityForResult(galeryIntent, Constants.GALLERY_REQUEST_CODE);
				break;
			case R.id.Select_Camera_Button:
				// On a device without a camera the tap does nothing.
				if (MainApplication.isDeviceWithCamera()) {
					Intent cameraIntent = new Intent(Constants.CAMERA_INTENT_ACTION, null, activity, CameraActivity.class);
					startActivityForResult(cameraIntent, Constants.CAMERA_REQUEST_CODE);
				}
				break;
			}
		}
	}

	protected void showPickImageLayer() {
		// A ViewStub can be inflated only once, so the layout and its listeners are cached and
		// reused on later calls; getView() must already exist.
		if (pickSourceLayout == null) {
			pickSourceLayout = (RelativeLayout) ((ViewStub) getView().findViewById(R.id.Chat_Image_Source_Stub)).inflate();
			fromCameraButton = (CustomTextView) pickSourceLayout.findViewById(R.id.Select_Camera_Button);
			fromCameraButton.setOnClickListener(this);
			fromGaleryButton = (CustomTextView) pickSourceLayout.findViewById(R.id.Select_Gallery_Button);
			fromGaleryButton.setOnClickListener(this);
		}
		pickSourceLayout.setVisibility(View.VISIBLE);
	}

	protected abstract void sendImage();

	protected void onSendImageFailed(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					sendImage();
					break;
				default:
					mainHandler.dismissAll();
					break;
				}
			}
		};
		AlertDialogObject object;
		// A SocketException gets a retry alert whose positive button calls sendImage again with
		// the same imageFile; other failures get an error alert whose Close button dismisses all
		// alerts.
		if (throwable instanceof SocketException) {
			object = AlertObjectUtils.getObjectOfRetry(clickListener);
		} else {
			object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON,
					R.string.dialogErrorButtonClose, clickListener));
		}
		logger.writeLog(new LogObject(AbstractFragment.class, throwable, true, LogObject.LOG_MODE.ERROR, "fail "+failureMessage));
		mainHandler.showAlert(object);
	}

	@Override
	public void onCopyDone(String path) {
		// A null, empty or whitespace-only path only logs a warning, and nothing is sent.
		if (!StringUtils.isNullOrEmpty(path) && !StringUtils.isBlank(path)) {
			imageFile = new File(path);
			sendImage();
		} else {
			logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "path is null smth went wrong"));
		}
	}
}
