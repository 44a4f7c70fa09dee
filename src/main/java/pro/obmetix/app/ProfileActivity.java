/*
 * Shows a user profile and, on request, an edit form whose changes are sent to the server.
 * editProfile copies the shown profile into editUserObject and puts the edit fragment on the back
 * stack, and that fragment reads the object through getEditObject. updateData stores the edited
 * object and sends it with PATCH to the profile link for userID. On success the editor closes
 * through onBackPressed; on failure an alert is shown, whose positive button resends through
 * onClick. The fragment field tracks the visible fragment, set here or through setFragment, so
 * back presses go to it first.
 */
package pro.obmetix.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.fragments.FragmentChatPrivate;
import pro.obmetix.app.fragments.FragmentEditProfile;
import pro.obmetix.app.fragments.FragmentUserProfile;
import pro.obmetix.app.fragments.dialog.LanguagePickerFragment;
import pro.obmetix.app.interfaces.AbstractActivity;
import pro.obmetix.app.interfaces.AbstractFragment;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.EditUserInfoObject;
import pro.obmetix.app.objects.FreezerConfigObject;
import pro.obmetix.app.objects.FullUserProfile;
import pro.obmetix.app.objects.ShortUser;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerPMDialog;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Utils;

public class ProfileActivity extends AbstractActivity implements FragmentUserProfile.ProfileFragmentInteractionListener, FragmentEditProfile.EditProfileInteractionListener, DialogInterface.OnClickListener {
	
	public final static String USER_PARAM_DATA = "userData";
	public final static String USER_CAN_SEND_MESSAGE = "canSendMessage";
	
	/**
	 * Currently shown fragment; it gets back presses and language text updates first.
	 */
	private AbstractFragment fragment;
	private FragmentManager fragmentManager;

	private EditUserInfoObject editUserObject;
	/**
	 * Id of the profile being edited; set in editProfile and used for the PATCH link and for the
	 * new PM dialog.
	 */
	private int userID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		Bundle extras = getIntent().getExtras();
		// Without extras there is no profile to show, so the app restarts.
		if(extras == null) {
			Utils.restartApp(this);
		} else {
			fragmentManager = getSupportFragmentManager();
			fragment = FragmentUserProfile.newInstance(extras.getString(USER_PARAM_DATA), extras.getBoolean(USER_CAN_SEND_MESSAGE));
			fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
		}
	}

	@Override
	public void editProfile(FullUserProfile user) {
		// Copies every editable field from the shown profile, so the edit fragment starts from the
		// current values.
		userID = user.getUser().getUserID();
		editUserObject = new EditUserInfoObject();
		editUserObject.setCity(user.getCity());
		editUserObject.setCompany(user.getUser().getCompany());
		editUserObject.setCoordinates(user.getCoordinates());
		editUserObject.setCountry(user.getCountry());
		editUserObject.setEmail(user.getEmail());
		editUserObject.setFax(user.getFax());
		editUserObject.setInterests(user.getInterests());
		editUserObject.setNameSurname(user.getUser().getUserName());
		editUserObject.setPhone(user.getPhoneNumber());
		editUserObject.setPosition(user.getUser().getPosition());
		editUserObject.setSkype(user.getSkypeAccount());
		editUserObject.setTaxId(user.getTaxId());
		editUserObject.setSite(user.getWebSite());
		editUserObject.setAvatarLink(user.getUser().getAvatarLink());
		fragment = new FragmentEditProfile();
		// Adding to the back stack lets the back key return to the profile view.
		fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment, "edit").addToBackStack("edit").commit();
	}

	@Override
	public void onBackPressed() {
		if(!fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void logout() {
		Utils.prepareAndRestart(instance);
	}

	@Override
	public void sendPmMessage(ShortUser user) {
		// Stores the new PM dialog in MainApplication as the active one, then passes the
		// interlocutor's id and name and the current user's id to the chat screen.
		LeftDrawerPMDialog activePMDialog = new LeftDrawerPMDialog(userID);
		activePMDialog.getUser().updateUser(user.getClientID(), user.getCompany(), user.getUserName(), user.getPosition(), user.getUserID());
		MainApplication.setActivePMDialog(activePMDialog);
		Intent in = new Intent(this, PrivateChatActivity.class);
		in.putExtra(FragmentChatPrivate.PARAM_INTERLOCUTOR_ID, user.getUserID());
		in.putExtra(FragmentChatPrivate.PARAM_INTERLOCUTOR_NAME, user.getUserName());
		// Requires a current user to be set in MainApplication.
		in.putExtra(FragmentChatPrivate.PARAM_ME, MainApplication.getCurrentUser().getUserID());
		startActivity(in);
	}

	@Override
	public EditUserInfoObject getEditObject() {
		return editUserObject;
	}

	@Override
	public void changeAvatar() {
		
	}

	@Override
	public void changeAppLanguage(String locale) {
		// Texts are refreshed only when changeLanguage returns true and a fragment is shown.
		if(changeLanguage(locale) && fragment != null) {
			fragment.updateTexts();
		}
	}

	@Override
	public void updateData(EditUserInfoObject objectToEdit) {
		editUserObject = objectToEdit;
		sendUpdateData();
	}

	@Override
	public void showPickLanguage() {
		LanguagePickerFragment languagePicker = new LanguagePickerFragment();
		languagePicker.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogTheme);
		languagePicker.show(fragmentManager, "languagePicker");
	}
	
	private void sendUpdateData() {
		try {
			// The body is the edit object's JSON encoded as UTF-8; the catch below covers only
			// this constructor.
			StringEntity entity = new StringEntity(editUserObject.toJSON().toString(), "UTF-8");
			// PATCH to the profile link built for userID, with the extra compat-version header.
			MAHttpClientManager.doPatchAsync(MAHttpClientManager.getStringLink(R.string.no_translate_any_profile, String.valueOf(userID)), entity, new MAJsonAsyncResponseHandler<Boolean>(mainHandler) {
				
				@Override
				public void onTaskStart() {
					// Shows the UI freezer while the request runs; onSuccess dismisses it.
					ProfileActivity.this.mainHandler.showUIFreezer(ProfileActivity.this.freezerConfigObject);
				}
				
				@Override
				public void onTaskFinish() {
					
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, Boolean response) {
					ProfileActivity.this.mainHandler.dismissUIFreezer();
					// Leaves the edit fragment the same way the back key would.
					ProfileActivity.this.onBackPressed();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,	Throwable throwable, String failureMessage) {
					AlertDialogObject dialogObject;
					// Socket errors get a retry alert built with this activity; other errors get a
					// close-only alert built from the status code and throwable.
					if(throwable instanceof SocketException) {
						dialogObject = AlertObjectUtils.getObjectOfRetry(ProfileActivity.this);
					} else {
						dialogObject = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, ProfileActivity.this));
					}
					ProfileActivity.this.mainHandler.showAlert(dialogObject);
				}
				
				@Override
				protected Boolean parseResponse(InputStream rawJsonData) throws Throwable {
					// The response body is ignored, so every successful status counts as true.
					return true;
				}
			}, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setFragment(AbstractFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public FreezerConfigObject getFreezerConfig() {
		return freezerConfigObject;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The positive button resends the same edit data; any other button drops the pending edit
		// object and closes the dialog.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			sendUpdateData();
			break;
		default:
			editUserObject = null;
			dialog.dismiss();
			break;
		}
	}
}
