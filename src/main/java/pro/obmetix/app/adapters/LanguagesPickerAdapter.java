/*
 * Lists language choices from StringConfigObject items. The base ArrayAdapter inflates each row
 * and binds its text, and this adapter then sets the row's flag image.
 */
package pro.obmetix.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

import pro.obmetix.app.objects.StringConfigObject;
import pro.obmetix.app.views.CustomImageView;

public class LanguagesPickerAdapter extends ArrayAdapter<StringConfigObject> {

	public LanguagesPickerAdapter(Context context, int resource, int textViewResourceId, List<StringConfigObject> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public LanguagesPickerAdapter(Context context, int resId, List<StringConfigObject> objects) {
		super(context, resId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout's root must be a LinearLayout whose first child is a CustomImageView,
		// otherwise the casts below throw ClassCastException.
		View v = super.getView(position, convertView, parent);
		StringConfigObject sco = getItem(position);
		((CustomImageView) ((LinearLayout) v).getChildAt(0)).setImageResource(sco.getLangaugeFlagDrawable());
		return v;
	}

	class ViewHolder { }
}
