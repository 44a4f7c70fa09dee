/*
 * Shows a group header in the add-room list, taking the header text from the group's string
 * resource through StringManager and rejecting a null group with NoDataException.
 */
package pro.obmetix.app.adapters.holders;

import android.view.View;

import pro.obmetix.app.R;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.adapter.addrooms.RootViewGroup;
import pro.obmetix.app.views.CustomTextView;

public abstract class BranchesAbstractGroupHolder {
    private CustomTextView mainGroupTextView;

    public BranchesAbstractGroupHolder(View view) {
        mainGroupTextView = (CustomTextView) view.findViewById(R.id.Add_Branch_Text);
    }

    public void configure(RootViewGroup group) throws NoDataException {
        if (group == null) {
            throw new NoDataException("provide a group");
        }
        // The text is looked up from a resource id rather than passed as a string.
        StringManager.getInstance().setTextToView(mainGroupTextView, group.getStringResId());
    }
}
