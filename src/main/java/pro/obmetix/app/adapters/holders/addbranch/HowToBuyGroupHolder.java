/*
 * Header for the how-to-buy section. It fills its two fixed notices once, in the constructor, and
 * needs no per-bind configure beyond the base holder's.
 */
package pro.obmetix.app.adapters.holders.addbranch;

import android.view.View;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.BranchesAbstractGroupHolder;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.views.CustomTextView;

public class HowToBuyGroupHolder extends BranchesAbstractGroupHolder {
	
	private CustomTextView firstChoiceFree;
	private CustomTextView allOtherPaid;
	
	public HowToBuyGroupHolder(View view) {
		super(view);
		firstChoiceFree = (CustomTextView) view.findViewById(R.id.firstChoiceFree);
		allOtherPaid = (CustomTextView) view.findViewById(R.id.allOtherPaid);
		// Both texts come from the string manager and do not depend on the group, so setting them
		// once covers every later bind.
		StringManager.getInstance().setTextToView(firstChoiceFree, R.string.firstChoiceFree);
		StringManager.getInstance().setTextToView(allOtherPaid, R.string.allOtherPaid);
	}

}
