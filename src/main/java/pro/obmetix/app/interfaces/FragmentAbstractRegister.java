/*
 * Base for registration-step fragments. Subclasses report through objectFilled whether their input
 * is complete, and the host moves between steps and shares the RegistrationObject. Focusing a
 * CustomEditText clears its wrong mark; other views are ignored.
 */
package pro.obmetix.app.interfaces;

import android.view.View;

import pro.obmetix.app.RegisterActivity;
import pro.obmetix.app.objects.RegistrationObject;
import pro.obmetix.app.views.CustomEditText;

public abstract class FragmentAbstractRegister extends AbstractFragment implements View.OnFocusChangeListener {

	public interface FragmentRegisterInteractionListener {
		void setStep(RegisterActivity.REGISTER_STEP step);

		RegistrationObject getRegistrationObject();

		void onNegativeButtonClicked();

		void onPositiveButtonClicked();
	}

	protected abstract boolean objectFilled();

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			try{
				((CustomEditText) v).setWrong(false);
			} catch (ClassCastException e) {}
		}
	}

}
