/*
 * Shows a date picker preset to today's date and hands the chosen day, as a Date at 00:00:00, to
 * the hosting activity. onAttach takes the activity as the listener, so attaching must come before
 * any date is set. onCreateDialog builds the picker, and the picker calls back into onDateSet.
 */
package pro.obmetix.app.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

import java.util.Calendar;

import pro.obmetix.app.interfaces.AbstractHistoryFragment.HistoryFragmentInteractionListener;
import pro.obmetix.app.util.DateTimeUtils;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	private HistoryFragmentInteractionListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = DateTimeUtils.getTodayCalendar();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; if the cast fails the fragment
			// dismisses itself and the listener stays null.
			listener = (HistoryFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			dismiss();
		}

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// A date is reported only while the picker view is on screen; otherwise the callback is
		// ignored.
		if (view.isShown()) {
			AppLogs.getInstance(15).writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onDateSet " + dayOfMonth));
			Calendar c = DateTimeUtils.getTodayCalendar();
			// monthOfYear is zero-based, as Calendar expects; hours, minutes and seconds become
			// zero, while milliseconds stay as getTodayCalendar left them.
			c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			listener.onPeriodChoosed(c.getTime(), true);
		}
	}



}
