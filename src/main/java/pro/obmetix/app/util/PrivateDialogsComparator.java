/*
 * Orders private dialogs by unread count, highest first, then by their drawer text.
 */
package pro.obmetix.app.util;

import java.util.Comparator;

import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerPMDialog;

/**
 * Private dialogs: more unread messages first, then by name ignoring case, dialogs without a name
 * last.
 */
public class PrivateDialogsComparator implements Comparator<LeftDrawerPMDialog> {

	@Override
	public int compare(LeftDrawerPMDialog lhs, LeftDrawerPMDialog rhs) {
		if (lhs.getUnreadCount() != rhs.getUnreadCount()) {
			// Example: counts of 3 and 1 give -1, so the dialog with 3 unread comes first.
			return lhs.getUnreadCount() > rhs.getUnreadCount() ? -1 : 1;
		}
		String lName = lhs.getText();
		String rName = rhs.getText();
		if (lName == null || rName == null) {
			// A dialog with null text sorts after any named one, and two unnamed dialogs compare
			// equal.
			return lName == null ? (rName == null ? 0 : 1) : -1;
		}
		return lName.compareToIgnoreCase(rName);
	}
}
