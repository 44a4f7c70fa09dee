/*
 * Base for history fragments: on attach it takes the host activity as its
 * HistoryFragmentInteractionListener and finishes the activity if the host does not implement it.
 * Subclasses provide initFragment and getTitle.
 */
package pro.obmetix.app.interfaces;

import android.app.Activity;

import java.util.Date;

public abstract class AbstractHistoryFragment extends AbstractFragment {

	public interface HistoryFragmentInteractionListener {
		int getID();

		boolean isRoom();

		void showDatePicker();

		void onPeriodChoosed(Date choosed, boolean isFrom);
	}

	protected HistoryFragmentInteractionListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (HistoryFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			activity.finish();
		}
	}

	/**
	 * init general fragment logic and data
	 */
	public abstract void initFragment();

	/**
	 * @return Title for current Fragment
	 */
	public abstract String getTitle();

}
