/*
 * Left drawer group header for private messages. On top of the base binding, it sets the status
 * indicator and an unread counter from the expanded state.
 */
package pro.obmetix.app.adapters.holders.leftdrawer;

import android.view.View;
import android.widget.ImageView;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.ExpandableGroupAbstractHolder;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerGroup;
import pro.obmetix.app.views.CustomTextView;

public class ExpandableGroupPMHolder extends ExpandableGroupAbstractHolder  {
	
	/**
	 * Image view representing left drawer PM group indicator image.
	 */
	private ImageView statusImage;
	
	/**
	 * Text view which representing PM count.
	 */
	private CustomTextView counter;

	public ExpandableGroupPMHolder(View groupView) {
		super(groupView);
		statusImage = (ImageView) groupView.findViewById(R.id.leftDrawerGroupStatus);
		counter = (CustomTextView) groupView.findViewById(R.id.leftDrawerGroupUnread);
	}
	
	/**
	 * Configure view holder with item group data.
	 * @param groupData 
	 * @param isExpanded True if the group is expanded; the counter is shown only when collapsed.
	 * @param unreadCount Number of unread messages.
	 */
	public void configure(LeftDrawerGroup groupData, boolean isExpanded, int unreadCount) {
		super.configure(groupData);
		// The indicator is enabled only while the group is collapsed.
		statusImage.setEnabled(!isExpanded);
		// The counter appears only when the group is collapsed and has unread messages. For
		// example, collapsed with 3 unread shows "3"; collapsed with 0 unread, or expanded with
		// any count, hides it.
		if (!isExpanded) {
			if (unreadCount > 0) {
				counter.setText(String.valueOf(unreadCount));
				counter.setVisibility(View.VISIBLE);
			} else {
				counter.setVisibility(View.GONE);
			}
		} else {
			counter.setVisibility(View.GONE);
		}
	}

}
