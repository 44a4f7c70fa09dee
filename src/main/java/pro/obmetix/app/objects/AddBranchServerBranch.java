/*
 * Selectable entry for a room in an add-branch list. It wraps a LeftDrawerRoom with a selected
 * flag, a push flag and the IDs of its child rooms. Child IDs accumulate through addChildren, and
 * hasChildren reports whether any were added.
 */
package pro.obmetix.app.objects;

import java.util.ArrayList;

import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerRoom;

public class AddBranchServerBranch {
	private boolean isSelected;
	private NoDublicatingArrayList<Integer> roomChildren;
	private LeftDrawerRoom room;
	/**
	 * False until setPushEnabled is called; no constructor sets it.
	 */
	private boolean isPushEnabled;
	public AddBranchServerBranch(LeftDrawerRoom room, boolean isSelected) {
		this.room = room;
		this.isSelected = isSelected;
		roomChildren = new NoDublicatingArrayList<Integer>();
	}
	
	public LeftDrawerRoom getRoom(){
		return room;
	}
	
	public boolean isSelected() {
		return isSelected;
	}
	
	public void setSelected(boolean isSelected){
		this.isSelected = isSelected;
	}
	
	/**
	 * Returns the held list itself, so changes made by the caller change this object.
	 */
	public ArrayList<Integer> getRoomChildren(){
		return roomChildren;
	}
	
	/**
	 * Null input is ignored, and repeated calls keep appending to the same list.
	 */
	public void addChildren(ArrayList<Integer> children){
		if (children != null){
			roomChildren.addAll(children);
		}
	}
	
	public boolean hasChildren(){
		return !roomChildren.isEmpty();
	}
	
	public boolean isPushEnabled(){
		return isPushEnabled;
	}
	
	public void setPushEnabled(boolean isPushEnabled){
		this.isPushEnabled = isPushEnabled;
	}

}
