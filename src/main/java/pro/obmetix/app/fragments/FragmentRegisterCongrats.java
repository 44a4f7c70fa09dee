/*
 * Shows the last registration screen. It inflates the step-three layout, fills its two messages
 * and its button with strings from the inherited string manager, and passes a button press to the
 * host activity through the register interaction listener it gets on attach.
 */
package pro.obmetix.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pro.obmetix.app.R;
import pro.obmetix.app.interfaces.FragmentAbstractRegister;
import pro.obmetix.app.views.CustomButton;
import pro.obmetix.app.views.CustomTextView;

public class FragmentRegisterCongrats extends FragmentAbstractRegister {

    private FragmentRegisterInteractionListener listener;

    /**
     * {@link TextView} for showing congrats
     */
    private CustomTextView textViewYouSuccessfullyRegistered;

    /**
     * {@link TextView} for letting user know about next step of the
     * registration procedure
     */
    private CustomTextView textViewFinishRegistrationProcedure;

    /**
     * {@link Button} for giving it as title the 'ok' string
     */
    private CustomButton button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false; the fragment framework adds the returned
        // view to the container itself.
        mainView = inflater.inflate(R.layout.fragment_register_step_3,
                container, false);

        textViewFinishRegistrationProcedure = (CustomTextView) mainView
                .findViewById(R.id.Register_Congrats_Text_Confirm);
        stringManager.setTextToView(textViewFinishRegistrationProcedure,
                R.string.finishRegistrationProcedure);

        textViewYouSuccessfullyRegistered = (CustomTextView) mainView
                .findViewById(R.id.Register_Congrats_Text_Congrats);
        stringManager.setTextToView(textViewYouSuccessfullyRegistered,
                R.string.youSuccessfullyRegistered);

        button = (CustomButton) mainView.findViewById(R.id.Register_Congrats_Button);
        stringManager.setTextToView(button, R.string.ok);

        // The listener field is read only when the button is clicked. onAttach runs before
        // onCreateView, so the field has already been set by then.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onPositiveButtonClicked();
            }
        });

        return mainView;
    }

    /**
     * The host activity is cast to the register listener so that a press on the OK button can be
     * reported to it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (FragmentRegisterInteractionListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns false and touches no view. No input on this screen needs checking.
     */
    @Override
    protected boolean objectFilled() {
        // nothing to check, because this is last fragment
        return false;
    }
}
