package pro.obmetix.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import ctb.utils.com.objects.LogObject;
import ctb.utils.com.utils.StringUtils;

import pro.obmetix.app.MainApplication;
import pro.obmetix.app.R;
import pro.obmetix.app.interfaces.AbstractFragment;
import pro.obmetix.app.managers.DisableEditTextErrorManager;
import pro.obmetix.app.managers.SettingsManager;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomButton;
import pro.obmetix.app.views.CustomEditText;
import pro.obmetix.app.views.CustomTextView;

/**
 * Fragment created for loging part of application. In this fragment
 * user can enter email and password for login and use it.
 * User can also create an account
 */
public class FragmentLogin extends AbstractFragment {
    /**
     * Set in onAttach from the host activity. The click handlers and onResume call it without a
     * null check.
     */
    private LoginFragmentInteraction listener;

    /**
     * Handler for working with UI thread from not Main UI thread
     */
    protected Handler uiHandler;

    /**
     * Manager made for disabling shown error in {@link EditText} view
     */
    private DisableEditTextErrorManager disableErrorThread;

    /**
     * Settings manager
     */
    private SettingsManager settingsManager;

    /**
     * Edit text for inputting email
     */
    private CustomEditText editTextEmailInput;

    /**
     * EditText for getting password
     */
    private CustomEditText editTextPassword;

    /**
     * {@link TextView} on which error will be shown
     */
    private CustomTextView textViewErrorMessage;

    /**
     * {@link TextView} for redirecting user to registration screen
     */
    private CustomTextView textViewRegister;

    /**
     * {@link TextView} for redirecting user to restoring a forgotten password
     */
    private CustomTextView textViewForgetPassword;

    /**
     * Button for signing in
     */
    private CustomButton buttonLogin;

    /**
     * {@link TextView} for showing the version of application
     */
    private CustomTextView textViewProjectVersion;

    /**
     * Reads the saved login and password through settingsManager, so onAttach must have run first.
     * The handler for the error timer is also created here, which canNotLogin(..., true) relies
     * on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_login, container, false);

        editTextEmailInput = (CustomEditText) mainView
                .findViewById(R.id.loginEditTextEmail);
        // Gaining focus clears the "wrong" mark that a failed email format check puts on this
        // field.
        editTextEmailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    try {
                        CustomEditText ed = (CustomEditText) v;
                        ed.setWrong(false);
                    } catch (ClassCastException ex) {

                    }
                }
            }
        });
        // Prefilled from settings so that onResume can log in automatically when both fields are
        // non-blank.
        editTextEmailInput.append(settingsManager.getSavedLogin());

        editTextPassword = (CustomEditText) mainView
                .findViewById(R.id.loginEditTextPassword);
        editTextPassword
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;
                        // The keyboard's send action on the password field runs the same checks as
                        // the login button. Other actions return false and are left to the default
                        // handling.
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            buttonLogin.performClick();
                            handled = true;
                        }
                        return handled;
                    }
                });
        editTextPassword.append(settingsManager.getSavedPassowrd());

        textViewErrorMessage = (CustomTextView) mainView
                .findViewById(R.id.loginTextViewErrorMessage);

        buttonLogin = (CustomButton) mainView.findViewById(R.id.loginBtnLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // stop showing the error message, if any
                textViewErrorMessage.setVisibility(View.GONE);

                // The email is checked first. If it is blank, canNotLogin shows the error and the
                // click stops. If it is non-blank but not an email, the field is only marked
                // wrong. The password is checked only after the email passes.
                if (!canNotLogin(editTextEmailInput, true)) {
                    if (!Utils.isStringEmail(editTextEmailInput.getText()
                            .toString())) {
                        editTextEmailInput.setWrong(true);
                        return;
                    }
                } else {
                    return;
                }
                if (!canNotLogin(editTextPassword, true)) {
                    // we have good information, we will clear current
                    // disableErrorManager, if is running
                    if (disableErrorThread != null
                            && disableErrorThread.isAlive()) {
                        // Sets the running timer's time to 0, where 3000 is used when an error is
                        // shown.
                        disableErrorThread.setTime(0);
                    }

                    // we will disable edit text if user can log in, just to
                    // prevent extra work in case user changes the login or
                    // password
                    editTextPassword.setEnabled(false);
                    editTextEmailInput.setEnabled(false);

                    // The raw field text is passed without trimming. Only blank values were
                    // rejected above.
                    listener.onLoginClicked(
                            editTextEmailInput.getText().toString(),
                            editTextPassword.getText().toString());
                }
            }
        });

        textViewRegister = (CustomTextView) mainView
                .findViewById(R.id.loginTextViewRegister);
        textViewRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onRegisterClicked();
            }
        });

        textViewForgetPassword = (CustomTextView) mainView
                .findViewById(R.id.loginTextViewForgetPassword);
        textViewForgetPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onRestorePasswordClicked();
            }
        });
        textViewForgetPassword
                .setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Clears only the two fields on screen. Nothing saved in settings is
                        // touched here.
                        editTextEmailInput.setText("");
                        editTextPassword.setText("");
                        return true;
                    }
                });

        // Get notice from our created thread that EditText error should be
        // cleared
        uiHandler = new Handler(Looper.getMainLooper()) {

            // The handler runs on the main looper, so setError runs on the UI thread even when the
            // message is sent from the manager's thread. One manager times the errors of both
            // fields, so both are cleared.
            @Override
            public void handleMessage(Message msg) {

                // clear error from both fields
                editTextEmailInput.setError(null);
                editTextPassword.setError(null);
            }
        };

        textViewProjectVersion = (CustomTextView) mainView
                .findViewById(R.id.Project_Version);
        return mainView;
    }

    /**
     * Check whether the given {@link EditText} field is empty or blank.<br>
     * If there is error and it is requested, it will be shown for 3 seconds.
     *
     * @param editText  {@link CustomEditText} that needs to be checked
     * @param showError On true, error will be showed for 3 seconds.
     * @return true if editText is empty or blank
     */
    protected boolean canNotLogin(final CustomEditText editText,
                                  boolean showError) {
        // Returns true for null, empty or whitespace-only text, for example "   ". With showError
        // false, it is a pure check with no side effects.
        String data = editText.getText().toString();
        if (StringUtils.isNullOrEmpty(data) || StringUtils.isBlank(data)) {
            // is empty

            // show error if necessary
            if (showError) {

                // focus the field so the error is visible
                editText.requestFocus();
                editText.setError(getResources().getString(
                        R.string.editTextErrorNotEmpty));

                // disable the error after 3 seconds
                if (disableErrorThread != null && disableErrorThread.isAlive()) {
                    // if is alive just reset its time
                    disableErrorThread.setTime(3000);
                } else {
                    // A new manager starts only when none is alive. It is given uiHandler, so this
                    // needs onCreateView to have run.
                    disableErrorThread = new DisableEditTextErrorManager(
                            uiHandler, editText);
                    disableErrorThread.setTime(3000);
                    disableErrorThread.start();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Obtained here because onCreateView reads the saved credentials and runs after onAttach.
        settingsManager = SettingsManager.getInstance(activity
                .getApplicationContext());

        try {
            // The host activity must implement LoginFragmentInteraction. Otherwise attaching fails
            // with a ClassCastException.
            listener = (LoginFragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity should implement OnMainFragmentInteraction");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.writeLog(new LogObject(this.getClass(), true,
                LogObject.LOG_MODE.INFO, "onResume"));

        // if we have saved password or login, it will start automatically to
        // log in user with saved credentials
        if (!canNotLogin(editTextEmailInput, false)
                && !canNotLogin(editTextPassword, false)) {
            buttonLogin.performClick();
        } else {
            listener.disableSplash();
        }
    }

    /**
     * Set error message
     *
     * @param error id of string in resource folder, which will be shown in
     *              {@link #textViewErrorMessage}
     */
    public void setErrorMessage(int error) {
        // Called when a login attempt has failed. It shows the message and enables the fields that
        // the login click disabled.
        stringManager.setTextToView(textViewErrorMessage, error);

        // Sometimes this textView is null, but onCreateView is called to some
        // extent, but next methods are called e.g. onResume
        if (textViewErrorMessage == null) {
            Utils.restartApp(activity);
        } else {
            textViewErrorMessage.setVisibility(View.VISIBLE);
        }

        // reset the possible disabled views, in case something goes wrong
        if (editTextPassword != null) {
            // Undoes the setEnabled(false) from the login click, so the user can edit the fields
            // and retry.
            editTextPassword.setEnabled(true);
        }

        if (editTextEmailInput != null) {
            editTextEmailInput.setEnabled(true);
        }

    }

    /**
     * Listener for the halding events offered by {@link FragmentLogin}
     */
    public interface LoginFragmentInteraction {

        /**
         * Sign in is inititated
         *
         * @param emailOnPhone entered email
         * @param password entered password
         */
        void onLoginClicked(String emailOnPhone, String password);

        /**
         * Forgot password is inititated
         */
        void onRestorePasswordClicked();

        /**
         * Register is inititated
         */
        void onRegisterClicked();

        /**
         * Splash activity should be disabled
         */
        public void disableSplash();
    }

    @Override
    public void updateTexts() {
        super.updateTexts();
        // The version is formatted into "v %1$s", so a version "1.4" shows as "v 1.4".
        stringManager.setTextToView(textViewProjectVersion,
                "v %1$s", MainApplication.version);
        stringManager.setTextToView(textViewForgetPassword,
                R.string.passwordForgotten);
        stringManager.setTextToView(textViewRegister,
                R.string.registration);
        stringManager.setTextToView(buttonLogin,
                R.string.enter);
        stringManager.setHintTextToView(editTextPassword,
                R.string.password);
        stringManager.setHintTextToView(editTextEmailInput,
                R.string.login);
    }
}
