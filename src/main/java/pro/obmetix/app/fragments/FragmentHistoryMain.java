/*
 * Shows the history menu, which offers fixed periods plus a date-picker entry, and passes each
 * choice to the listener. Each period row calls onPeriodChoosed with a start date at a negative
 * day offset and false as the second argument, while Pick Date calls listener.showDatePicker.
 * updateTexts fills each row's label from the string manager, and getTitle returns the history
 * string.
 */
package pro.obmetix.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import pro.obmetix.app.R;
import pro.obmetix.app.interfaces.AbstractHistoryFragment;
import pro.obmetix.app.util.DateTimeUtils;
import pro.obmetix.app.views.CustomTextView;

public class FragmentHistoryMain extends AbstractHistoryFragment implements View.OnClickListener {

	private RelativeLayout chooseSevenDays;
	private RelativeLayout chooseThirtyDays;
	private RelativeLayout chooseToday;
	private RelativeLayout chooseYesterday;
	private RelativeLayout chooseThreeDays;
	private RelativeLayout chooseDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_history_main, container, false);
		chooseDate = (RelativeLayout) mainView.findViewById(R.id.History_Pick_Date);
		chooseDate.setOnClickListener(this);
		chooseSevenDays = (RelativeLayout) mainView.findViewById(R.id.History_Seven_Days);
		chooseSevenDays.setOnClickListener(this);
		chooseThirtyDays = (RelativeLayout) mainView.findViewById(R.id.History_Thirty_Days);
		chooseThirtyDays.setOnClickListener(this);
		chooseThreeDays = (RelativeLayout) mainView.findViewById(R.id.History_Three_Days);
		chooseThreeDays.setOnClickListener(this);
		chooseToday = (RelativeLayout) mainView.findViewById(R.id.History_Today);
		chooseToday.setOnClickListener(this);
		chooseYesterday = (RelativeLayout) mainView.findViewById(R.id.History_Yesterday);
		chooseYesterday.setOnClickListener(this);
		return mainView;
	}

	@Override
	public void initFragment() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.History_Pick_Date:
				listener.showDatePicker();
				break;

			case R.id.History_Today:
				// Each start offset is one less than the period length because today counts as one
				// day: three days starts at -2, seven at -6 and thirty at -29. Every preset here
				// passes false as the second argument.
				listener.onPeriodChoosed(DateTimeUtils.getDateWithDaysOffset(0, true), false);
				break;

			case R.id.History_Yesterday:
				listener.onPeriodChoosed(DateTimeUtils.getDateWithDaysOffset(-1, true), false);
				break;

			case R.id.History_Three_Days:
				listener.onPeriodChoosed(DateTimeUtils.getDateWithDaysOffset(-2, true), false);
				break;

			case R.id.History_Seven_Days:
				listener.onPeriodChoosed(DateTimeUtils.getDateWithDaysOffset(-6, true), false);
				break;

			case R.id.History_Thirty_Days:
				listener.onPeriodChoosed(DateTimeUtils.getDateWithDaysOffset(-29, true), false);
				break;
		}

	}

	@Override
	public String getTitle() {
        return stringManager.getStringByResID(R.string.history);
	}

    @Override
    public void updateTexts() {
        super.updateTexts();
        // Each label is looked up inside its own row, so this needs the rows found in
        // onCreateView; calling it earlier would hit null row fields.
        CustomTextView ctvChooseDate = (CustomTextView) chooseDate.findViewById(R.id.chooseDate);
        stringManager.setTextToView(ctvChooseDate, R.string.chooseDate);

        CustomTextView ctvToday = (CustomTextView) chooseToday.findViewById(R.id.today);
        stringManager.setTextToView(ctvToday, R.string.today);

        CustomTextView ctvYesterday = (CustomTextView) chooseYesterday.findViewById(R.id.yesterday);
        stringManager.setTextToView(ctvYesterday, R.string.yesterday);

        CustomTextView ctvThreeDays = (CustomTextView) chooseThreeDays.findViewById(R.id.threeDays);
        stringManager.setTextToView(ctvThreeDays, R.string.threeDays);

        CustomTextView ctvSevenDays = (CustomTextView) chooseSevenDays.findViewById(R.id.sevenDays);
        stringManager.setTextToView(ctvSevenDays, R.string.sevenDays);

        CustomTextView ctvThirtyDays = (CustomTextView) chooseThirtyDays.findViewById(R.id.thirtyDays);
        stringManager.setTextToView(ctvThirtyDays, R.string.thirtyDays);

    }

}
