/*
 * Shows a left drawer group header: its title, set through StringManager, and its icon, drawn at
 * the title's start edge.
 */
package pro.obmetix.app.adapters.holders;

import android.view.View;

import pro.obmetix.app.R;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerGroup;
import pro.obmetix.app.views.CustomTextView;

public class ExpandableGroupAbstractHolder {
    private CustomTextView groupTitle;

    public ExpandableGroupAbstractHolder(View groupView) {
        groupTitle = (CustomTextView) groupView.findViewById(R.id.leftDrawerGroupTitle);
    }

    public void configure (LeftDrawerGroup groupData){
        StringManager.getInstance().setTextToView(groupTitle, groupData.getGroupTitle());
        // The icon goes in the left drawable slot of the text view; the other three slots are
        // cleared with 0.
        groupTitle.setCompoundDrawablesWithIntrinsicBounds(groupData.getTitleImageId(),0,0,0);
    }
}
