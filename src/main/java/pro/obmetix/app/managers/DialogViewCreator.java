/*
 * Fills an AlertDialog.Builder from an AlertDialogObject: each button description becomes a
 * neutral, negative or positive button with its localized label and listener, and the message is
 * set last.
 */
package pro.obmetix.app.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;

public class DialogViewCreator {
    private static StringManager manager = StringManager.getInstance();
    /**
     * Shared listener that only dismisses the dialog it is attached to, for buttons that need no
     * other action.
     */
    public static android.content.DialogInterface.OnClickListener negativeDismissListener = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };


    public static void addDialogItemsToBuilder(AlertDialogObject dialogObject, Activity instance, AlertDialog.Builder builder) {
        // The builder has one slot per button kind, so a later entry of the same kind replaces an
        // earlier one.
        for (AlertButtonObject buttonData : dialogObject.getDialogButtonsData()) {
            switch (buttonData.getButtonType()) {
                case NEUTRAL_BUTTON:

                    builder.setNeutralButton(manager.getStringByResID(buttonData.getButtonNameId()), buttonData.getButtonClickListener());

                    break;
                case NEGATIVE_BUTTON:
                    builder.setNegativeButton(manager.getStringByResID(buttonData.getButtonNameId()), buttonData.getButtonClickListener());
                    break;
                // Covers the positive kind and any other kind.
                default:
                    builder.setPositiveButton(manager.getStringByResID(buttonData.getButtonNameId()), buttonData.getButtonClickListener());
                    break;
            }
        }
        builder.setMessage(dialogObject.getMessage());
    }
}
