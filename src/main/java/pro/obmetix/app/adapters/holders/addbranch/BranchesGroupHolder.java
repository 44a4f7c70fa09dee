/*
 * Group header for the add-branch list. It lets the base group holder bind the group first. It
 * then shows an extra cost note only when the user already owns branches and the group is not the
 * user's own branches.
 */
package pro.obmetix.app.adapters.holders.addbranch;

import android.view.View;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.BranchesAbstractGroupHolder;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.adapter.addrooms.RootViewGroup;
import pro.obmetix.app.views.CustomTextView;

public class BranchesGroupHolder extends BranchesAbstractGroupHolder {
	
	private CustomTextView additionalText;

	/**
	 * Fixed at construction, so the same holder gives the same answer for every group it binds.
	 */
	private boolean userHasBranches;
	
	public BranchesGroupHolder(View view, boolean userHasBranches) {
		super(view);
		additionalText = (CustomTextView) view.findViewById(R.id.Add_Branch_Text_Aditional);
		StringManager.getInstance().setTextToView(additionalText, R.string.eachCosts);
		this.userHasBranches = userHasBranches;
	}

	@Override
	public void configure(RootViewGroup group) throws NoDataException {
		super.configure(group);
		// All three checks must pass; for example, a user with branches sees the note on a group
		// whose isUserBranches() is false, but never on their own group.
		if (additionalText != null && userHasBranches && !group.isUserBranches()) {
			additionalText.setVisibility(View.VISIBLE);
		} else {
			additionalText.setVisibility(View.GONE);
		}
	}
	
}
