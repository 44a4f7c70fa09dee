/*
 * Final screen of password restore: it shows recovery instructions and a single OK button. The
 * button hands control back to the host activity through the listener interface declared in
 * FragmentRestorePasswordStep1, which onAttach obtains from the activity.
 */
package pro.obmetix.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pro.obmetix.app.R;
import pro.obmetix.app.interfaces.AbstractFragment;
import pro.obmetix.app.views.CustomButton;
import pro.obmetix.app.views.CustomTextView;

public class FragmentRestoreCongrats extends AbstractFragment {

    private CustomTextView passwordRecoveryInstructions;
    private CustomButton okButton;

    /**
     * Reuses the step-one interface, so one host can drive the whole restore flow. A failed cast
     * is silently ignored and leaves this null.
     */
    private FragmentRestorePasswordStep1.FragmentInteractionListener listener;

    public FragmentRestoreCongrats() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_restore_password_congrats, container, false);
        passwordRecoveryInstructions = (CustomTextView) mainView.findViewById(R.id.passwordRecoveryInstructions);
        stringManager.setTextToView(passwordRecoveryInstructions, R.string.passwordRecoveryInstructions);
        okButton = (CustomButton) mainView.findViewById(R.id.restoreCongratsButton);
        stringManager.setTextToView(okButton, R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK uses the negative callback, the same one that the back button of step one
                // triggers.
                listener.onNegativeClicekd();
            }
        });
        return mainView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (FragmentRestorePasswordStep1.FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
        }
    }


}
