/*
 * Left drawer group header for branches. It binds only through the base holder's configure, which
 * receives the group data alone.
 */
package pro.obmetix.app.adapters.holders.leftdrawer;

import android.view.View;

import pro.obmetix.app.adapters.holders.ExpandableGroupAbstractHolder;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerGroup;

public class ExpandableGroupBranchesHolder extends ExpandableGroupAbstractHolder  {
	
	public ExpandableGroupBranchesHolder(View groupView) {
		super(groupView);
	}
	
	/**
	 * Configure view holder with item group data.
	 */
	public void configure(LeftDrawerGroup groupData, boolean isExpanded, boolean drawExpanded) {
		super.configure(groupData);
	}

}
