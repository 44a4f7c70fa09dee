/*
 * Child row for a branch the user can buy. The base holder binds the branch data, and this class
 * adds an add button that forwards clicks to the add-branch listener. The button is enabled or
 * disabled on every configure.
 */
package pro.obmetix.app.adapters.holders.addbranch;

import android.view.View;
import android.widget.LinearLayout;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.BranchesAbstractChildHolder;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.interfaces.AddRoomAbstractFragment;
import pro.obmetix.app.objects.AddBranchServerBranch;

public class BranchesToBuyChildHolder extends BranchesAbstractChildHolder {
	
	/**
	 * Interaction listener in add branch controler.
	 */
	private AddRoomAbstractFragment.AddBranchFragmentInteractionlistener listener;
	
	/**
	 * Main layout containing info views. Need to be colored in adapter.
	 */
	private LinearLayout addBranchMainLayout;
	
	private LinearLayout addBranch;

	public BranchesToBuyChildHolder(View v, AddRoomAbstractFragment.AddBranchFragmentInteractionlistener listener) {
		super(v);
		this.listener = listener;
		addBranchMainLayout = (LinearLayout) v.findViewById(R.id.addBranchMainLayout);
		addBranch = (LinearLayout) v.findViewById(R.id.Add_Branch_Button);
		// The listener is attached once, when the holder is created, and is reused for every
		// branch the holder is later bound to.
		addBranch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// The branch is read when the click happens, so the listener receives whatever
				// branch the latest configure bound.
				BranchesToBuyChildHolder.this.listener.addRoomClicked(branch);
			}
		});
	}
	
	@Override
	public void configure(AddBranchServerBranch branch,
			boolean drawArrow) throws NoDataException {
		super.configure(branch, drawArrow);
		// A branch that is already selected gets a disabled button, so it cannot be added a second
		// time from this row.
		addBranch.setEnabled(!branch.isSelected());
	}
	
	public LinearLayout getAddBranchMainLayout() {
		return addBranchMainLayout;
	}
}
