/*
 * Lists strings in styled single-line rows and filters them by case-insensitive substring match.
 * The list passed in is also the list displayed: publishResults clears and refills it in place.
 * The first filter pass copies it into originalList, and every later pass searches that unfiltered
 * copy. getOriginalIndex maps a shown string back to its position in that copy. Rows get padding
 * and border backgrounds by position, so consecutive rows share a single border line.
 */
package pro.obmetix.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pro.obmetix.app.R;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomTextView;

public class FilterableStringAdapter extends ArrayAdapter<String> implements Filterable {
	
	int padding;
	private LayoutInflater inflater;
	private ArrayFilter filter;
	/**
	 * Guards the creation and the copying of originalList, which the filter uses off the UI
	 * thread.
	 */
	private Object lock = new Object();
	private ArrayList<String> originalList, listToDisplay;

	public FilterableStringAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
		// The cast requires callers to pass an ArrayList, and the same instance is shared with the
		// superclass and later rewritten by publishResults.
		listToDisplay = (ArrayList<String>) objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		padding = context.getResources().getDimensionPixelSize(R.dimen.Register_Padding_Main_Half);
	}
	
	@Override
	public String getItem(int position) {
		return position < listToDisplay.size() ? listToDisplay.get(position) : null;
	}
	
	public int getOriginalIndex(String s) {
		// Before any filtering the index comes from the shown list, and afterwards from the
		// unfiltered copy, so a filtered result still maps to its full-list position; duplicates
		// resolve to their first occurrence.
		return originalList == null ? listToDisplay.indexOf(s) : originalList.indexOf(s);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.register_list_single_line_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.jobName = (CustomTextView) convertView.findViewById(R.id.itemText);
			holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.mainlayout);
			holder.secondLayout = (LinearLayout) convertView.findViewById(R.id.secondLayout);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		String item = getItem(position);
		if (item != null) {
			// The first row gets top padding and all four borders, while later rows drop the top
			// border so the row above supplies it.
			if(position == 0) {
				holder.mainLayout.setPadding(padding, padding, padding, 0);
				holder.secondLayout.setBackgroundResource(R.drawable.white_bg_with_all_borders);
			} else if(position == getCount() - 1) {
				holder.mainLayout.setPadding(padding, 0, padding, padding);
				holder.secondLayout.setBackgroundResource(R.drawable.white_bg_without_top_border);
			} else {
				holder.mainLayout.setPadding(padding, 0, padding, 0);
				holder.secondLayout.setBackgroundResource(R.drawable.white_bg_without_top_border);
			}
			holder.jobName.setText(item);
		}
		return convertView;
	}
	
	@Override
	public Filter getFilter() {
		if(filter == null) {
			filter = new ArrayFilter();
		}
		return filter;
	}
	
	private class ViewHolder {
		CustomTextView jobName;
		LinearLayout mainLayout, secondLayout;
	}
	
	private class ArrayFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// The snapshot is taken lazily on the first filter, before publishResults ever clears
			// listToDisplay, so it holds the complete list.
			if (originalList == null) {
				synchronized (lock) {
					originalList = new ArrayList<>(listToDisplay);
				}
			}
			// An empty or null prefix restores a fresh copy of the full list.
			if (prefix == null || prefix.length() == 0) {
				synchronized (lock) {
					ArrayList<String> list = new ArrayList<>(originalList);
					results.values = list;
					results.count = list.size();
				}
			} else {
				// Both the prefix and each value are lowercased, so "AN" matches "Manager" because
				// "manager" contains "an".
				String prefixString = prefix.toString().toLowerCase();
				
				Utils.logD(true, "filter " + prefixString);
				
				ArrayList<String> values = originalList;
				int count = values.size();

				ArrayList<String> newValues = new ArrayList<>(count);

				for (int i = 0; i < count; i++) {
					String value = values.get(i);
					String valueText = value.toLowerCase();
					
					
					if(valueText.contains(prefixString)) {
						newValues.add(value);
					} else {
						String[] words = valueText.split(" ");
						int wordCount = words.length;
						for (int k = 0; k < wordCount; k++) {
							if (words[k].contains(prefixString)) {
								newValues.add(value);
								break;
							}
						}
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The shared list is emptied and refilled from the results, which is what the
			// superclass then renders.
			listToDisplay.clear();
			ArrayList<String> filtered = (ArrayList<String>) results.values;
			for (String item : filtered) {
				listToDisplay.add(item);
			}
			// An empty result calls notifyDataSetInvalidated instead of notifyDataSetChanged.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
		
	}
}
