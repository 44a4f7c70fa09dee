/*
 * Left drawer child row that shows one branch (room) title.
 */
package pro.obmetix.app.adapters.holders.leftdrawer;

import android.view.View;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.ExpandableChildAbstractHolder;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerChildren;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerRoom;
import pro.obmetix.app.views.CustomTextView;

public class LeftDrawerChildBranch extends ExpandableChildAbstractHolder {
	
	/** Text view which display branch title.*/
	private CustomTextView branchTitle;
	
	public LeftDrawerChildBranch(View view) {
		super(view);
		branchTitle = (CustomTextView) view.findViewById(R.id.leftDrawerChildTitle);

	}

	@Override
	public void configure(LeftDrawerChildren childrenData) {
		// If the child is not a LeftDrawerRoom, the cast exception is caught, and the title is
		// left as it was before.
		try {
			LeftDrawerRoom data = (LeftDrawerRoom) childrenData;
			branchTitle.setText(data.getText());
			// The title of the selected room is disabled, which sets it apart from the others.
			branchTitle.setEnabled(!data.isSelected());
		} catch (ClassCastException ex) {
		}		
	}

}
