/*
 * Shows a paged list of chat history messages, either for one day or for a span ending today,
 * loaded from a room or a private chat history endpoint depending on listener.isRoom().
 * newInstance stores the start date and one-day flag as arguments, and onCreate reads them back.
 * onCreateView builds the list, the adapter and one shared response handler, then calls
 * initFragment. initFragment clears the list, sets endDate and the title, and calls loadData;
 * onScroll calls loadData again each time the last row becomes visible. The handler parses each
 * page into ServerMessage objects, appends them and advances startRange, which loadData sends with
 * each request and also checks to decide when paging has ended.
 */
package pro.obmetix.app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.loopj.android.http.impl.RequestParams;

import ctb.utils.com.objects.LogObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONException;

import pro.obmetix.app.MainApplication;
import pro.obmetix.app.ProfileActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.adapters.HistoryChatAdapter;
import pro.obmetix.app.adapters.holders.interfaces.MessageAdapterInteractionListener;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.interfaces.AbstractHistoryFragment;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.RoomUser;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.DateTimeUtils;
import pro.obmetix.app.util.Utils;

public class FragmentHistoryChat extends AbstractHistoryFragment implements MessageAdapterInteractionListener, ServerMessage.ServerMessageInteractionListener, AbsListView.OnScrollListener {

	/**
	 * The adapter is built on this same list, so after onCreateView the list is only cleared and
	 * appended to, never replaced.
	 */
	private ArrayList<ServerMessage> messages;
	private Date startDate;
	private Date endDate;
	private String title;
	private boolean oneDay;
	private HistoryChatAdapter adapter;
	private ListView chatListView;
	/**
	 * Count of messages appended so far, plus one after an empty page; loadData stops fetching
	 * once this is no longer a multiple of Constants.PAGINATION_RANGE.
	 */
	private int startRange;
	private LinearLayout loaderLayout;
	/**
	 * onScroll sets this before a fetch, and onSuccess or the failure dialog's dismiss path clears
	 * it, so repeated scroll callbacks don't start overlapping requests.
	 */
	private boolean loading;
	private MAJsonAsyncResponseHandler<ArrayList<ServerMessage>> messagesResponseHandler;

	public static FragmentHistoryChat newInstance(Date date, boolean oneDay) {
		FragmentHistoryChat fragment = new FragmentHistoryChat();
		Bundle args = new Bundle();
		// The date is stored as epoch milliseconds under "arg" and the flag under "arg1"; onCreate
		// reads both back with the same keys.
		args.putLong("arg", date.getTime());
		args.putBoolean("arg1", oneDay);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			startDate = new Date(getArguments().getLong("arg"));
			oneDay = getArguments().getBoolean("arg1");
		} else {
			// With no arguments, the fragment falls back to a single day at offset 0.
			startDate = DateTimeUtils.getDateWithDaysOffset(0, true);
			oneDay = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_history_chat, container, false);
		chatListView = (ListView) mainView.findViewById(R.id.historyChat);
		messages = new ArrayList<>();
		adapter = new HistoryChatAdapter(activity, R.layout.fragment_main_message_list_item_text, messages, oneDay, this);
		chatListView.setAdapter(adapter);
		chatListView.setOnScrollListener(this);
		loaderLayout = (LinearLayout) mainView.findViewById(R.id.loader);

		chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions past the end of messages are ignored, but the long click is still
				// consumed by returning true.
				if (position < messages.size()) {
					ServerMessage message = messages.get(position);
					Utils.copyToClipboard(message.getSpecialData().getSourceText(), activity);
				}
				return true;
			}
		});

		messagesResponseHandler = new MAJsonAsyncResponseHandler<ArrayList<ServerMessage>>(mainHandler) {

			@Override
			protected ArrayList<ServerMessage> parseResponse(InputStream rawJsonData) throws Throwable {
				ArrayList<ServerMessage> messages = new ArrayList<>();
				JsonReader reader = null;
				try {
					reader = Utils.openReaderSafe(rawJsonData);
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equalsIgnoreCase("_embedded")) {
							reader.beginObject();
							// Only the first key inside "_embedded" is read, and its name is not
							// checked.
							reader.nextName();
							parseArrayMessages(messages, reader, false);
							reader.endObject();
						} else if (name.equalsIgnoreCase("messages")) {
							parseArrayMessages(messages, reader, true);
						} else {
							reader.skipValue();

						}
					}
					reader.endObject();
				} catch (UnsupportedEncodingException ignored) {

				} finally {
					Utils.closeJsonReaderSafe(reader);
				}
				return messages;
			}

			@Override
			public void onTaskStart() {
				// The first page freezes the whole screen; later pages show the transparent loader
				// row instead, so the rows already loaded stay visible.
				if (startRange == 0) {
					mainHandler.showUIFreezer();
				} else {
                    loaderLayout.setBackgroundColor(resources.getColor(android.R.color.transparent));
					loaderLayout.setVisibility(View.VISIBLE);
				}
			}

			private void parseArrayMessages(ArrayList<ServerMessage> messages, JsonReader reader, boolean pm) throws IOException {
				reader.beginArray();
				// Each ServerMessage constructor consumes one array element from the reader, so
				// the loop moves forward until the array closes.
				while (reader.peek() != JsonToken.END_ARRAY) {
					ServerMessage mess = new ServerMessage(reader, pm, FragmentHistoryChat.this);
					messages.add(mess);
				}
				reader.endArray();
			}

			@Override
			public void onTaskFinish() {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, ArrayList<ServerMessage> response) {
				// addAll is false for an empty page, which still has to move startRange on.
				if (messages.addAll(response) || response.isEmpty()) {
					// With a range of, say, 20: two full pages give 40, and the next scroll
					// fetches again. A page of 7 gives 47 and an empty page gives 41, and either
					// remainder makes loadData stop.
					startRange += (response.size() == 0 ? 1 : response.size());
					adapter.notifyDataSetChanged();
				}
				mainHandler.dismissUIFreezer();

                // The first page never shows the loader row, so the row is hidden only once
                // startRange has passed one full page.
                if (startRange > Constants.PAGINATION_RANGE && loaderLayout != null){
                    loaderLayout.setVisibility(View.GONE);
                }

				loading = false;
			}

			@Override
			public void onFailure(final int statusCode, Header[] headers, final Throwable throwable, final String responseString) {
				// The positive button retries the same page, because startRange is unchanged. Any
				// other button closes the activity when nothing has loaded; otherwise it hides the
				// loader and re-enables scroll loading.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								loadData();
								break;

							default:
								if (messages == null || messages.isEmpty()) {
									activity.finish();
								} else {
									loaderLayout.setVisibility(View.GONE);
									loading = false;
								}

								break;
						}
					}
				};
				AlertDialogObject object;
				// A socket error gets a retry dialog; any other error gets a request-error dialog
				// whose single negative button uses the same listener.
				if (throwable instanceof SocketException) {
					object = AlertObjectUtils.getObjectOfRetry(clickListener);
				} else {
					object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorMessage, clickListener));
				}
				logger.writeLog(new LogObject(getClass(), throwable, true, LogObject.LOG_MODE.ERROR, "Failure " + responseString));
				mainHandler.showAlert(object);
			}
		};
		initFragment();
		return mainView;
	}

	@Override
	public void initFragment() {
		logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, " initFragment\n" + startDate));
		messages.clear();
		adapter.notifyDataSetChanged();
		// startRange is 0 here, so onTaskStart treats the first fetch as the first page.
		startRange = messages.size();
		loading = false;
		// A single day ends at its own last hour. It is titled Today when it lies between the
		// offset -1 date and today's last hour; otherwise the title is its dd.MM.yyyy date.
		if (oneDay) {
			if (startDate.after(DateTimeUtils.getDateWithDaysOffset(-1, false)) && startDate.before(DateTimeUtils.getDateTodayLastHour())) {
				title = stringManager.getStringByResID(R.string.today);
			} else {
				title = new SimpleDateFormat("dd.MM.yyyy").format(startDate);
			}
			endDate = DateTimeUtils.getDateLastHour(startDate);
		} else {
			// A span always ends at today's last hour. Its title is picked by testing startDate
			// against offset dates from the earliest first, so a start before offset -4 but not
			// before -8 gets the seven-day title.
			endDate = DateTimeUtils.getDateTodayLastHour();
			if (startDate.before(DateTimeUtils.getDateWithDaysOffset(-8, false))) {
				title = stringManager.getStringByResID(R.string.thirtyDays);
			} else if (startDate.before(DateTimeUtils.getDateWithDaysOffset(-4, false))) {
				title = stringManager.getStringByResID(R.string.sevenDays);
			} else if (startDate.before(DateTimeUtils.getDateWithDaysOffset(-2, false))) {
				title = stringManager.getStringByResID(R.string.threeDays);
			} else if (startDate.before(DateTimeUtils.getDateWithDaysOffset(-1, false))) {
				title = stringManager.getStringByResID(R.string.yesterday);
			} else {
				title = stringManager.getStringByResID(R.string.today);
			}
		}
		logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "startDate " + startDate));
		loadData();
	}

	private void loadData() {
		logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, loading + " loadData " + adapter.getCount()));
		 // A short or empty last page leaves a remainder, which ends paging. loading is cleared so
		 // later scrolls still reach this check.
		 if (startRange % Constants.PAGINATION_RANGE != 0) {
            logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "startRange is " + startRange + " and remainder is not 0"));
            loading = false;
        } else {
			// For rooms, both bounds go out as UTC timestamps in this pattern; private history
			// instead puts epoch seconds into the link, so 120000 ms becomes 120.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			Utils.logD(true, formatter.format(startDate) + "/" + formatter.format(endDate));
			if (listener.isRoom()) {
				RequestParams params = new RequestParams();
				params.put("from", formatter.format(startDate));
				params.put("to", formatter.format(endDate));
				params.put("order", "descending");
				// startRange and the compat-version header go with every request, on both paths.
				MAHttpClientManager.doGetAsync(MAHttpClientManager.getStringLink(R.string.no_translate_history, String.valueOf(listener.getID())),
						params, messagesResponseHandler, startRange, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
			} else {
				String link = MAHttpClientManager.getStringLink(R.string.no_translate_history_private, String.valueOf(listener.getID()), String.valueOf(startDate.getTime() / 1000), String.valueOf(endDate.getTime() / 1000));
				Utils.logD(true, "Link " + link);
				MAHttpClientManager.doGetAsync(link, null, messagesResponseHandler, startRange, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
			}

		}
	}

	/**
	 * setStartDate and setOneDay take effect at the next initFragment, but the adapter keeps the
	 * oneDay value it was given in onCreateView.
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setOneDay(boolean oneDay) {
		this.oneDay = oneDay;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void onUserClicked(int userId) {
		RoomUser user = getUserById(userId);
		Intent in = new Intent(activity, ProfileActivity.class);
		// If toJSON throws, the stack trace is printed and the profile still opens without user
		// data. Only room history lets the profile send a message.
		try {
			in.putExtra(ProfileActivity.USER_PARAM_DATA, user.toJSON().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (listener.isRoom()) {
			in.putExtra(ProfileActivity.USER_CAN_SEND_MESSAGE, true);
		} else {
			in.putExtra(ProfileActivity.USER_CAN_SEND_MESSAGE, false);
		}
		startActivity(in);

	}

	@Override
	public RoomUser getUserById(int userID) {
		// Looks up the user in the active room or the active private chat, matching the kind of
		// history shown.
		return listener.isRoom() ? MainApplication.getActiveChatRoom().getUserById(userID) : MainApplication.getActiveChatPM().getUserById(userID);
	}

	@Override
	public RoomUser getUserById(int userID, boolean addToParticipants) {
		return listener.isRoom() ? MainApplication.getActiveChatRoom().getUserById(userID, addToParticipants) : MainApplication.getActiveChatPM().getUserById(userID, addToParticipants);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fetches when the last row is visible, the list is not empty and no fetch is running. An
		// empty list never triggers here, which is why the first page comes from initFragment.
		if (!(loading || totalItemCount == 0) && (firstVisibleItem + visibleItemCount == totalItemCount)) {
			logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "will load from Scroll " + totalItemCount));
			loading = true;
			loadData();
		}

	}

}
