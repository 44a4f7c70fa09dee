/*
 * Left drawer child row that holds the add-branch button. Clicks are forwarded to an
 * AddBracnchInteractionListener, and each configure resets the button label.
 */
package pro.obmetix.app.adapters.holders.leftdrawer;

import android.view.View;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.ExpandableChildAbstractHolder;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerChildren;
import pro.obmetix.app.views.CustomButton;
import pro.obmetix.app.views.ObmeTixImage;

public class LeftDrawerChildAddBranch extends ExpandableChildAbstractHolder {
	
	/** Listener to obtain informations from UI.*/
	private AddBracnchInteractionListener buttonListener;
	
	private CustomButton addChangeBranches;
	
	public LeftDrawerChildAddBranch(View view, AddBracnchInteractionListener listener) {
		super(view);
		buttonListener = listener;
		addChangeBranches = (CustomButton) view.findViewById(R.id.leftDrawerAddBranchButton);
		addChangeBranches.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener may be null; in that case a click does nothing.
				if(buttonListener != null){
					buttonListener.addBranchClicked();
				}
			}
		});
		
	}

	@Override
	public void configure(LeftDrawerChildren childrenData) {
		// The row's data is not used; only the localized label is applied.
		StringManager.getInstance().setTextToView(addChangeBranches, R.string.add);		
	}
	
	/**
	 * This extends the image download listener, so one owner object can serve both roles.
	 */
	public interface AddBracnchInteractionListener extends ObmeTixImage.ImageDownloadListener{
		
		public void addBranchClicked();
		
	}

}
