/*
 * Second registration step: it collects phone, fax, Skype, email and password into the shared
 * RegistrationObject that the host activity supplies. onAttach must run before either button is
 * pressed, because it sets both the listener and the registration object. onResume reports SECOND
 * to the activity as the current step. Pressing send first copies the field values into the
 * object, then objectFilled validates it and marks any wrong views, and only a fully valid object
 * is forwarded through onPositiveButtonClicked.
 */
package pro.obmetix.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ctb.utils.com.utils.StringUtils;

import pro.obmetix.app.R;
import pro.obmetix.app.RegisterActivity;
import pro.obmetix.app.interfaces.FragmentAbstractRegister;
import pro.obmetix.app.objects.RegistrationObject;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomButton;
import pro.obmetix.app.views.CustomEditText;
import pro.obmetix.app.views.CustomTextView;

public class FragmentRegisterStep2 extends FragmentAbstractRegister {
    /**
     * Host activity cast in onAttach. If the activity does not implement the interface, the cast
     * failure is only printed and this stays null, yet both buttons and onResume call it.
     */
    private FragmentAbstractRegister.FragmentRegisterInteractionListener listener;

    private CustomEditText editTextPhone, editTextFax, editTextSkype, editTextEmail, editTextPassword, editTextConfirmPassword;
    private CustomButton buttonContinue, buttonBack;
    private CustomTextView textViewRegistration;

    /**
     * Owned by the listener and fetched in onAttach; this fragment only writes fields into it and
     * never creates it.
     */
    private RegistrationObject registrationObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_register_step_2, container, false);

        editTextPhone = (CustomEditText) mainView.findViewById(R.id.Register_Phone);
        stringManager.setHintTextToView(editTextPhone, R.string.phone);
        editTextPhone.setOnFocusChangeListener(this);

        editTextFax = (CustomEditText) mainView.findViewById(R.id.Register_Fax);
        stringManager.setHintTextToView(editTextFax, R.string.fax);
        editTextFax.setOnFocusChangeListener(this);

        editTextSkype = (CustomEditText) mainView.findViewById(R.id.Register_Skype);
        stringManager.setHintTextToView(editTextSkype, R.string.skype);

        editTextEmail = (CustomEditText) mainView.findViewById(R.id.Register_Email);
        stringManager.setHintTextToView(editTextEmail, R.string.email);
        editTextEmail.setOnFocusChangeListener(this);

        editTextPassword = (CustomEditText) mainView.findViewById(R.id.Register_Password);
        editTextPassword.setOnFocusChangeListener(this);
        // Unlike the other hints, which are passed as resource IDs, this one is built as a string
        // so that an asterisk can be appended to it.
        stringManager.setHintTextToView(editTextPassword, stringManager.getStringByResID(R.string.password).concat("*"));

        editTextConfirmPassword = (CustomEditText) mainView.findViewById(R.id.Register_RepeatPassword);
        stringManager.setHintTextToView(editTextConfirmPassword, R.string.repeatPassword);
        editTextConfirmPassword.setOnFocusChangeListener(this);

        buttonBack = (CustomButton) mainView.findViewById(R.id.Register_Button_Negative);
        stringManager.setTextToView(buttonBack, R.string.back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeButtonClicked();
            }
        });
        buttonContinue = (CustomButton) mainView.findViewById(R.id.Register_Button_Positive);
        stringManager.setTextToView(buttonContinue, R.string.send);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values must be copied into the object before validation, because objectFilled
                // reads email and password from registrationObject rather than from the views. The
                // confirmation field is never stored and is read straight from its view.
                registrationObject.setEmail(editTextEmail.getText().toString());
                registrationObject.setPassword(editTextPassword.getText().toString());
                registrationObject.setFax(editTextFax.getText().toString());
                registrationObject.setPhone(editTextPhone.getText().toString());
                registrationObject.setSkype(editTextSkype.getText().toString());
                // When validation fails nothing is sent; the flagged fields stay marked and the
                // user remains on this step.
                if (objectFilled())
                    listener.onPositiveButtonClicked();
            }
        });

        textViewRegistration = (CustomTextView) mainView.findViewById(R.id.Register_Title);
        stringManager.setTextToView(textViewRegistration, R.string.registration);

        return mainView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the activity's resources in the inherited field before the listener cast, so this
        // happens even if the cast fails.
        resources = activity.getResources();
        try {
            listener = (FragmentAbstractRegister.FragmentRegisterInteractionListener) activity;
            registrationObject = listener.getRegistrationObject();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the fragment becomes visible, so the activity's current step is reset to
        // SECOND whenever this step is shown again.
        listener.setStep(RegisterActivity.REGISTER_STEP.SECOND);
    }

    /**
     * validate current object if all fields are correct, notify wrong input views
     */
    @Override
    protected boolean objectFilled() {
        // No check returns early, so every bad field is flagged in a single pass. For example, an
        // empty email with mismatched passwords marks the email, password and confirmation views
        // together. Phone, fax and Skype are never validated.
        boolean result = true;
        if (StringUtils.isNullOrEmpty(registrationObject.getEmail()) || StringUtils.isBlank(registrationObject.getEmail()) || !Utils.isStringEmail(registrationObject.getEmail())) {
            editTextEmail.setWrong(true);
            result = false;
        }

        if (StringUtils.isNullOrEmpty(registrationObject.getPassword())) {
            editTextPassword.setWrong(true);
            result = false;
        }
        String repeatedPassword = editTextConfirmPassword.getText().toString();
        if (StringUtils.isNullOrEmpty(repeatedPassword)) {
            editTextConfirmPassword.setWrong(true);
            result = false;
        }
        // A mismatch marks both password views. An empty password with an empty confirmation
        // passes this comparison, but the two checks above have already failed.
        if (!registrationObject.getPassword().equals(repeatedPassword)) {
            editTextConfirmPassword.setWrong(true);
            editTextPassword.setWrong(true);
            result = false;
        }
        return result;
    }
}
