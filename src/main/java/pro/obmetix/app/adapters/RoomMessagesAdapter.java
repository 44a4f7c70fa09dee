/*
 * Renders chat room messages, choosing for each one a deleted, quoted, attachment or plain text
 * row. Items are read from the adapter's own list reference, so setDataSource changes what
 * getCount, getItem and getView see. The constructor's list must be a
 * NoDublicatingCoppyOnArrayList or the cast fails. Each row's holder is kept as the view tag and
 * re-bound with config on every getView call.
 */
package pro.obmetix.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.MessageAbstractHolder;
import pro.obmetix.app.adapters.holders.interfaces.MessageAdapterInteractionListener;
import pro.obmetix.app.adapters.holders.message.AttachmentMessageHolder;
import pro.obmetix.app.adapters.holders.message.DeletedMessageHolder;
import pro.obmetix.app.adapters.holders.message.TextMessageHolder;
import pro.obmetix.app.adapters.holders.message.WebQuoteMessageHolder;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.objects.NoDublicatingCoppyOnArrayList;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.messagedata.ChatMessageData;
import pro.obmetix.app.objects.messagedata.MessageData;
import pro.obmetix.app.util.Utils;

public class RoomMessagesAdapter extends ArrayAdapter<ServerMessage> {

	private static final int VIEW_TYPE_MESSAGE = 0;
	private static final int VIEW_TYPE_QUOTE_MESSAGE = 1;
	private static final int VIEW_TYPE_ATTACHMENT_MESSAGE = 2;
	private static final int VIEW_TYPE_DELETED = 3;

	/**
	 * The source for the count and items. setDataSource replaces it without touching the base
	 * adapter's list.
	 */
	private NoDublicatingCoppyOnArrayList<ServerMessage> listData;
	private LayoutInflater inflater;
	private MessageAdapterInteractionListener listener;
	private Context context;

	public RoomMessagesAdapter(Context context, int resource,
	                           List<ServerMessage> objects, MessageAdapterInteractionListener listener) {
		super(context, resource, objects);
		this.context = context;
		this.listener = listener;
		listData = (NoDublicatingCoppyOnArrayList<ServerMessage>) objects;
		inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public ServerMessage getItem(int position) {
		return Utils.getItemOfList(listData, position);
	}

	@Override
	public int getItemViewType(int position) {
		// A deleted message takes the deleted row before anything else. A message with no special
		// data, a type other than ChatMessage, or a chat subtype that is null or unmatched falls
		// back to plain text. For example, a live ChatMessage whose subtype is QUOTE_MESSAGE gives
		// 1.
		int type = VIEW_TYPE_MESSAGE;
		ServerMessage message = getItem(position);
		if (message != null) {
			MessageData specialData = message.getSpecialData();
			if (specialData != null) {
				if (specialData.isDeleted()) {
					type = VIEW_TYPE_DELETED;
				} else {
					switch (message.getMessageType()) {
						case ChatMessage:
							// Assumes that a ChatMessage always carries ChatMessageData, otherwise
							// the cast throws.
							ChatMessageData cmd = (ChatMessageData) specialData;
							if (cmd.getType() != null) {
								switch (cmd.getType()) {
									case QUOTE_MESSAGE:
										type = VIEW_TYPE_QUOTE_MESSAGE;
										break;
									case ATTACHMENT_MESSAGE:
										type = VIEW_TYPE_ATTACHMENT_MESSAGE;
										break;
								}
							}
							break;
						default:
							break;
					}
				}
			}
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the four VIEW_TYPE constants, which must lie in 0 to 3 for the list's
		// recycling.
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageAbstractHolder holder;

		if (convertView == null) {
			// The type is decided only on inflation; the list hands back recycled views per type,
			// so a reused view already has the right holder.
			int viewType = getItemViewType(position);

			switch (viewType) {
				case VIEW_TYPE_QUOTE_MESSAGE:
					convertView = inflater.inflate(R.layout.fragment_main_message_list_item_quoted, parent, false);
					holder = new WebQuoteMessageHolder(convertView, context.getResources(), listener);
					break;
				case VIEW_TYPE_ATTACHMENT_MESSAGE:
					convertView = inflater.inflate(R.layout.fragment_main_message_list_item_atachment, parent, false);
					holder = new AttachmentMessageHolder(convertView, context.getResources(), listener);
					break;
				case VIEW_TYPE_DELETED:
					convertView = inflater.inflate(R.layout.fragment_main_message_list_item_deleted, parent, false);
					holder = new DeletedMessageHolder(convertView, context.getResources(), listener);
					break;
				case VIEW_TYPE_MESSAGE:
				default:
					convertView = inflater.inflate(R.layout.fragment_main_message_list_item_text, parent, false);
					holder = new TextMessageHolder(convertView, context.getResources(), listener);
					break;
			}
			convertView.setTag(holder);
		} else {
			holder = (MessageAbstractHolder) convertView.getTag();
		}
		try {
			holder.config(getItem(position));
		} catch (NoDataException ex) {
			ex.printStackTrace();
		}
		return convertView;
	}

	public void setDataSource(
			final NoDublicatingCoppyOnArrayList<ServerMessage> roomMessages) {
		// The list shows the new source the next time it queries the adapter, such as after
		// notifyDataSetChanged.
		listData = roomMessages;
	}
}
