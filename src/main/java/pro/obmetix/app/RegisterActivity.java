/*
 * Runs a multi-step sign-up flow inside one activity, with the fragments filling a shared
 * RegistrationObject that they reach through getRegistrationObject. The step field drives the
 * flow: getNextStep works out the following screen from it, changeScreen swaps the fragment and
 * records the new step, and onPositiveButtonClicked decides whether to advance, submit or finish.
 * On the second step the collected data is posted as JSON. Only a successful response moves on to
 * the congratulations screen; a failure shows an alert and leaves the step unchanged. Back presses
 * are swallowed once the congratulations screen is reached.
 */
package pro.obmetix.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import ctb.utils.com.objects.LogObject;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.exceptions.UserLoginException;
import pro.obmetix.app.fragments.FragmentRegisterCongrats;
import pro.obmetix.app.fragments.FragmentRegisterStep1;
import pro.obmetix.app.fragments.FragmentRegisterStep2;
import pro.obmetix.app.interfaces.AbstractActivity;
import pro.obmetix.app.managers.DialogViewCreator;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.RegistrationObject;
import pro.obmetix.app.util.AlertObjectUtils;

public class RegisterActivity extends AbstractActivity implements FragmentRegisterStep1.FragmentStep1InteractionListener {

    public enum REGISTER_STEP {
        FIRST, SECOND, MAP, CONGRATS
    }

    /**
     * Current screen. It stays null until onCreate's first changeScreen, and setStep can overwrite
     * it. getNextStep, onBackPressed and onPositiveButtonClicked all branch on it.
     */
    private REGISTER_STEP step;
    private FragmentManager fragmentManager;
    private RegistrationObject registrationObjet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Created before any fragment is shown, so every step edits the same instance through
        // getRegistrationObject.
        registrationObjet = new RegistrationObject();
        fragmentManager = getSupportFragmentManager();
        // Step is still null here, so getNextStep yields FIRST and the default branch adds step
        // one.
        changeScreen(getNextStep()); //the first fragment
    }

    /**
     * The step is stored before the transaction, so a later getNextStep advances from this screen.
     * MAP starts another activity and leaves the fragments untouched, but step still becomes MAP.
     */
    public void changeScreen(REGISTER_STEP step) {
        this.step = step;
        switch (step) {
            case SECOND:
                // Replacing with a back stack entry lets back pop to the previous fragment.
                fragmentManager.beginTransaction().replace(R.id.registerFragmentContainer, new FragmentRegisterStep2(), "step2").addToBackStack("step2").commit();
                break;
            case MAP:
                startMapActivity();
                break;
            case CONGRATS:
                fragmentManager.beginTransaction().replace(R.id.registerFragmentContainer, new FragmentRegisterCongrats(), "step3").addToBackStack("step3").commit();
                break;
            default:
                // FIRST is added without a back stack entry, so back on step one falls through to
                // the activity's own back handling.
                fragmentManager.beginTransaction().add(R.id.registerFragmentContainer, new FragmentRegisterStep1(), "step1").commit();
                break;

        }
    }

    /**
     * Maps null to FIRST, FIRST to SECOND and SECOND to CONGRATS. MAP and CONGRATS give null, so
     * callers only advance from the first two steps.
     */
    private REGISTER_STEP getNextStep() {
        REGISTER_STEP nextStep = null;
        if (step == null) { // this is the first screen
            nextStep = REGISTER_STEP.FIRST;
        } else {
            switch (step) {
                case FIRST:
                    nextStep = REGISTER_STEP.SECOND;
                    break;
                case SECOND:
                    nextStep = REGISTER_STEP.CONGRATS;
                    break;
                default:
                    break;
            }
        }
        return nextStep;
    }

    /**
     * Serializes the shared registration object to JSON and posts it as a UTF-8 string entity. The
     * UI freezer covers the request from start to finish. StringEntity's encoding check is the
     * source of the declared exception.
     */
    private void sendRegister() throws UnsupportedEncodingException {
        logger.writeLog(new LogObject(getClass(), true, "sendRegister"));
        JSONObject json = registrationObjet.toJSON();
        MAHttpClientManager.doPostAsyncEntity(R.string.no_translate_register, new StringEntity(json.toString(), "UTF-8"), new MAJsonAsyncResponseHandler<Boolean>(mainHandler) {
            @Override
            public void onTaskStart() {
                mainHandler.showUIFreezer();
            }

            @Override
            public void onTaskFinish() {
                mainHandler.dismissUIFreezer();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, Boolean response) {
                // The Boolean result is not inspected, so any success moves SECOND to CONGRATS.
                changeScreen(getNextStep());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                // A refusal names its status in the body's "message", e.g. MailAlreadyRegistered:
                // its text is shown. Any other failure gets the request error dialog.
                String reason;
                try {
                    reason = new JSONObject(failureMessage).optString("message");
                } catch (JSONException e) {
                    // A body that is not JSON leaves no reason and ends in the generic request
                    // error dialog.
                    reason = "";
                }
                UserLoginException.LOGIN_REGISTER_STATUS_EXCEPTION status = UserLoginException.LOGIN_REGISTER_STATUS_EXCEPTION.getStatusByString(reason);
                AlertButtonObject close = new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, DialogViewCreator.negativeDismissListener);
                // The status's own string is shown only when its name equals the reason ignoring
                // case. Whatever getStatusByString returns for an unrecognised reason therefore
                // never reaches the dialog.
                mainHandler.showAlert(status.name().equalsIgnoreCase(reason) ? new AlertDialogObject(AlertObjectUtils.ALERT_TYPE.REQUEST_ERROR, status.getStringResID(), close)
                        : AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, close));
            }

            @Override
            protected Boolean parseResponse(InputStream rawJsonData) throws Throwable {
                // The response body is discarded, so onSuccess always receives null.
                return null;
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (step == null) {
            super.onBackPressed();
        } else {
            switch (step) {
                // On CONGRATS back does nothing; the positive button, which calls finish, is the
                // way out.
                case CONGRATS:
                    break;
                default:
                    super.onBackPressed();
                    break;
            }
        }

    }

    @Override
    public void onPositiveButtonClicked() {
        // FIRST advances with no request. SECOND submits and waits for the server before
        // advancing. Any other step closes the activity.
        switch (step) {
            case FIRST:
                changeScreen(getNextStep());
                break;
            case SECOND:
                try {
                    sendRegister();
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure is only printed, and the screen stays on step two.
                    e.printStackTrace();
                }
                break;
            default:
                finish();
                break;
        }
    }


    @Override
    public void onNegativeButtonClicked() {
        // Delegating to back means the negative button is also ignored on CONGRATS.
        onBackPressed();
    }


    @Override
    public RegistrationObject getRegistrationObject() {
        return registrationObjet;
    }

    @Override
    public void setStep(REGISTER_STEP step) {
        // Only the field changes and no transaction runs, so this redirects what the next
        // getNextStep returns.
        this.step = step;
    }
}
