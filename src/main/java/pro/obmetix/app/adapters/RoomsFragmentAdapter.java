/*
 * Holds view pager pages as fragments in a sparse array keyed by pager position, which callers
 * fill and empty through addFragment, removeFragment and reset. The pager reads pages back through
 * getItem and getCount. The room list calls go through the fragment stored at key 0, which must be
 * a FragmentAddRoomRoot.
 */
package pro.obmetix.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import java.util.ArrayList;

import pro.obmetix.app.fragments.FragmentAddRoomRoot;
import pro.obmetix.app.interfaces.AddRoomAbstractFragment;
import pro.obmetix.app.objects.AddBranchServerBranch;

public class RoomsFragmentAdapter extends FragmentPagerAdapter{
    private SparseArray<AddRoomAbstractFragment> fragments;

    public RoomsFragmentAdapter (FragmentManager fragmentManager) {
        super(fragmentManager);
        fragments = new SparseArray<>();
    }

    @Override
    public Fragment getItem(int position) {
        // A key with no stored fragment yields null from the sparse array.
        return fragments != null && position <= fragments.size() ? fragments.get(position) : null;
    }

    @Override
    public int getCount() {
        // Counts stored entries, not the highest key: fragments at keys 0 and 2 give a count of 2.
        return fragments.size();
    }

    public AddRoomAbstractFragment getFragment (int pagerPosition){
        return fragments != null && pagerPosition <= fragments.size() ? fragments.get(pagerPosition) : null;
    }

    public void reset(){
        fragments.clear();
    }

    public AddRoomAbstractFragment getFragmentByPosition(int position) {
        return fragments.get(position);
    }

    public void addFragment(AddRoomAbstractFragment fragment, int position) {
        fragments.put(position, fragment);
    }

    public void removeFragment(int position) {
        fragments.remove(position);
    }

    public void addRoomToUsersList (AddBranchServerBranch roomToAdd){
        // If key 0 is empty this gives null and the next line throws NullPointerException; a
        // fragment of another type there throws ClassCastException.
        FragmentAddRoomRoot fragmentZero = (FragmentAddRoomRoot) getFragmentByPosition(0);//root fragment
        fragmentZero.addNewRoom(roomToAdd);
    }

    public ArrayList<AddBranchServerBranch> getUserRooms (){
        FragmentAddRoomRoot fragmentZero = (FragmentAddRoomRoot) getFragmentByPosition(0);//root fragment
        return fragmentZero.getUserRooms();
    }
}
