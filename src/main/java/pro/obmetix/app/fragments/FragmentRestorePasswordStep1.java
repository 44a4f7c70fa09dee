/*
 * First step of password restore: the user enters an email, which is checked locally and then
 * posted as JSON to an endpoint named by a string resource. The async handler freezes the UI
 * during the request and parses the reply as one JSON object whose "status" must be "ok". On
 * success it calls onPositiveClicked to move the host on. A non-ok status is shown inline in
 * errorTextView; socket errors and other failures raise an alert, and its positive button calls
 * sendRestore again. Focusing the email field clears its error mark.
 */
package pro.obmetix.app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ctb.utils.com.utils.StringUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.exceptions.UserLoginException;
import pro.obmetix.app.interfaces.AbstractFragment;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomButton;
import pro.obmetix.app.views.CustomEditText;
import pro.obmetix.app.views.CustomTextView;

public class FragmentRestorePasswordStep1 extends AbstractFragment implements View.OnFocusChangeListener 
{
	/**
	 * Cast from the host activity in onAttach; a ClassCastException is swallowed and leaves this
	 * null.
	 */
	private FragmentInteractionListener listener;
	
	private CustomTextView textViewRestorePassword;
	private CustomEditText editTextEmail;
	private CustomButton buttonContinue, buttonBack;
	private CustomTextView errorTextView;
	
	/**
	 * Captured when continue is clicked. Retries from the alert reuse this value instead of
	 * rereading the field.
	 */
	private String emailToSend;
	
	public FragmentRestorePasswordStep1()
	{
		
	}
	
	/**
	 * Contract the host activity must fulfil. The negative callback leaves the flow and the
	 * positive callback follows a confirmed restore request; FragmentRestoreCongrats also calls
	 * the negative one.
	 */
	public interface FragmentInteractionListener
	{
		public void onNegativeClicekd();
		public void onPositiveClicked();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mainView = inflater.inflate(R.layout.fragment_restore_password_step1, container, false);
		
		textViewRestorePassword = (CustomTextView) mainView.findViewById(R.id.passwordRecovery);
		stringManager.setTextToView(textViewRestorePassword, R.string.passwordRecovery);
		
		editTextEmail = (CustomEditText) mainView.findViewById(R.id.Restore_Input);
		editTextEmail.setOnFocusChangeListener(this);
		stringManager.setHintTextToView(editTextEmail, R.string.enterYouEmail);
		
		buttonContinue = (CustomButton) mainView.findViewById(R.id.Restore_Confirm);
		stringManager.setTextToView(buttonContinue, R.string.forward);
		buttonContinue.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				emailToSend = editTextEmail.getText().toString();
				// Null, empty or blank input, or text rejected by Utils.isStringEmail, marks the
				// field wrong and sends nothing.
				if(StringUtils.isNullOrEmpty(emailToSend) || StringUtils.isBlank(emailToSend) || !Utils.isStringEmail(emailToSend))
				{
					editTextEmail.setWrong(true);
				}else
				{
					sendRestore();
				}
			}
		});
		
		buttonBack = (CustomButton) mainView.findViewById(R.id.Restore_Back);
		stringManager.setTextToView(buttonBack, R.string.back);
		buttonBack.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				listener.onNegativeClicekd();
			}
		});
		// Hidden at the start of every sendRestore and made visible only in the UserLoginException
		// branch of onFailure.
		errorTextView = (CustomTextView) mainView.findViewById(R.id.Restore_Error);
		return mainView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try
		{
			listener = (FragmentInteractionListener) activity;
		}catch(ClassCastException e)
		{
			
		}
	}
	
	/**
	 * send restore instruction to server
	 */
	protected void sendRestore()
	{
		// Clears any server error left by a previous attempt before the new request starts.
		errorTextView.setVisibility(View.GONE);
		JSONObject json = new JSONObject();
		try 
		{
			// The body carries a return URL and the email. A JSONException here is caught below,
			// and then no request is made.
			json.put("ReturnUrl", "http://shop.example/hapi/v1/user/restorePassword");
			json.put("Email", emailToSend);
			// Posts the JSON as a UTF-8 StringEntity with an empty additional-header array.
			MAHttpClientManager.doPostAsyncEntity(R.string.no_translate_restore_password, new StringEntity(json.toString(), "UTF-8"), new MAJsonAsyncResponseHandler<Boolean>(mainHandler) 
			{
				@Override
				public void onTaskStart() 
				{
					mainHandler.showUIFreezer();
				}

				@Override
				public void onTaskFinish() 
				{
					mainHandler.dismissUIFreezer();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, Boolean response) 
				{
					// A false result does nothing here, so the user stays on this step once
					// onTaskFinish dismisses the freezer. For example, an empty reply object {}
					// parses to false.
					if(response)
					{
						mainHandler.dismissUIFreezer();
						listener.onPositiveClicked();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) 
				{
					// parseResponse throws this when the status is not "ok". Its status maps to a
					// string resource that is shown inline instead of in a dialog.
					if(throwable instanceof UserLoginException)
					{
						UserLoginException ex = (UserLoginException) throwable;
						errorTextView.setText(ex.getStatus().getStringResID());
						stringManager.setTextToView(errorTextView, ex.getStatus().getStringResID());
						errorTextView.setVisibility(View.VISIBLE);
					}
					else
                    {
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button resends the same emailToSend; any other
                                // button only dismisses the dialog.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        sendRestore();
                                        break;
                                    default:
                                        dialog.dismiss();
                                        break;

                                }

                            }
                        };
                        AlertDialogObject dialogObject = null;

                        // Only socket errors get the retry dialog. Other errors get a
                        // request-error dialog whose one negative button closes it, so the retry
                        // path is never reached from that dialog.
                        if(throwable instanceof SocketException)
                        dialogObject =AlertObjectUtils.getObjectOfRetry(clickListener);
                        else
                        {
                            dialogObject = AlertObjectUtils.getObjectOfRequestError(statusCode,throwable,
                                    new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose,clickListener));
                        }

                        mainHandler.showAlert(dialogObject);
                    }
				}

				@Override
				protected Boolean parseResponse(InputStream rawJsonData) throws Throwable 
				{
					// Becomes true only when a "status" entry equal to "ok", ignoring case, is
					// read.
					boolean success = false;
					JsonReader reader = null;

					try {
						reader = Utils.openReaderSafe(rawJsonData);

						// we expect only one root object
						reader.beginObject();

						// any name other than 'status' carries an error message
						while (reader.hasNext())
						{

							String name = reader.nextName();
							Utils.logD(true, "name " + name);

							// Traces: {"status":"ok"} returns true; {"status":"denied"} throws
							// UserLoginException("denied"); {"error":"x"} throws
							// NoDataException("x"), which is not a UserLoginException and so is
							// not the inline-error case.
							if ( !name.equalsIgnoreCase("status"))
							{
								String message = reader.nextString();
								throw new NoDataException(message);
							}
							else
							{
								String status = reader.nextString();
								Utils.logD(true, "status " + status);
								if ( !status.equalsIgnoreCase("ok"))
									throw new UserLoginException(status);
								else
									success = true;
							}
						}

					} catch (UnsupportedEncodingException e) {

					} finally {
						// In the finally block, so the reader is closed even when one of the
						// exceptions above is thrown.
						Utils.closeJsonReaderSafe(reader);
					}

					return success;
				}
			}, new HeadersManager.ADDITION_HEADER[] {});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) 
	{
		// Acts only when a view gains focus, and only on CustomEditText views; the cast failure
		// for any other view is ignored.
		if(hasFocus)
		{
			try
			{
				((CustomEditText) v).setWrong(false);
			}catch(ClassCastException cce)
			{
				
			}
		}
	}
}
