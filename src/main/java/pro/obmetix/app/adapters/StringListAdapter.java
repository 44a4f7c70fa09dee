/*
 * Renders each string of a list as a single-line row in one recycled layout. It picks padding and
 * a border drawable so the rows read as one bordered block: the first row gets all borders and top
 * padding, later rows drop the top border, and the last row adds bottom padding. Count and items
 * are read from the list kept in a field by the constructor.
 */
package pro.obmetix.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pro.obmetix.app.R;
import pro.obmetix.app.views.CustomTextView;

public class StringListAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater;
    private CopyOnWriteArrayList<String> compnames;
    int padding;

    public StringListAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        // The caller must pass a CopyOnWriteArrayList; any other List makes this cast throw
        // ClassCastException.
        compnames = (CopyOnWriteArrayList<String>) objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Half the main register padding, in pixels, used for each row's sides and for the outer
        // top and bottom edges of the block.
        padding = context.getResources().getDimensionPixelSize(R.dimen.Register_Padding_Main_Half);
    }

    @Override
    public int getCount() {
        return (null == compnames) ? 0 : compnames.size();
    }

    @Override
    public String getItem(int position) {
        String compname = null;
        // Positions at or past the end give null, which getView treats as nothing to bind.
        if (null != compnames && compnames.size() > position)
            compname = compnames.get(position);
        return compname;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, so the view lookups run only
        // for newly inflated rows.
        if (view == null) {
            view = inflater.inflate(R.layout.register_list_single_line_item, parent, false);
            holder = new ViewHolder();
            holder.jobName = (CustomTextView) view.findViewById(R.id.itemText);
            holder.mainLayout = (LinearLayout) view.findViewById(R.id.mainlayout);
            holder.secondLayout = (LinearLayout) view.findViewById(R.id.secondLayout);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        String stringData = getItem(position);
        if (stringData != null) {
            // With a single item, the position 0 branch wins: the row gets the full border and,
            // being also the last row, both top and bottom padding.
            if (position == 0){
                holder.mainLayout.setPadding(padding, padding, padding, position == getCount() - 1 ? padding : 0);
                holder.secondLayout.setBackgroundResource(R.drawable.white_bg_with_all_borders);
            }
            else if (position == getCount()- 1){
                holder.mainLayout.setPadding(padding, 0, padding, padding);
                holder.secondLayout.setBackgroundResource(R.drawable.white_bg_without_top_border);
            }
            else {
                holder.mainLayout.setPadding(padding, 0, padding, 0);
                holder.secondLayout.setBackgroundResource(R.drawable.white_bg_without_top_border);
            }
            holder.jobName.setText(stringData);
        }
        return view;
    }

    private class ViewHolder {
        CustomTextView jobName;
        LinearLayout mainLayout;
        LinearLayout secondLayout;
    }
}
