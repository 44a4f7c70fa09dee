/*
 * Binds one room branch to a row: its name, an arrow when it has children, and an optional push
 * notification switch. User toggles of the switch are written back to the branch and reported to
 * the listener. configure must run before the switch is touched, because the change handler writes
 * to the stored branch. The flag field lets the handler tell toggles made by configure from
 * toggles made by the user.
 */
package pro.obmetix.app.adapters.holders;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import pro.obmetix.app.R;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.interfaces.AddRoomAbstractFragment;
import pro.obmetix.app.objects.AddBranchServerBranch;
import pro.obmetix.app.views.CustomTextView;

public class BranchesAbstractChildHolder{
    /**
     * True only while configure's own setChecked is about to fire the change listener.
     */
    private boolean checkedStateChangedFromCode;
    protected CustomTextView branchName;
    private Switch pushNotificationSwtich;
    private AddRoomAbstractFragment.AddBranchFragmentInteractionlistener listener;
    protected AddBranchServerBranch branch;

    public BranchesAbstractChildHolder(View v){
        branchName = (CustomTextView) v.findViewById(R.id.Add_Branch_Text);
        pushNotificationSwtich = (Switch) v.findViewById(R.id.Add_Room_Push_Switch);
        // Row layouts without the switch leave it null, and both the listener setup and configure
        // skip it then.
        if (pushNotificationSwtich != null) {
            pushNotificationSwtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (checkedStateChangedFromCode){
                        checkedStateChangedFromCode = false;
                    }
                    else {
                        branch.setPushEnabled(isChecked);
                        if (listener != null) {
                            listener.changePushState();
                        }
                    }
                }
            });
        }
    }

    public void configure (AddBranchServerBranch branch, boolean drawArrow) throws NoDataException {
        if (branch == null) {
            throw new NoDataException("provide a branch please");
        }

        this.branch = branch;
        branchName.setText(branch.getRoom().getRoomName());

        if (pushNotificationSwtich != null) {
            // The change listener skips a change made here; it clears the flag on a change.
            checkedStateChangedFromCode = pushNotificationSwtich.isChecked() != branch.isPushEnabled();
            pushNotificationSwtich.setChecked(branch.isPushEnabled());
        }
        if (drawArrow && branch.hasChildren()) {
            branchName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.light_arrow, 0);
        } else {
            branchName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    public void setListener(AddRoomAbstractFragment.AddBranchFragmentInteractionlistener listener) {
        this.listener = listener;
    }
}
