/*
 * Supplies a pager with history fragments kept in a SparseArray keyed by page position. The pager
 * gets the page count from getCount and each page from getItem, so pages appear only after
 * addFragment has registered them.
 */
package pro.obmetix.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import pro.obmetix.app.interfaces.AbstractHistoryFragment;

public class HistoryPagerAdapter extends FragmentPagerAdapter {

	private SparseArray<AbstractHistoryFragment> fragmentsList;

	public HistoryPagerAdapter(FragmentManager fm) {
		super(fm);
		fragmentsList = new SparseArray<>();
	}

	@Override
	public Fragment getItem(int position) {
		// SparseArray.get returns null for a key that was never put, so a position with no
		// registered fragment yields null.
		return (fragmentsList != null && position <= fragmentsList.size()) ? fragmentsList.get(position) : null;
	}

	@Override
	public int getCount() {
		return fragmentsList.size();
	}

	public AbstractHistoryFragment getFragmentByPosition(int position) {
		return fragmentsList.get(position);
	}

	/**
	 * Putting at an existing position replaces that fragment. getCount counts stored keys, so keys
	 * 0 and 2 give a count of 2, and page 1 then finds no fragment.
	 */
	public void addFragment(AbstractHistoryFragment fragment, int postion) {
		fragmentsList.put(postion, fragment);
	}

}
