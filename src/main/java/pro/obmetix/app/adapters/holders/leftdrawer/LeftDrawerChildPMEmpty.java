/*
 * Left drawer child row shown when there are no private-message dialogs.
 */
package pro.obmetix.app.adapters.holders.leftdrawer;

import android.view.View;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.ExpandableChildAbstractHolder;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerChildren;
import pro.obmetix.app.views.CustomTextView;

public class LeftDrawerChildPMEmpty extends ExpandableChildAbstractHolder {

	/** Empty text view with information.*/
	private CustomTextView textView;
	
	public LeftDrawerChildPMEmpty(View view) {
		super(view);
		textView = (CustomTextView) view.findViewById(R.id.empty_participants_text_view);

	}

	/**
	 * Nothing is bound here, so the row displays only what its layout defines.
	 */
	@Override
	public void configure(LeftDrawerChildren childrenData) {
	}

}
