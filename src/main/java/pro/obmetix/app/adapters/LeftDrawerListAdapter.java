/*
 * Drives an expandable drawer list with a private-messages group at position 0 and branch groups
 * after it. Group rows come from a SparseArray keyed by group position, and child rows from a
 * nested SparseArray keyed by group, then by data index. Each position picks a view type, which
 * picks a layout and a holder; the holder is stored as the view's tag and reused when the list
 * recycles the view. The message group shows one placeholder row when it is empty, each other
 * group puts an add-branch row ahead of its data, and the message group header sums unread counts
 * over its dialogs.
 */
package pro.obmetix.app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.ExpandableChildAbstractHolder;
import pro.obmetix.app.adapters.holders.ExpandableGroupAbstractHolder;
import pro.obmetix.app.adapters.holders.leftdrawer.ExpandableGroupBranchesHolder;
import pro.obmetix.app.adapters.holders.leftdrawer.ExpandableGroupPMHolder;
import pro.obmetix.app.adapters.holders.leftdrawer.LeftDrawerChildAddBranch;
import pro.obmetix.app.adapters.holders.leftdrawer.LeftDrawerChildBranch;
import pro.obmetix.app.adapters.holders.leftdrawer.LeftDrawerChildPM;
import pro.obmetix.app.adapters.holders.leftdrawer.LeftDrawerChildPMEmpty;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerChildren;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerGroup;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerPMDialog;

public class LeftDrawerListAdapter extends BaseExpandableListAdapter {

	/**
	 * Child view types returned by getChildType; they must stay within 0 to getChildTypeCount() -
	 * 1, because the list uses them to pick recycled views.
	 */
	public static final int CHILD_PM_TYPE = 0;
	public static final int CHILD_PM_EMPTY_TYPE = 1;
	public static final int CHILD_BRANCH_ADD_TYPE = 2;
	public static final int CHILD_BRANCH_INFO_TYPE = 3;

	/**
	 * Group positions, which are also the keys of the group and child arrays; position 0 is the
	 * private-messages group.
	 */
	public static final int GROUP_ID_PM = 0;
	public static final int GROUP_ID_BRANCHES_TITLE = 1;
	public static final int GROUP_ID_BRANCH = 2;

	/**
	 * Group view types, within 0 to getGroupTypeCount() - 1.
	 */
	private static final int GROUP_PM_TYPE_VIEW = 0;
	private static final int GROUP_BRANCH_TYPE_VIEW = 1;

	private LayoutInflater inflater;

	/**
	 * The adapter keeps the caller's arrays by reference, so the caller's later edits to them are
	 * what the list reads on its next refresh.
	 */
	private SparseArray<SparseArray<LeftDrawerChildren>> mChildData;
	private SparseArray<LeftDrawerGroup> mGroupData;

	/**
	 * Passed to the message-row and add-branch holders so that their actions reach the caller.
	 */
	private LeftDrawerListInteractionListener listener;

	public LeftDrawerListAdapter(Context context, SparseArray<LeftDrawerGroup> groupData,
	                             SparseArray<SparseArray<LeftDrawerChildren>> childData,
	                             LeftDrawerListInteractionListener listener) {
		this.inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		this.mChildData = childData;
		this.mGroupData = groupData;
		this.listener = listener;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object o = null;
		// Yields null when the group or child key is absent, because SparseArray.get returns null
		// for a missing key.
		if (mChildData != null && groupPosition <= mChildData.size()) {
			SparseArray<LeftDrawerChildren> groupChildren = mChildData.get(groupPosition);
			if (groupChildren != null && childPosition <= groupChildren.size()) {
				o = groupChildren.get(childPosition);
			}
		}
		return o;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildTypeCount() {
		return 4;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// The message group's child array must be present, since its size is read without a null
		// check. For example, group 0 with no dialogs at child 0 gives CHILD_PM_EMPTY_TYPE. Group
		// 2 at child 0 gives CHILD_BRANCH_ADD_TYPE, and at child 3 it gives
		// CHILD_BRANCH_INFO_TYPE.
		return groupPosition == GROUP_ID_PM ?
				(childPosition == 0 && mChildData.get(groupPosition).size() == 0) ?
						CHILD_PM_EMPTY_TYPE : CHILD_PM_TYPE :
				(childPosition == 0) ? CHILD_BRANCH_ADD_TYPE : CHILD_BRANCH_INFO_TYPE;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
	                         View convertView, ViewGroup parent) {
		ExpandableChildAbstractHolder holder;

		if (convertView == null) {
			// The type is chosen only when inflating. A recycled view is reused as it is, which
			// relies on the list recycling views separately per type.
			int childType = getChildType(groupPosition, childPosition);

			switch (childType) {
				case CHILD_PM_TYPE:
					convertView = inflater.inflate(R.layout.left_drawer_children_item_pm, parent, false);
					holder = new LeftDrawerChildPM(convertView, listener);
					break;
				case CHILD_PM_EMPTY_TYPE:
					convertView = inflater.inflate(R.layout.left_drawer_children_item_pm_empty, parent, false);
					holder = new LeftDrawerChildPMEmpty(convertView);
					break;
				case CHILD_BRANCH_ADD_TYPE:
					convertView = inflater.inflate(R.layout.left_drawer_children_item_add_branch, parent, false);
					holder = new LeftDrawerChildAddBranch(convertView, listener);
					break;
				default:
					convertView = inflater.inflate(R.layout.left_drawer_children_item_branch, parent, false);
					holder = new LeftDrawerChildBranch(convertView);
			}
			convertView.setTag(holder);
		} else {
			holder = (ExpandableChildAbstractHolder) convertView.getTag();
		}
		// Each branch group starts with the "add branch" row, so its data is shifted by one
		LeftDrawerChildren childrenData = (LeftDrawerChildren)
				getChild(groupPosition, (groupPosition != GROUP_ID_PM) ? childPosition - 1 : childPosition);

		// The add-branch row carries no data of its own. In branch groups, child 0 maps to data
		// key -1, which getChild normally answers with null.
		if (holder instanceof LeftDrawerChildAddBranch) {
			holder.configure(null);
		}

		// Rows with no data, such as the empty-messages placeholder, get no data binding.
		if (childrenData != null) {
			holder.configure(childrenData);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Starts at 1 so that a group with no child array still shows one row. Message group with
		// 3 dialogs gives 3, and with 0 dialogs gives 1 for the placeholder. A branch group with 2
		// entries gives 3, the add row plus 2.
		int childSize = 1;
		if (mChildData != null && groupPosition <= mChildData.size()) {
			SparseArray<LeftDrawerChildren> childList = mChildData.get(groupPosition);
			if (childList != null) {
				childSize = childList.size();

				if (groupPosition != GROUP_ID_PM) {
					childSize++;
				}
				else if (childSize == 0)
					childSize = 1;
			}

		}
		return childSize;
	}

	@Override
	public Object getGroup(int whichGroup) {
		// Yields null for a missing group key.
		return mGroupData == null || whichGroup > mGroupData.size() ?
				null : mGroupData.get(whichGroup);
	}

	@Override
	public int getGroupCount() {
		return mGroupData == null ? 0 : mGroupData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	                         ViewGroup parent) {
		ExpandableGroupAbstractHolder groupHolder;
		if (convertView == null) {
			switch (getGroupType(groupPosition)) {
				case GROUP_PM_TYPE_VIEW:
					convertView = inflater.inflate(R.layout.left_drawer_group_item_pm, parent, false);
					groupHolder = new ExpandableGroupPMHolder(convertView);
					break;
				default:
					convertView = inflater.inflate(R.layout.left_drawer_group_item_branches, parent, false);
					groupHolder = new ExpandableGroupBranchesHolder(convertView);
					break;
			}
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (ExpandableGroupAbstractHolder) convertView.getTag();
		}

		LeftDrawerGroup groupData = (LeftDrawerGroup) getGroup(groupPosition);
		if (groupData != null) {
			if (groupHolder instanceof ExpandableGroupPMHolder) {
				// Every message-group child must be a LeftDrawerPMDialog for this cast. Iterating
				// with keyAt visits each stored entry whatever its key, so dialogs with 2 and 5
				// unread show 7 on the header.
				SparseArray<LeftDrawerChildren> dialogs = mChildData.get(GROUP_ID_PM);
				int counter = 0;
				int key;
				int length = dialogs.size();
				for (int i = 0; i < length; i++) {
					key = dialogs.keyAt(i);
					LeftDrawerPMDialog ldpm = (LeftDrawerPMDialog) dialogs.get(key);
					counter += ldpm.getUnreadCount();
				}
				((ExpandableGroupPMHolder) groupHolder)
						.configure(groupData, isExpanded, counter);
			} else {
				groupHolder.configure(groupData);
			}
		}
		return convertView;
	}

	@Override
	public int getGroupType(int groupPosition) {
		int result;
		// Position 0 gets the message header and every other position gets the branch header.
		switch (groupPosition) {
			case GROUP_ID_PM:
				result = GROUP_PM_TYPE_VIEW;
				break;
			default:
				result = GROUP_BRANCH_TYPE_VIEW;
		}
		return result;
	}

	@Override
	public int getGroupTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		// The ids are the positions themselves, from getGroupId and getChildId.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Adds nothing to the add-branch callbacks; the caller implements it to receive them through
	 * the holders.
	 */
	public interface LeftDrawerListInteractionListener extends LeftDrawerChildAddBranch.AddBracnchInteractionListener {

	}
}
