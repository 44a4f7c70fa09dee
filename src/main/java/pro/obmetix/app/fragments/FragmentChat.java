/*
 * Base screen for one chat room, which subclasses specialise through the abstract target, link,
 * list and intent-extra hooks. It sends text as a JSON POST and images as a multipart upload, and
 * applies pushed new, updated and deleted messages and presence changes to currentChatRoom. It
 * also runs a search mode fed by SearchListActivity, which pages in more results as the list
 * reaches its top. Work from network and push callbacks becomes a code posted to uiHandler, and
 * handleMessage applies it on the main thread while the fragment is attached. initViewComponents
 * must run first, since it creates uiHandler and the two request handlers that the other methods
 * rely on.
 */
package pro.obmetix.app.fragments;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.JsonReader;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.loopj.android.http.impl.RequestParams;

import ctb.utils.com.objects.LogObject;
import ctb.utils.com.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.HistoryActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.SearchListActivity;
import pro.obmetix.app.adapters.RoomMessagesAdapter;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.interfaces.AbstractFragmentWithImagePicker;
import pro.obmetix.app.interfaces.StompListenerMain;
import pro.obmetix.app.managers.DisableEditTextErrorManager;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.managers.MessageCheckerRunnable;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.ChatDataBranch;
import pro.obmetix.app.objects.NoDublicatingCoppyOnArrayList;
import pro.obmetix.app.objects.RoomUser;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomEditText;
import pro.obmetix.app.views.CustomTextView;

@SuppressLint("ClickableViewAccessibility")
public abstract class FragmentChat extends AbstractFragmentWithImagePicker implements StompListenerMain, Handler.Callback, ServerMessage.ServerMessageInteractionListener, ChatDataBranch.GetRoomInfoInteractionListener {

    protected ListView roomMessages;
    private RelativeLayout chatTopButtonsLayout;
    protected Button chatButtonSendMessage;
    /**
     * Text read from the edit box at send time. It is kept in a field because the box is cleared
     * before posting, and the retry button in the failure dialog resends this same value.
     */
    private String chatMessage;
    protected CustomEditText chatEditTextMessage;
    protected LinearLayout chatTextViewHistory, chatTextViewSearch;
    protected CustomTextView chatTextViewTitle;
    protected ImageView chatPickPhoto;
    protected ImageView chatSearchCloseImage;
    protected LinearLayout listLoaderLayout;
    protected LinearLayout loadingLayout;
    protected LinearLayout sendingLayout;
    protected CustomTextView chatSearchInput;
    protected LinearLayout chatSearchPanel;

    /**
     * This class never assigns it. Many paths check it for null, but the long-click listener,
     * HANDLER_REMOVE_MESSAGE, updateOnlineStatus, showSearch and both getUserById overloads use it
     * directly, so they assume a room is already set.
     */
    protected ChatDataBranch currentChatRoom;

    protected MAJsonAsyncResponseHandler<Integer> sendMessageHandler;
    /**
     * Set to -1 when an upload starts and to the server's id on success. That id, together with
     * uiHandler and getMessagesList(), is handed to a new MessageCheckerRunnable thread.
     */
    protected Thread sentMessageChecker;
    protected int sentMessageID;

    /**
     * Only one such thread runs at a time: while it is alive, another empty send just resets its
     * time instead of starting a second thread.
     */
    protected DisableEditTextErrorManager disableErrorThread;
    protected InputMethodManager imputMethodManager;
    private RelativeLayout chatMessagesMainlayout;
    protected RoomMessagesAdapter messagesAdapter;

    /**
     * Word returned by SearchListActivity. It is null outside search mode and is sent back as ""
     * when the search screen is reopened without one.
     */
    private String searchedText;

    /**
     * Bound to the main looper with this fragment as its callback, so any thread can post a
     * HANDLER_* code and have it applied on the UI thread.
     */
    protected Handler uiHandler;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the search result is handled here; every other request code goes to the superclass.
        // A cancelled search leaves the current mode unchanged.
        if (requestCode == Constants.SEARCH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                searchedText = data.getExtras().getString(SearchListActivity.SEARCH_WORD_PARAM);
                showSearchMode();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        // While a paged search load is in flight, back is consumed with no action. Otherwise an
        // open search panel is closed first, and only then does the superclass handle back.
        boolean result = true;
        if (!loading) {
            if (chatSearchPanel != null && chatSearchPanel.getVisibility() == View.VISIBLE) {
                showNormalMode();
            } else {
                result = super.onBackPressed();
            }
        }
        return result;
    }

    /**
     * The room is switched into search mode with the word before searchInRoom runs. The loading
     * overlay is shown through the handler, and the adapter is rebound because the active message
     * list can change with the mode.
     */
    protected void showSearchMode() {
        if (currentChatRoom != null) {
            currentChatRoom.setSearchMode(true, searchedText);
            chatSearchInput.setText(searchedText);
            chatSearchPanel.setVisibility(View.VISIBLE);
            uiHandler.obtainMessage(HANDLER_SHOW_HIDE_SEARCHING_NOTIFICATION, Boolean.TRUE).sendToTarget();
            currentChatRoom.searchInRoom();

            if (messagesAdapter != null) {
                messagesAdapter.setDataSource(currentChatRoom.getRoomActiveMessages());
                messagesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears loading and hides the list loader, so a later search can trigger scroll paging again.
     * It also restores the top bar and rebinds the adapter to the room's non-search list.
     */
    protected void showNormalMode() {
        startTopBarAnimation(false);
        chatSearchPanel.setVisibility(View.GONE);
        loading = false;
        listLoaderLayout.setVisibility(View.GONE);
        searchedText = null;
        if (currentChatRoom != null) {
            currentChatRoom.setSearchMode(false, null);

            if (messagesAdapter != null) {
                messagesAdapter.setDataSource(currentChatRoom.getRoomActiveMessages());
                messagesAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Codes handled by handleMessage. HANDLER_UPDATE_ONLINE_STATUS is posted by onPresenceChanged
     * but has no case in this class's handleMessage, which returns false for it.
     */
    protected static final int HANDLER_ENABLE_CHAT_COMPOSITION = 100;
    public static final int HANDLER_NOTIFY_ADAPTER = 101;
    protected static final int HANDLER_UPDATE_ONLINE_STATUS = 102;
    protected static final int HANDLER_REMOVE_MESSAGE = 103;
    protected static final int HANDLER_EDIT_MESSAGE = 104;
    protected static final int HANDLER_SHOW_HIDE_SEARCHING_NOTIFICATION = 105;
    private static final int HANDLER_ROLL_DOWN_LIST = 107;
    public static final int HANDLER_CHANGE_LIST_LOADER_VISIBILITY = 110;

    /**
     * Y of the first ACTION_MOVE in a gesture; 0 means not yet recorded, and ACTION_UP resets it.
     */
    private float motionEventStartY;
    /**
     * True from the moment a scroll-triggered search page is requested until
     * HANDLER_ROLL_DOWN_LIST repositions the list, or until showNormalMode. It blocks duplicate
     * page loads and back presses.
     */
    private boolean loading;


    /**
     * Needs mainView already inflated. Listeners registered here post to uiHandler, so the handler
     * is created before any of them.
     */
    protected void initViewComponents() {

        uiHandler = new Handler(Looper.getMainLooper(), this);

        loadingLayout = (LinearLayout) mainView.findViewById(R.id.loadingOverlay);

        roomMessages = (ListView) mainView.findViewById(R.id.messages_list);
        // In normal transcript mode, the list scrolls to the bottom on a data change only if the
        // last item is already visible.
        roomMessages.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);


        roomMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the active list before indexing. The long press
                // always returns true, so no click follows it.
                if (position < currentChatRoom.getRoomActiveMessages().size()) {
                    ServerMessage message = currentChatRoom.getRoomActiveMessages().get(position);
                    Utils.copyToClipboard(message.getSpecialData().getSourceText(), activity);
                }
                return true;
            }
        });

        roomMessages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Start Y is recorded only outside search mode.
                if (currentChatRoom != null && !currentChatRoom.isSearchMode()) {

                    float y = 0.0f;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            y = event.getY();
                            if (motionEventStartY == 0) {
                                motionEventStartY = y;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            motionEventStartY = 0.0f;
                            break;
                    }
                }
                // Forwarding each event to the list's own onTouchEvent keeps normal scrolling
                // working, even though the listener returns true and consumes the event.
                v.onTouchEvent(event);
                return true;
            }
        });

        roomMessages.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!loading && totalItemCount != 0) {
                    // A page is requested only in search mode, with the list scrolled to its first
                    // item and range a whole multiple of PAGINATION_RANGE. If PAGINATION_RANGE
                    // were 20, a range of 40 gives 0 and loads more, while a range of 35 leaves 15
                    // and loads nothing.
                    if (currentChatRoom != null && currentChatRoom.isSearchMode() && currentChatRoom.getRange() % Constants.PAGINATION_RANGE == 0 && firstVisibleItem == 0) {
                        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "will load from Scroll " + totalItemCount));
                        // The flag is set before searchInRoom so that further onScroll calls at
                        // the top fire no second request.
                        loading = true;
                        listLoaderLayout.setVisibility(View.VISIBLE);
                        currentChatRoom.searchInRoom();
                    }
                }
            }
        });

        chatTopButtonsLayout = (RelativeLayout) mainView.findViewById(R.id.chatTopButtonsBar);
        // Draws the top bar above the overlapping siblings in the RelativeLayout.
        chatTopButtonsLayout.bringToFront();
        chatEditTextMessage = (CustomEditText) mainView.findViewById(R.id.editTextChatMessage);
        chatButtonSendMessage = (Button) mainView.findViewById(R.id.buttonSendChatMessage);
        chatButtonSendMessage.setOnClickListener(this);
        chatTextViewHistory = (LinearLayout) mainView.findViewById(R.id.chatTextViewHistory);
        chatTextViewHistory.setOnClickListener(this);
        chatTextViewSearch = (LinearLayout) mainView.findViewById(R.id.chatTextViewSearch);
        chatTextViewSearch.setOnClickListener(this);

        chatTextViewTitle = (CustomTextView) mainView.findViewById(R.id.chatTextViewTitle);
        chatPickPhoto = (ImageView) mainView.findViewById(R.id.Chat_Pick_Photo_Btn);
        chatPickPhoto.setOnClickListener(this);
        chatSearchCloseImage = (ImageView) mainView.findViewById(R.id.Chat_Search_Close_Image);
        chatSearchCloseImage.setOnClickListener(this);
        chatSearchInput = (CustomTextView) mainView.findViewById(R.id.Chat_Search_Input);
        chatSearchPanel = (LinearLayout) mainView.findViewById(R.id.Chat_Search_Panel);
        chatSearchPanel.setOnClickListener(this);

        sendingLayout = (LinearLayout) mainView.findViewById(R.id.Chat_Sending_Layout);

        chatMessagesMainlayout = (RelativeLayout) mainView.findViewById(R.id.chatMessagesMainLayout);
        // Animates the visibility changes of children such as the search panel and the sending
        // layout.
        chatMessagesMainlayout.setLayoutTransition(new LayoutTransition());

        listLoaderLayout = (LinearLayout) mainView.findViewById(R.id.loader);


        // Runs last because the handler callbacks use the send button, photo button and sending
        // layout looked up above.
        initRequestHandlers();

    }

    /**
     * Only toggles visibility: true hides the bar and false shows it, and nothing changes when the
     * bar is already in the requested state.
     */
    protected void startTopBarAnimation(boolean hide) {
        if (hide) {
            if (chatTopButtonsLayout.getVisibility() == View.VISIBLE) {
                chatTopButtonsLayout.setVisibility(View.GONE);
            }
        } else {
            if (chatTopButtonsLayout.getVisibility() == View.GONE) {
                chatTopButtonsLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Posts {"text": chatMessage} as a UTF-8 entity with an empty extra-header array, and clears
     * the box before the request starts. sendMessageHandler then drives the UI through start,
     * success and failure.
     */
    protected void sendStringMessage() {
        JSONObject json = new JSONObject();
        try {
            json.put("text", chatMessage);
            chatEditTextMessage.setText("");
            MAHttpClientManager.doPostAsyncEntity(getSendMessageLink(), new StringEntity(json.toString(), "UTF-8"), sendMessageHandler, new HeadersManager.ADDITION_HEADER[0]);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void sendImage() {
        // The upload is multipart, with imageFile in a part named "file" typed image/jpg. The URL
        // is formatted from the target type, the target id and the current time in milliseconds.
        RequestParams params = new RequestParams();

        try {
            params.put("file", imageFile, "image/jpg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        MAHttpClientManager.doPostAsync(String.format(resources.getString(R.string.no_translate_fileTransfers), getTaragetType(), getTargetId(), System.currentTimeMillis()), params, sendImageHandler, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2, HeadersManager.ADDITION_HEADER.NO_CONTENT_TYPE);
        // Starting an upload always drops the screen out of search mode.
        showNormalMode();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cached here because hideKeyboard needs it and runs only after attachment.
        imputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    }

    protected void hideKeyboard() {
        // Hides the soft keyboard and also clears any error still showing on the edit box.
        imputMethodManager.hideSoftInputFromWindow(chatEditTextMessage.getWindowToken(), 0);
        chatEditTextMessage.setError(null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        // Messages that arrive after the fragment is removed or detached are ignored and reported
        // as unhandled.
        if (isAdded() && !isDetached()) {
            switch (msg.what) {
                case HANDLER_ENABLE_CHAT_COMPOSITION:
                    // Ends a send or upload: re-enables composing, hides the sending strip,
                    // dismisses the UI freezer shown by sendImageHandler, and hides the loading
                    // overlay.
                    chatButtonSendMessage.setEnabled(true);
                    sendingLayout.setVisibility(View.GONE);
                    chatPickPhoto.setEnabled(true);
                    mainHandler.dismissUIFreezer();

                    uiHandler.obtainMessage(HANDLER_SHOW_HIDE_SEARCHING_NOTIFICATION, Boolean.FALSE).sendToTarget();
                    handled = true;
                    break;
                case HANDLER_CHANGE_LIST_LOADER_VISIBILITY:
                    final boolean visible = (boolean) msg.obj;
                    logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "called HANDLER_CHANGE_LIST_LOADER_VISIBILITY " + visible));
                    // The visibility change is applied 300 ms later. The boolean is copied into a
                    // final local so the runnable reads the value this message carried.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listLoaderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                            logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "listLoaderLayout " + listLoaderLayout.getVisibility()));
                        }
                    }, 300);
                    handled = true;
                    break;
                case HANDLER_NOTIFY_ADAPTER:
                    if (messagesAdapter != null) {
                        messagesAdapter.notifyDataSetChanged();
                    }
                    uiHandler.obtainMessage(HANDLER_SHOW_HIDE_SEARCHING_NOTIFICATION, Boolean.FALSE).sendToTarget();
                    handled = true;
                    break;
                case HANDLER_REMOVE_MESSAGE:
                    // The payload is the deleted message id. The list refreshes only when
                    // Utils.removeMessage reports a change, and this path expects both the room
                    // and the adapter to exist.
                    if (Utils.removeMessage((Integer) msg.obj, currentChatRoom.getRoomMessages())) {
                        messagesAdapter.notifyDataSetChanged();
                    }
                    handled = true;
                    break;
                case HANDLER_EDIT_MESSAGE:
                    if (currentChatRoom != null) {
                        // The payload is a ServerMessage parsed in onUpdateMessage; the list
                        // redraws only when Utils.updateMessage reports a change.
                        if (Utils.updateMessage((ServerMessage) msg.obj, currentChatRoom.getRoomMessages())) {
                            if (messagesAdapter != null) {
                                messagesAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case HANDLER_SHOW_HIDE_SEARCHING_NOTIFICATION:
                    if ((boolean) msg.obj) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                    }
                    handled = true;
                    break;
                case HANDLER_ROLL_DOWN_LIST:
                    if (currentChatRoom != null && currentChatRoom.isSearchMode()) {
                        if (messagesAdapter != null) {
                            messagesAdapter.notifyDataSetChanged();
                        }
                        // Counts the rows the last page added: the remainder of range, or a full
                        // page when the remainder is 0. With PAGINATION_RANGE 20, range 45 gives 5
                        // and range 40 gives 20.
                        int itemToSelect = currentChatRoom.getRange() % Constants.PAGINATION_RANGE;
                        final int index = roomMessages.getFirstVisiblePosition();
                        if (itemToSelect == 0) {
                            itemToSelect = Constants.PAGINATION_RANGE;
                        }
                        // Moving the selection down by the added count, at the old pixel offset of
                        // the first child, keeps the row the user was looking at in place when new
                        // rows appear above it. From position 0 with 5 added, the target is 5.
                        final int index2 = index + itemToSelect;

                        View v = roomMessages.getChildAt(0);
                        final int top = (v == null) ? 0 : v.getTop();

                        // Posted so the selection applies after the list has laid out the
                        // refreshed data; loading is cleared only then, together with both
                        // loaders.
                        roomMessages.post(new Runnable() {
                            @Override
                            public void run() {
                                logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "inRUN"));
                                roomMessages.setSelectionFromTop(index2, top);
                                loading = false;
                                uiHandler.obtainMessage(HANDLER_CHANGE_LIST_LOADER_VISIBILITY, Boolean.FALSE).sendToTarget();
                                uiHandler.obtainMessage(HANDLER_SHOW_HIDE_SEARCHING_NOTIFICATION, Boolean.FALSE).sendToTarget();
                            }
                        });
                    }
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onClick(View v) {
        // The superclass handles its own clicks first, then this switch dispatches by view id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.Chat_Pick_Photo_Btn:
                showPickImageLayer();
                break;
            case R.id.buttonSendChatMessage:
                chatMessage = chatEditTextMessage.getText().toString();
                // An empty or blank message is not sent; the box is focused and shows an error for
                // a 3000 ms timer instead.
                if (StringUtils.isNullOrEmpty(chatMessage) || StringUtils.isBlank(chatMessage)) {
                    chatEditTextMessage.requestFocus();
                    chatEditTextMessage.setError(stringManager.getStringByResID(R.string.editTextErrorNotEmpty));
                    if (disableErrorThread == null || !disableErrorThread.isAlive()) {
                        disableErrorThread = new DisableEditTextErrorManager(uiHandler, chatEditTextMessage);
                        disableErrorThread.setTime(3000);
                        disableErrorThread.start();
                    } else {
                        disableErrorThread.setTime(3000);
                    }
                } else {
                    sendStringMessage();
                }
                break;
            case R.id.chatTextViewHistory:
                showHistory();
                break;
            case R.id.chatTextViewSearch:
                showSearch();
                break;
            case R.id.Chat_Search_Panel:
                // Tapping the panel that shows the current word reopens the search screen,
                // prefilled with that word.
                showSearch();
                break;
            case R.id.Chat_Search_Close_Image:
                showNormalMode();
                break;

        }
    }

    /**
     * Only builds the intent; the subclass adds its extras and starts the activity.
     */
    private void showHistory() {
        Intent in = new Intent(activity, HistoryActivity.class);
        addCustomExtrasForAndStartInent(in);
    }

    protected abstract void addCustomExtrasForAndStartInent(Intent in);

    @Override
    protected void showPickImageLayer() {
        super.showPickImageLayer();
        // The keyboard is hidden after the picker layer is shown so it does not cover the layer.
        hideKeyboard();
    }

    private void showSearch() {
        Intent intent = new Intent(activity, SearchListActivity.class);
        // Passes the room id and the current word, using "" when there is none. The result comes
        // back through onActivityResult under SEARCH_REQUEST_CODE.
        intent.putExtra(SearchListActivity.ROOM_ID_PARAM, currentChatRoom.getRoom().getRoomID());
        intent.putExtra(SearchListActivity.SEARCH_WORD_PARAM, searchedText == null ? "" : searchedText);
        addCustomExtrasForSearchIntent(intent);
        startActivityForResult(intent, Constants.SEARCH_REQUEST_CODE);

    }

    protected abstract void addCustomExtrasForSearchIntent(Intent intent);


    protected abstract String getTaragetType();

    protected abstract String getTargetId();

    protected abstract String getSendMessageLink();

    protected abstract NoDublicatingCoppyOnArrayList<ServerMessage> getMessagesList();

    @Override
    public void onMessageReceived(String message, Map<?, ?> headers) {
        logger.writeLog(new LogObject(getClass(), true, "message " + message));

        // The "x-type" header selects the action: FeedItem.Delete and FeedItem.Update return
        // early, and any other value is treated as a new message. Without the header the message
        // is only logged.
        Object obj = headers.get("x-type");
        String headValue;
        if (obj != null) {
            headValue = (String) obj;
            switch (headValue) {
                case "FeedItem.Delete":
                    onDeleteMessage(message, headers);
                    return;
                case "FeedItem.Update":
                    onUpdateMessage(message, headers);
                    return;
            }

            onNewMessage(message, headers);
        }
    }


    @Override
    public void onPrivateMessageReceived(String message, Map<?, ?> headers) {

    }

    @Override
    public void onPresenceChanged(String message, Map<?, ?> headers) {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "Presence message " + message));
        try {
            // The payload holds "online" and "offline" arrays of user ids. A parse error skips the
            // status changes, but the participants are still sorted and
            // HANDLER_UPDATE_ONLINE_STATUS is still posted.
            JSONObject messageJson = new JSONObject(message);
            updateOnlineStatus(messageJson.optJSONArray("online"), true);
            updateOnlineStatus(messageJson.optJSONArray("offline"), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (currentChatRoom != null) {
            currentChatRoom.sortParticipants();
        }
        uiHandler.obtainMessage(HANDLER_UPDATE_ONLINE_STATUS).sendToTarget();
    }

    protected void updateOnlineStatus(JSONArray optJSONArray, boolean online) {
        // A null array does nothing. Entries that are not ints read as -1 and are skipped, so [5,
        // "x"] updates only user 5. Only the first participant with a matching id changes, and
        // each id scans the whole participant list.
        if (optJSONArray != null) {
            int length = optJSONArray.length();
            for (int i = 0; i < length; i++) {
                int clientId = optJSONArray.optInt(i, -1);
                if (clientId != -1) {
                    for (RoomUser roomUser : currentChatRoom.getRoomParticipants()) {
                        if (roomUser.getUserID() == clientId) {
                            roomUser.setOnline(online);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onErrorReceived(String message, Map<?, ?> headers) {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.ERROR, "STOMP ERRROR " + message));
    }

    @Override
    public void onStompConnected(Exception result) {
    }

    @Override
    public void connectionLost(Exception ex) {

    }


    @Override
    public RoomUser getUserById(int userID) {
        // Both overloads delegate to currentChatRoom without a null check.
        return currentChatRoom.getUserById(userID);
    }

    @Override
    public RoomUser getUserById(int userID, boolean addToParticipants) {
        return currentChatRoom.getUserById(userID, addToParticipants);
    }


    @Override
    protected void initRequestHandlers() {
        // Upload handler: its start hook freezes the UI, and that freezer is dismissed only by the
        // HANDLER_ENABLE_CHAT_COMPOSITION case.
        sendImageHandler = new MAJsonAsyncResponseHandler<String>(mainHandler) {
            @Override
            public void onTaskStart() {
                sentMessageID = -1;
                mainHandler.showUIFreezer();
            }

            @Override
            public void onTaskFinish() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onSucces sendImage"));
                JSONObject json;
                try {
                    json = new JSONObject(response);
                    // The id is read from "messageId". If the key is missing, the JSONException is
                    // printed and no checker thread starts.
                    sentMessageID = json.getInt("messageId");
                    sentMessageChecker = new Thread(new MessageCheckerRunnable(uiHandler, sentMessageID, getMessagesList()));
                    sentMessageChecker.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "onFailure sendImage " + failureMessage + " " + statusCode));
                onSendImageFailed(statusCode, headers, throwable, failureMessage);
            }

            @Override
            protected String parseResponse(InputStream rawJsonData) throws Throwable {
                // The whole response body becomes a String, which onSuccess parses as JSON.
                return new String(Utils.processResponse(rawJsonData));
            }
        };


        // Text send handler: its start hook disables the send and photo buttons and shows the
        // sending strip until HANDLER_ENABLE_CHAT_COMPOSITION arrives.
        sendMessageHandler = new MAJsonAsyncResponseHandler<Integer>(mainHandler) {
            @Override
            public void onTaskStart() {
                sentMessageID = -1;
                chatButtonSendMessage.setEnabled(false);
                sendingLayout.setVisibility(View.VISIBLE);
                chatPickPhoto.setEnabled(false);
            }

            @Override
            public void onTaskFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, Integer response) {
                sentMessageID = response;
                sentMessageChecker = new Thread(new MessageCheckerRunnable(uiHandler, sentMessageID, getMessagesList()));
                sentMessageChecker.start();
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, final Throwable throwable, final String failureMessage) {
                // The positive button appears only in the retry dialog and resends chatMessage.
                // Any other button dismisses the dialogs and re-enables composing.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                mainHandler.dismissAll();
                                sendStringMessage();
                                break;
                            default:
                                mainHandler.dismissAll();
                                uiHandler.obtainMessage(HANDLER_ENABLE_CHAT_COMPOSITION).sendToTarget();
                                break;
                        }
                    }
                };
                AlertDialogObject object;
                // A SocketException gets a retry dialog; any other failure gets an error dialog
                // whose only button is Close.
                if (throwable instanceof SocketException) {
                    object = AlertObjectUtils.getObjectOfRetry(listener);
                } else {
                    object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, listener));
                }
                logger.writeLog(new LogObject(FragmentChat.class, throwable, true, LogObject.LOG_MODE.ERROR, "fail " + failureMessage));

                mainHandler.showAlert(object);
            }

            @Override
            protected Integer parseResponse(InputStream rawJsonData) throws Throwable {
                // Reads the value of the response object's first property as an int and ignores
                // that property's name, so {"id": 42} yields 42. The reader is closed in finally.
                Integer result = null;
                JsonReader reader = null;
                try {
                    reader = Utils.openReaderSafe(rawJsonData);
                    reader.beginObject();
                    reader.nextName();
                    result = reader.nextInt();
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                } finally {
                    Utils.closeJsonReaderSafe(reader);
                }
                return result;
            }

        };

    }


    @Override
    public void onRoomFetched() {
        logger.writeLog(new LogObject(FragmentChatMain.class, true, LogObject.LOG_MODE.INFO, "onRoomFetched "));

        // The adapter is created on the first fetch and rebound to the room's active list on later
        // ones, then the loading overlay is hidden.
        if (messagesAdapter == null) {
            messagesAdapter = new RoomMessagesAdapter(activity, R.layout.fragment_main_message_list_item_text, currentChatRoom.getRoomActiveMessages(), this);
            roomMessages.setAdapter(messagesAdapter);
        } else {
            messagesAdapter.setDataSource(currentChatRoom.getRoomActiveMessages());
            messagesAdapter.notifyDataSetChanged();
        }

        uiHandler.obtainMessage(HANDLER_SHOW_HIDE_SEARCHING_NOTIFICATION, Boolean.FALSE).sendToTarget();

    }

    @Override
    public void onUpdateMessage(String message, Map<?, ?> headers) {
        JsonReader reader = null;
        ServerMessage mess;

        try {
            // Parsing runs on the calling thread, using the room's isPM flag and the room itself.
            // The change is applied on the UI thread through HANDLER_EDIT_MESSAGE.
            reader = Utils.openReaderSafe(new StringReader(message));
            mess = new ServerMessage(reader, currentChatRoom.isPM(), currentChatRoom);
            uiHandler.obtainMessage(HANDLER_EDIT_MESSAGE, mess).sendToTarget();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeJsonReaderSafe(reader);
        }
    }

    @Override
    public void onDeleteMessage(String message, Map<?, ?> headers) {
        JSONObject messageJson;
        try {
            messageJson = new JSONObject(message);
            // Only the "id" field is read and posted; a missing or non-int id is printed and
            // ignored.
            uiHandler.obtainMessage(HANDLER_REMOVE_MESSAGE, Integer.valueOf(messageJson.getInt("id"))).sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdditionalDataFetched() {
        // Fired when another search page arrives; HANDLER_ROLL_DOWN_LIST redraws the list and
        // restores the reading position.
        uiHandler.obtainMessage(HANDLER_ROLL_DOWN_LIST).sendToTarget();
    }

    @Override
    public void onWebPartLoaded() {
        if (messagesAdapter != null) {
            // Unlike the other refreshes, this one notifies the adapter directly instead of going
            // through uiHandler.
            messagesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateTexts() {
        super.updateTexts();
        // Reapplies the hint, button labels, room language, each message's text and the title in
        // the current language. A blank room name is shown as an empty title.
        stringManager.setHintTextToView(chatEditTextMessage, R.string.enterMessage);
        stringManager.setTextToView((CustomTextView) chatTextViewHistory.findViewById(R.id.Chat_History_Text), R.string.history);
        stringManager.setTextToView((CustomTextView) chatTextViewSearch.findViewById(R.id.Chat_Search_Text), R.string.search);

        if (currentChatRoom != null) {
            currentChatRoom.getRoom().changeLanguage(stringManager.getCurrentLanguage());

            for (ServerMessage sm : currentChatRoom.getRoomMessages()) {
                sm.getSpecialData().updateMessageText();
            }
            String roomName = currentChatRoom.getRoom().getText();
            stringManager.setTextToView(chatTextViewTitle, StringUtils.isBlank(roomName) ? "" : roomName);
        }

        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
    }

}
