/*
 * Shows chat history messages in four row layouts chosen from each message's data: deleted,
 * attachment, quote, or plain text. Each row's holder is configured with its message, and a date
 * separator is shown when the message falls on a different calendar day from the item before it,
 * unless dataForOneDay suppresses every separator. The separator text is the date as dd.MM.yyyy in
 * UTC, prefixed with a "yesterday" or "today" label for recent dates. The calendars and the
 * current group date are shared fields that getView changes as it runs, so the separator logic
 * depends on that shared state.
 */
package pro.obmetix.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.MessageAbstractHolder;
import pro.obmetix.app.adapters.holders.interfaces.MessageAdapterInteractionListener;
import pro.obmetix.app.adapters.holders.message.AttachmentMessageHolder;
import pro.obmetix.app.adapters.holders.message.DeletedMessageHolder;
import pro.obmetix.app.adapters.holders.message.TextMessageHolder;
import pro.obmetix.app.adapters.holders.message.WebQuoteMessageHolder;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.messagedata.ChatMessageData;
import pro.obmetix.app.objects.messagedata.MessageData;
import pro.obmetix.app.util.DateTimeUtils;
import pro.obmetix.app.util.Utils;

public class HistoryChatAdapter extends ArrayAdapter<ServerMessage> {

	/**
	 * These four types are numbered 0 to 3 to match getViewTypeCount.
	 */
	private static final int VIEW_TYPE_MESSAGE = 0;
	private static final int VIEW_TYPE_QUOTE_MESSAGE = 1;
	private static final int VIEW_TYPE_ATTACHMENT_MESSAGE = 2;
	private static final int VIEW_TYPE_DELETED = 3;
	
	private Context context;
	private ArrayList<ServerMessage> messagesList;
	private MessageAdapterInteractionListener listener;
	private LayoutInflater inflater;
	/**
	 * The calendars are reused across rows rather than allocated per call; messageCalendar and
	 * prevMessageCalendar are scratch values for the day comparison, and curentCalendar follows
	 * the latest separator date.
	 */
	private Calendar curentCalendar, messageCalendar, prevMessageCalendar;
	/**
	 * Stays null until the first separator is drawn, and while it is null drawGroupTime always
	 * asks for a separator.
	 */
	private Date curentGroupDate;
	private SimpleDateFormat dateFormmater;
	private boolean dataForOneDay;

	public HistoryChatAdapter(Context context, int resource, List<ServerMessage> objects, boolean dataForOneDay, MessageAdapterInteractionListener listener) {
		super(context, resource, objects);
		this.context = context;
		// The cast requires callers to pass an ArrayList.
		this.messagesList = (ArrayList<ServerMessage>) objects;
		this.listener = listener;
		this.dataForOneDay = dataForOneDay;
		curentCalendar = DateTimeUtils.getTodayCalendar();
		messageCalendar = DateTimeUtils.getTodayCalendar();	
		prevMessageCalendar = DateTimeUtils.getTodayCalendar();	
		// Separator dates are formatted in UTC, whatever the device time zone is.
		this.dateFormmater = new SimpleDateFormat("dd.MM.yyyy");
		this.dateFormmater.setTimeZone(TimeZone.getTimeZone("UTC"));
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return messagesList == null ? 0 : messagesList.size();
	}

	@Override
	public ServerMessage getItem(int position) {
		return Utils.getItemOfList(messagesList, position);
	}
	
	@Override
	public int getItemViewType(int position) {
		ServerMessage message = getItem(position);
		if(message != null) {
			MessageData mData = message.getSpecialData();
			if(mData != null) {
				// The deleted check runs before the type switch, so a deleted attachment or quote
				// still gets the deleted layout.
				if(mData.isDeleted()) {
					return VIEW_TYPE_DELETED;
				} else {
					switch (message.getMessageType()) {
						case ChatMessage:
							// This cast expects every ChatMessage to carry ChatMessageData.
							ChatMessageData chatData = (ChatMessageData) mData;
							if(chatData.getType() != null) {
								switch (chatData.getType()) {
									case ATTACHMENT_MESSAGE:
										return VIEW_TYPE_ATTACHMENT_MESSAGE;
									case QUOTE_MESSAGE:
										return VIEW_TYPE_QUOTE_MESSAGE;
									default:
										break;
								}
							}
							break;
						default:
							// VIEW_TYPE_MESSAGE
							break;
					}
				}
			}
		}
		// Reached for a null message, missing data, non-chat message types, and chat messages
		// whose subtype is null or neither attachment nor quote.
		return VIEW_TYPE_MESSAGE;
	}
	
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			switch (getItemViewType(position)) {
				case VIEW_TYPE_MESSAGE:
					convertView = inflater.inflate(R.layout.fragment_main_message_list_item_text, parent, false);
					MessageAbstractHolder messageViewholder = new TextMessageHolder(convertView, context.getResources(), listener);
					convertView.setTag(messageViewholder);
					break;
				case VIEW_TYPE_QUOTE_MESSAGE:
					convertView = inflater.inflate(R.layout.fragment_main_message_list_item_quoted, parent, false);
					MessageAbstractHolder quotedviewholder = new WebQuoteMessageHolder(convertView, context.getResources(), listener);
					convertView.setTag(quotedviewholder);
					break;
				case VIEW_TYPE_ATTACHMENT_MESSAGE:
					convertView = inflater.inflate(R.layout.fragment_main_message_list_item_atachment, parent, false);
					MessageAbstractHolder attachviewHolder = new AttachmentMessageHolder(convertView, context.getResources(), listener);
					convertView.setTag(attachviewHolder);
					break;
				case VIEW_TYPE_DELETED:
					convertView = inflater.inflate(R.layout.fragment_main_message_list_item_deleted, parent, false);
					MessageAbstractHolder deletedViewholder = new DeletedMessageHolder(convertView, context.getResources(), listener);
					convertView.setTag(deletedViewholder);
					break;
			}
		}
		MessageAbstractHolder holder = (MessageAbstractHolder) convertView.getTag();
		try {
			ServerMessage message = getItem(position);
			holder.config(message);
			// A separator appears only when drawGroupTime finds a day change from the item just
			// above; with dataForOneDay set, every separator is hidden.
			if(dataForOneDay || !drawGroupTime(message, getItem(position - 1))) {
				holder.setChatDateGroupVisibility(View.GONE);
			} else {
				// The group date must be stored before the text is built, because getGroupDateText
				// formats curentGroupDate.
				updateCurrentDate(message);
				holder.setDateGroupText(getGroupDateText());
				holder.setChatDateGroupVisibility(View.VISIBLE);
			}
		} catch (NoDataException ex) {
			ex.printStackTrace();
		}
		return convertView;
	}
	
	private void updateCurrentDate(ServerMessage message) {
		this.curentGroupDate = message.getCreatedDate();
		this.curentCalendar.setTime(curentGroupDate);
	}
	
	private String getGroupDateText() {
		String formatedDate = dateFormmater.format(curentGroupDate);
		// Dates not earlier than the two-day offset get a label: dates before the one-day offset
		// get "yesterday", later ones get "today", and older dates show only the formatted date.
		if(!curentGroupDate.before(DateTimeUtils.getDateWithDaysOffset(-2, false))) {
			if(curentGroupDate.before(DateTimeUtils.getDateWithDaysOffset(-1, false))) {
				formatedDate = StringManager.getInstance().getStringByResID(R.string.yesterday).concat(" - ").concat(formatedDate);
			} else {
				formatedDate = StringManager.getInstance().getStringByResID(R.string.today).concat(" - ").concat(formatedDate);
			}
		}
		return formatedDate;
	}
	
	private boolean drawGroupTime(ServerMessage current, ServerMessage previous) {
		// With no separator drawn yet, or no previous message, a separator is always requested.
		if(this.curentGroupDate == null || previous == null) {
			return true;
		}
		
		// Both scratch calendars are overwritten on every call, so nothing from the previous
		// comparison carries over.
		messageCalendar.setTime(current.getCreatedDate());
		prevMessageCalendar.setTime(previous.getCreatedDate());
		
		// Matching year, month and day of month means the same group, so no separator is drawn.
		if((prevMessageCalendar.get(Calendar.YEAR) == messageCalendar.get(Calendar.YEAR))
				&& (prevMessageCalendar.get(Calendar.MONTH) == messageCalendar.get(Calendar.MONTH))) {
			if((prevMessageCalendar.get(Calendar.DAY_OF_MONTH) == messageCalendar.get(Calendar.DAY_OF_MONTH))) {
				return false;
			}
		}
		
		// Any difference in year, month or day asks for a separator; for example, a previous
		// message on the 31st and a current one on the 1st of the next month differ in month.
		return true;
	}
}
