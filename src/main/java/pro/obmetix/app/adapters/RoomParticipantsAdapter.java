/*
 * Shows room participants with avatar, name, job line and online state, and filters them by name
 * through getFilter. The filter computes matches in performFiltering and then rewrites
 * listToDisplay in place in publishResults. getItem and isEmpty read listToDisplay, so the shown
 * rows follow the latest filter. The lock guards the snapshot that filtering and addAll both
 * touch.
 */
package pro.obmetix.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import ctb.utils.com.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pro.obmetix.app.R;
import pro.obmetix.app.objects.NoDublicatingArrayList;
import pro.obmetix.app.objects.RoomUser;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomTextView;
import pro.obmetix.app.views.ObmeTixImage;

/**
 * Participant list with name filtering. listToDisplay is what the list shows. originalList is a
 * snapshot taken at the first filtering, kept up by clear and addAll, and is the source for every
 * later filter.
 */
public class RoomParticipantsAdapter extends ArrayAdapter<RoomUser> implements Filterable {
	private NoDublicatingArrayList<RoomUser> listToDisplay;
	private NoDublicatingArrayList<RoomUser> originalList;
	private LayoutInflater inflater;
	private ArrayFilter filter;
	private ObmeTixImage.ImageDownloadListener imageListener;
	private Object lock = new Object();

	public RoomParticipantsAdapter(final Context context, final int resource,
	                               final List<RoomUser> objects, final ObmeTixImage.ImageDownloadListener imageListener) {
		super(context, resource, objects);
		// The caller's list must be a NoDublicatingArrayList or this cast fails.
		listToDisplay = (NoDublicatingArrayList<RoomUser>) objects;
		inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		this.imageListener = imageListener;
	}

	@Override
	public RoomUser getItem(int position) {
		// A position past the end gives null, and getView then leaves that row's views as they
		// were.
		return position < listToDisplay.size() ? listToDisplay.get(position) : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.fragment_main_list_item_room_participants, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ObmeTixImage) convertView.findViewById(R.id.participantAvatar);
			holder.avatar.setImageDownloadListener(imageListener);
			holder.fullName = (CustomTextView) convertView
					.findViewById(R.id.textViewChatRoomParticipantName);
			holder.jobName = (CustomTextView) convertView
					.findViewById(R.id.textViewChatRoomParticipantJob);
			holder.onlineStatus = (ImageView) convertView
					.findViewById(R.id.imageViewchatRoomParticipantStatus);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RoomUser user = getItem(position);
		if (user != null) {
			holder.onlineStatus.setEnabled(user.isOnline());
			holder.avatar.setUser(user);
			holder.fullName.setText(user.getUserName());
			// Position and company are joined by a space, so "Lead" and "Sales" show "Lead Sales".
			// A null or empty position shows the company alone.
			String text = user.getPosition();
			if (StringUtils.isNullOrEmpty(text)) {
				text = user.getCompany();
			} else {
				text = text.concat(" ").concat(user.getCompany());
			}
			holder.jobName.setText(text);
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// One filter is created on first request and reused after that.
		if (filter == null) {
			filter = new ArrayFilter();
		}
		return filter;
	}

	@Override
	public void clear() {
		// Empties the snapshot as well, so a later empty filter cannot bring back participants
		// that were removed.
		super.clear();
		if (listToDisplay != null)
			listToDisplay.clear();
		if (originalList != null)
			originalList.clear();
	}

	@Override
	public void addAll(Collection<? extends RoomUser> collection) {
		// Replaces the displayed contents rather than appending to them, then hands the same
		// collection to the base adapter. A filter snapshot, once taken, gains the new
		// participants too, so later filters find them.
		listToDisplay.clear();
		listToDisplay.addAll(collection);
		if (originalList != null) {
			synchronized (lock) {
				originalList.addAll(collection);
			}
		}
		super.addAll(collection);
	}

	@Override
	public boolean isEmpty() {
		return listToDisplay.isEmpty();
	}

	private class ArrayFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// The first filtering takes the snapshot from whatever is displayed at that moment.
			// Until then, addAll has no snapshot to extend.
			if (originalList == null) {
				synchronized (lock) {
					originalList = new NoDublicatingArrayList<RoomUser>(
							listToDisplay);
				}
			}

			// An empty prefix restores the whole snapshot. The copy keeps the results separate
			// from listToDisplay, which publishResults clears before reading them.
			if (prefix == null || prefix.length() == 0) {
				synchronized (lock) {
					ArrayList<RoomUser> list = new ArrayList<>(originalList);
					results.values = list;
					results.count = list.size();
				}
			} else {
				// Matching ignores case and accepts any substring, so the prefix "cd" matches the
				// name "ab cd".
				String prefixString = prefix.toString().toLowerCase();
				Utils.logD(true, "filter " + prefixString);
				NoDublicatingArrayList<RoomUser> values = originalList;
				int count = values.size();

				ArrayList<RoomUser> newValues = new ArrayList<>(count);

				for (int i = 0; i < count; i++) {
					RoomUser value = values.get(i);
					String valueText = value.getUserName().toLowerCase();

					// First match against the whole, non-splitted value
					if (valueText.contains(prefixString)) {
						newValues.add(value);
					} else {
						final String[] words = valueText.split(" ");
						final int wordCount = words.length;

						// Start at index 0, in case valueText starts with
						// space(s)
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

		@Override
		protected void publishResults(CharSequence constraint,
		                              FilterResults results) {
			// The displayed list is rebuilt in place from the results, leaving the snapshot intact
			// for the next filter.
			listToDisplay.clear();
			ArrayList<RoomUser> filtered = (ArrayList<RoomUser>) results.values;
			for (RoomUser user : filtered) {
				listToDisplay.add(user);
			}

			// Any matches trigger a normal refresh, while zero matches invalidate the data set.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

	}

	private class ViewHolder {
		ImageView onlineStatus;
		ObmeTixImage avatar;
		CustomTextView fullName;
		CustomTextView jobName;
	}

}
