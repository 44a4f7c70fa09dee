/*
 * Fills a flat list with branch rows that all use the layout resource passed in. Each row view is
 * inflated once and paired with a BranchesToBuyChildHolder kept in the view's tag. Every getView
 * call binds the branch at that position to the holder and then adjusts padding: the first row
 * gets top padding, the last row bottom padding, and middle rows neither, so the rows read as one
 * padded block.
 */
package pro.obmetix.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.addbranch.BranchesToBuyChildHolder;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.interfaces.AddRoomAbstractFragment;
import pro.obmetix.app.objects.AddBranchServerBranch;

public class AddRoomAdapter extends BaseAdapter {
		
	private LayoutInflater inflater;
	private List<AddBranchServerBranch> branches;
	private int layoutResource, padding;
	private AddRoomAbstractFragment.AddBranchFragmentInteractionlistener listener;

	public AddRoomAdapter(Context context, int resource, List<AddBranchServerBranch> objects, AddRoomAbstractFragment.AddBranchFragmentInteractionlistener listener) {
		super();
		this.branches = objects;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResource = resource;
		this.listener = listener;
		// The padding size is read once here and reused for every row, so the constructor's
		// context only needs to supply resources at creation.
		padding = context.getResources().getDimensionPixelSize(R.dimen.Add_Branch_Padding_Half);
	}

	@Override
	public int getCount() {
		return branches == null ? 0 : branches.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null rather than throwing when the list is null or the position is past its end.
		return branches != null && branches.size() > position ? branches.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inflater.inflate(layoutResource, parent, false);
			BranchesToBuyChildHolder holder = new BranchesToBuyChildHolder(convertView, listener);
			convertView.setTag(holder);
		}
		BranchesToBuyChildHolder holder = (BranchesToBuyChildHolder) convertView.getTag();
		try {
			AddBranchServerBranch branch = (AddBranchServerBranch) getItem(position);
			// If configure throws NoDataException, the catch below only logs it and the recycled
			// view is returned with whatever it showed before.
			holder.configure(branch, true);
			// Position 0 is checked first, so a one-item list gets top padding only and no bottom
			// padding, because its single row never reaches the last-row branch.
			if(position == 0) {
				holder.getAddBranchMainLayout().setPadding(padding, padding, padding, 0);
			} else if(position == getCount() - 1) {
				holder.getAddBranchMainLayout().setPadding(padding, 0, padding, padding);
			} else {
				holder.getAddBranchMainLayout().setPadding(padding, 0, padding, 0);
			}
		} catch (NoDataException e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
