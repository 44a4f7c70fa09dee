/*
 * Orders room participants in three steps: online state first, then whether a name is present,
 * then the name ignoring case.
 */
package pro.obmetix.app.util;

import java.util.Comparator;

import pro.obmetix.app.objects.RoomUser;

/**
 * Room participants: online users first, then by name ignoring case, users without a name last.
 */
public class ParticipantsSortComparator implements Comparator<RoomUser> {

	@Override
	public int compare(RoomUser lhs, RoomUser rhs) {
		if (lhs.isOnline() != rhs.isOnline()) {
			return lhs.isOnline() ? -1 : 1;
		}
		String lName = lhs.getUserName();
		String rName = rhs.getUserName();
		if (lName == null || rName == null) {
			// Example: a null lhs name with an rhs of "Ann" gives 1, so the unnamed user goes
			// after; two null names compare equal.
			return lName == null ? (rName == null ? 0 : 1) : -1;
		}
		return lName.compareToIgnoreCase(rName);
	}
}
