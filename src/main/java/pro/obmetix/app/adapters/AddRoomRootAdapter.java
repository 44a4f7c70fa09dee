/*
 * Drives an expandable list with two kinds of group header and two kinds of child row. Groups come
 * from one SparseArray and each group's branches from a second SparseArray keyed by group
 * position. A child's view type is simply its group position, so children of group 0 use the "my
 * branch" layout and children of group 1 use the "to buy" layout. Group 0 shows either a how-to
 * header or a branches header, depending on its RootViewGroup. Holders live in the view tags and
 * are re-bound on every call, with padding set afterwards for to-buy rows.
 */
package pro.obmetix.app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.BranchesAbstractChildHolder;
import pro.obmetix.app.adapters.holders.BranchesAbstractGroupHolder;
import pro.obmetix.app.adapters.holders.addbranch.BranchesGroupHolder;
import pro.obmetix.app.adapters.holders.addbranch.BranchesToBuyChildHolder;
import pro.obmetix.app.adapters.holders.addbranch.HowToBuyGroupHolder;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.interfaces.AddRoomAbstractFragment;
import pro.obmetix.app.objects.AddBranchServerBranch;
import pro.obmetix.app.objects.adapter.addrooms.RootViewGroup;

public class AddRoomRootAdapter extends BaseExpandableListAdapter {
	
	/**
	 * getGroupType returns these values, so they must stay within 0 to getGroupTypeCount() - 1.
	 */
	private static final int	GROUP_HOW_TO		=	0,
								GROUP_BRANCHES		=	1;
	/**
	 * These values equal group positions because getChildType returns the group position, so only
	 * groups 0 and 1 map to a child layout.
	 */
	private static final int	CHILD_BRANCHES_MY	=	0,
								CHILD_BRANCHES_TO_BUY =	1;
	
	private LayoutInflater inflater;
	private SparseArray<RootViewGroup> groups;
	private SparseArray<SparseArray<AddBranchServerBranch>> children;
	private AddRoomAbstractFragment.AddBranchFragmentInteractionlistener listener;
	private int padding;

	public AddRoomRootAdapter(Context context, SparseArray<RootViewGroup> listGroups, SparseArray<SparseArray<AddBranchServerBranch>> listChildren, AddRoomAbstractFragment.AddBranchFragmentInteractionlistener listener) {
		super();
		this.listener = listener;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.groups = listGroups;
		this.children = listChildren;
		padding = context.getResources().getDimensionPixelSize(R.dimen.Add_Branch_Padding_Half);
	}

	@Override
	public AddBranchServerBranch getChild(int groupPosition, int childPosition) {
		SparseArray<AddBranchServerBranch> list = getChildrenFroGroup(groupPosition);
		// Returns null when the group has no child array or the index is past its size; otherwise
		// childPosition is used as a key into that SparseArray.
		if(list == null || childPosition >= list.size()) return null;
		return list.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		SparseArray<AddBranchServerBranch> list = getChildrenFroGroup(groupPosition);
		// The id is the branch's room ID, which is what makes hasStableIds true meaningful for
		// children; a group without a child array yields -1.
		return list == null ? -1 : list.get(childPosition).getRoom().getRoomID();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView == null) {
			BranchesAbstractChildHolder holder = null;
			// The layout is chosen only when a view is first inflated, so a recycled view keeps
			// its holder type and relies on the list recycling views within the same child type.
			switch (getChildType(groupPosition, childPosition)) {
				case CHILD_BRANCHES_MY:
					convertView = inflater.inflate(R.layout.fragment_add_room_branch_my, parent, false);
					holder = new BranchesAbstractChildHolder(convertView);
					holder.setListener(listener);
					break;
				case CHILD_BRANCHES_TO_BUY:
					convertView = inflater.inflate(R.layout.fragment_add_room_branch, parent, false);
					holder = new BranchesToBuyChildHolder(convertView, listener);
					break;
			}
			convertView.setTag(holder);
		}
		BranchesAbstractChildHolder holder = (BranchesAbstractChildHolder) convertView.getTag();
		try {
			AddBranchServerBranch branch = getChild(groupPosition, childPosition);
			// The second flag is true only for branches that have children and sit outside group
			// 0, so group 0 rows never get it.
			holder.configure(branch, branch.hasChildren() && groupPosition != 0);
			if(holder instanceof BranchesToBuyChildHolder) {
				BranchesToBuyChildHolder h = (BranchesToBuyChildHolder) holder;
				// Only the last child of a group gets bottom padding, closing the padded block
				// that the group header opens.
				if(childPosition == getChildrenCount(groupPosition) - 1) {
					h.getAddBranchMainLayout().setPadding(padding, 0, padding, padding);
				} else {
					h.getAddBranchMainLayout().setPadding(padding, 0, padding, 0);
				}
			}
		} catch (NoDataException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Group 0 gives type 0 (CHILD_BRANCHES_MY) and group 1 gives type 1
		// (CHILD_BRANCHES_TO_BUY).
		return groupPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		SparseArray<AddBranchServerBranch> list = getChildrenFroGroup(groupPosition);
		return list == null ? 0 : list.size();
	}

	@Override
	public RootViewGroup getGroup(int groupPosition) {
		// Returns null when there are no groups at all.
		return groups != null && groupPosition <= groups.size() ? groups.get(groupPosition) : null;
	}

	@Override
	public int getGroupCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(convertView == null) {
			BranchesAbstractGroupHolder holder = null;
			switch (getGroupType(groupPosition)) {
				case GROUP_HOW_TO:
					convertView = inflater.inflate(R.layout.fragment_add_room_main_group_info, parent, false);
					holder = new HowToBuyGroupHolder(convertView);
					convertView.setTag(holder);
					break;
				default:
					convertView = inflater.inflate(R.layout.fragment_add_room_main_group_branches, parent, false);
					// The branches header learns whether group 0 has any children, for example
					// true when group 0 holds at least one branch.
					SparseArray<AddBranchServerBranch> branches = getChildrenFroGroup(0);
					holder = new BranchesGroupHolder(convertView, branches != null && branches.size() > 0);
					convertView.setTag(holder);
			}
		}
		BranchesAbstractGroupHolder holder = (BranchesAbstractGroupHolder) convertView.getTag();
		try {
			holder.configure(getGroup(groupPosition));
		} catch (NoDataException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public int getGroupType(int groupPosition) {
		switch (groupPosition) {
			case 0:
				// Group 0 is drawn as a branches header when its RootViewGroup reports user
				// branches, and as the how-to header otherwise; every other group uses the
				// branches header.
				return groups.get(groupPosition).isUserBranches() ? GROUP_BRANCHES : GROUP_HOW_TO;
			default:
				return GROUP_BRANCHES;
		}
	}

	@Override
	public int getGroupTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		// Group ids are positions and child ids are room IDs, as set up by getGroupId and
		// getChildId.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	private SparseArray<AddBranchServerBranch> getChildrenFroGroup(int groupPosition) {
		// The bounds check compares against size but looks up by key, so the map is expected to
		// hold keys 0 through size - 1.
		return (children == null || groupPosition >= children.size()) ? null : children.get(groupPosition);
	}
}
