/*
 * Shows history for one id, which the extras also mark as a room or not, in a pager that starts
 * with FragmentHistoryMain on page 0. Picking a period opens the next page with a
 * FragmentHistoryChat for that date, reusing that page if it exists. The title follows the
 * selected page's fragment. Back steps to the previous page before it leaves the screen, and
 * fragments read the id and room flag through getID and isRoom.
 */
package pro.obmetix.app;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

import pro.obmetix.app.adapters.HistoryPagerAdapter;
import pro.obmetix.app.fragments.FragmentHistoryChat;
import pro.obmetix.app.fragments.FragmentHistoryMain;
import pro.obmetix.app.fragments.dialog.DatePickerFragment;
import pro.obmetix.app.interfaces.AbstractActivity;
import pro.obmetix.app.interfaces.AbstractHistoryFragment;
import pro.obmetix.app.views.CustomPager;
import pro.obmetix.app.views.CustomTextView;

public class HistoryActivity extends AbstractActivity implements AbstractHistoryFragment.HistoryFragmentInteractionListener{

	public static final String ID_ARGUMENT = "id";
	public static final String IS_ROOM_ARGUMENT = "isRoom";
	private int id;
	private boolean isRoom;
	private CustomPager viewPager;
	private HistoryPagerAdapter pagerAdapter;
	private CustomTextView title;
	private FragmentManager fragmentManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Without extras the screen finishes and no views are set up.
		if (extras==null) {
			finish();
		}else{
			id=extras.getInt(ID_ARGUMENT);
			isRoom = extras.getBoolean(IS_ROOM_ARGUMENT);
			setContentView(R.layout.activity_history);
			fragmentManager = getSupportFragmentManager();
			title = (CustomTextView) findViewById(R.id.historyTitle);
			viewPager=(CustomPager)findViewById(R.id.customPager1);
			viewPager.setReceiveInput(false);
			// One page on each side of the current one is kept alive.
			viewPager.setOffscreenPageLimit(1);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int arg0) {
					// The title is taken from the fragment of the newly selected page.
					title.setText(pagerAdapter.getFragmentByPosition(arg0).getTitle());
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});
			pagerAdapter = new HistoryPagerAdapter(fragmentManager);
			pagerAdapter.addFragment(new FragmentHistoryMain(), 0);
			viewPager.setAdapter(pagerAdapter);
		}
	}
	@Override
	public void onPeriodChoosed(Date date, boolean oneDay) {
		AbstractHistoryFragment fr;
		// The chat page is always the one after the current page: from page 0 it is page 1.
		int position = viewPager.getCurrentItem()+1;
		// An existing page there must be a FragmentHistoryChat; it gets the new date and mode and
		// is set up again. Otherwise a new one is appended at the end.
		if (pagerAdapter.getCount()>position) {
				fr = (FragmentHistoryChat) pagerAdapter.getFragmentByPosition(position);
				((FragmentHistoryChat)fr).setStartDate(date);
				((FragmentHistoryChat)fr).setOneDay(oneDay);
				((FragmentHistoryChat)fr).initFragment();
		}else{
			fr = FragmentHistoryChat.newInstance(date, oneDay);
			pagerAdapter.addFragment(fr, pagerAdapter.getCount());
		}
		pagerAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(position, true);
	}
	@Override
	public void showDatePicker() {
		DialogFragment newFragment = new DatePickerFragment();
		 newFragment.show(fragmentManager, "datePicker");
	}
	@Override
	public int getID() {
		return id;
	}
	@Override
	public boolean isRoom() {
		return isRoom;
	}
	@Override
	public void onBackPressed() {
		// Back moves one page left, and only on page 0 does it close the activity.
		if (viewPager.getCurrentItem()>0) {
			viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
		}else{
			super.onBackPressed();
		}	
	}	
}
