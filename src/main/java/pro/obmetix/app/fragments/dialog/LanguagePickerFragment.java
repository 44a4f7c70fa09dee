/*
 * Lists every language in the string configuration as single-choice rows, with the current
 * language checked. A tap asks the host activity to switch to that row's language ISO code and
 * closes the dialog. onAttach captures the host as the profile listener, which the click handler
 * later relies on. Rows and click positions share one list, built from the configuration map in
 * its iteration order.
 */
package pro.obmetix.app.fragments.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import pro.obmetix.app.MainApplication;
import pro.obmetix.app.R;
import pro.obmetix.app.adapters.LanguagesPickerAdapter;
import pro.obmetix.app.fragments.FragmentUserProfile;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.StringConfigObject;

public class LanguagePickerFragment extends DialogFragment {

	private ListView languagesListView;
	private FragmentUserProfile.ProfileFragmentInteractionListener listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View mainView = inflater.inflate(R.layout.languages_picker, container, false);
		languagesListView = (ListView) mainView.findViewById(R.id.languagesListView);
		languagesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Built from the configuration map's values in iteration order; the adapter shows this
		// same list, so a row position indexes it directly.
		final ArrayList<StringConfigObject>objects = new ArrayList<StringConfigObject>();
		for (Map.Entry<String, StringConfigObject> entry : MainApplication.appConfiguration.getStringsConfig().getConfigurations().entrySet()) {
			objects.add(entry.getValue());
		}
		LanguagesPickerAdapter languagesPickerAdapter = new LanguagesPickerAdapter(getActivity(), R.layout.languages_list_row_layout,R.id.customRadioButton1, objects);
        languagesListView.setAdapter(languagesPickerAdapter);
        // The checked row comes from getIndexOfLanguage, so it marks the right language only if
        // that index follows the same order as the map iteration above.
        languagesListView.setItemChecked(MainApplication.appConfiguration.getStringsConfig().getIndexOfLanguage(StringManager.getInstance().getCurrentLanguage()), true);
        languagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the tapped row and maps straight into objects, because the adapter
				// was given that same list.
				listener.changeAppLanguage(objects.get(position).getLanguageISO());
				dismiss();
			}
		});
        
		return mainView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement the profile listener; if the cast fails the dialog dismisses
			// itself and the listener stays null.
			listener = (FragmentUserProfile.ProfileFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			dismiss();
		}
	}
	
}
