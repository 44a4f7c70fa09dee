/*
 * Loads and holds the data for one chat room: its participants, its message history and
 * text-search results, and reports progress to a GetRoomInfoInteractionListener. initRoomData must
 * run first, because it creates the main-looper handler that the network callbacks need.
 * changeRoom then fetches the participant ids. Success starts the message page request, and once
 * that is stored, posted handler messages notify the listener and request profiles for every known
 * user in one batch. Users met elsewhere but missing from the participant response are kept in a
 * separate not-listed list, and getUserById searches both lists. release detaches the listener and
 * handler, cancels the latest request and empties all lists in place.
 */
package pro.obmetix.app.objects;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;

import com.loopj.android.http.interfaces.IRequestHandle;

import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;
import ctb.utils.com.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.MainApplication;
import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.managers.MainUIHandler;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerRoom;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.CollectionsUtil;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.ParticipantsSortComparator;
import pro.obmetix.app.util.Utils;

/**
 * Implements the ServerMessage listener interface, and ServerMessage objects built here receive
 * this instance, so authors can be resolved through getUserById. The protected members and the
 * overridable getMessagesLink, getSearchBody and isPM let a subclass change the message source and
 * the search request.
 */
public class ChatDataBranch implements ServerMessage.ServerMessageInteractionListener {
    /**
     * Key of the batch profile request body; its value is a comma-separated id string such as
     * "7,3,5", not a JSON array.
     */
    private static final String PARAM_ID = "UserIds";
    private static final String TAG_RATINGS = "ratings";
    /**
     * Keys inside the participants response's _embedded object; each names an array of user
     * objects, and the array decides the online flag given to each user.
     */
    private static final String TAG_ONLINE = "online";
    private static final String TAG_OFFLINE = "offline";
    private static final String TAG_USER_ID = "userId";
    /**
     * Search request template: %1$s takes the already escaped search text inside existing quotes,
     * %2$s takes the room id as a bare JSON number, and results are asked for in descending id
     * order.
     */
    protected static final String ROOM_SEARCH_REQUEST = "{\"Provider\": \"FeedItems\",\"Query\":{\"Filters\":[{\"Name\": \"ContainsAnyText\",\"Data\": \"%1$s\"},{\"Name\":\"RoomId\",\"Data\":%2$s},{\"Name\":\"SortById\",\"Data\":{\"IsDescending\":true}}]}}";
    /**
     * Same request shape for the private-message provider, filtered by user id instead of room id;
     * getSearchBody in this class uses the room template only.
     */
    protected static final String PM_SEARCH_REQUEST = "{\"Provider\": \"PrivateMessages\",\"Query\":{\"Filters\":[{\"Name\": \"ContainsAnyText\",\"Data\": \"%1$s\"},{\"Name\":\"UserId\",\"Data\":%2$s},{\"Name\":\"SortById\",\"Data\":{\"IsDescending\":true}}]}}";
    protected static final String TAG_EMBEDDED = "_embedded";
    protected static final String TAG_ITEMS = "items";
    /**
     * Number of search results loaded so far. It is sent as the paging value with each search
     * request, and its remainder by Constants.PAGINATION_RANGE is the end-of-results test;
     * setSearchMode resets it to 0 whenever the search changes.
     */
    private int range = 0;
    private boolean searchMode;
    protected String searchString;
    /**
     * Users from the participants response plus users promoted by getUserById; re-sorted with
     * roomparticipantsComparator after the profile batch and after each promotion.
     */
    protected NoDublicatingArrayList<RoomUser> roomParticipants;
    /**
     * Users found by id but absent from the participants response; they are not shown as
     * participants, yet their ids go into the batch profile request first.
     */
    private NoDublicatingArrayList<RoomUser> notListedParticipants;
    /**
     * Room history filled by getMessagesFromServer and addMessageToRoom; its emptiness also
     * decides whether getUserById sends single-user profile requests.
     */
    private NoDublicatingCoppyOnArrayList<ServerMessage> roomMessages;
    /**
     * Search hits, kept apart from the room history, so leaving search mode shows the history as
     * it was.
     */
    private NoDublicatingCoppyOnArrayList<ServerMessage> searchResults;
    /**
     * Set to null by release; the callbacks check it before calling, so nothing reaches a detached
     * screen.
     */
    private GetRoomInfoInteractionListener listener;

    private ParticipantsSortComparator roomparticipantsComparator;
    /**
     * Shared handler given to every response handler and used to show the error dialogs and to
     * dismiss the current UI before a retry.
     */
    private MainUIHandler mainHandler = MainUIHandler.getInstance();

    protected LeftDrawerRoom room;
    /**
     * Created by initRoomData and set to null by release. While it is null, getRoomData's success
     * drops the response, and the notices posted by getUsersInfo and messageFetchingDone are not
     * sent.
     */
    private Handler uiHandler;
    private AppLogs logger;
    /**
     * Handle of the most recently started request; each new request overwrites it, so release
     * cancels only the latest one, and getUsersInfo's failure check reads the latest one too.
     */
    private IRequestHandle activeHandle;

    /**
     * Only creates empty lists and helpers; no network work starts until initRoomData and
     * changeRoom are called.
     */
    public ChatDataBranch(GetRoomInfoInteractionListener listener) {
        this.listener = listener;
        logger = AppLogs.getInstance(Constants.MAX_APP_LOGS_LIST);
        roomparticipantsComparator = new ParticipantsSortComparator();
        roomParticipants = new NoDublicatingArrayList<>();
        roomMessages = new NoDublicatingCoppyOnArrayList<>();
        notListedParticipants = new NoDublicatingArrayList<>();
        searchResults = new NoDublicatingCoppyOnArrayList<>();
    }

    /**
     * Builds the main-looper handler that turns the three Constants codes into listener calls or
     * the batch profile request; calling it again replaces the handler, and release drops it.
     */
    public void initRoomData(){
        uiHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Codes used here: room data fetched tells the listener the room is loaded, parsed
                // participants starts the batch profile request, and participants data fetched
                // reports participants added or re-sorted. The handler runs on the main looper, so
                // listener calls happen on the UI thread.
                switch (msg.what) {
                    case Constants.HANDLER_PARTICIPANTS_DATA_FETCHED:
                        if (listener != null) {
                            listener.allParticipantsAdded();
                        }
                        break;
                    case Constants.HANDLER_MESSAGE_ROOM_DATA_FETCHED:
                        logger.writeLog(new LogObject(this.getClass(), true, LogObject.LOG_MODE.INFO, "HANDLER_MESSAGE_ROOM_DATA_FETCHED " + listener));
                        if (listener != null) {
                            listener.onRoomFetched();
                        }
                        break;
                    case Constants.HANDLER_PARSED_PARTICIPANTS_SHORT_DATA:
                        // Not-listed users come first, then participants, each followed by a
                        // comma. For example, not-listed [7] and participants [3, 5] give
                        // "7,3,5,", and the final comma is cut to leave "7,3,5".
                        StringBuilder builder = new StringBuilder();
                        int size = roomParticipants == null ? 0 : roomParticipants.size();
                        size = size + (notListedParticipants == null ? 0 : notListedParticipants.size());
                        // With no users at all, no request is sent, and the check also keeps the
                        // last-comma cut from running on an empty builder.
                        if (size != 0) {
                            for (RoomUser user : notListedParticipants) {
                                builder.append(user.getUserID());
                                builder.append(",");
                            }
                            for (RoomUser user : roomParticipants) {
                                builder.append(user.getUserID());
                                builder.append(",");
                            }
                            builder.replace(builder.length()-1, builder.length(), new String());
                            getUsersInfo(builder.toString());
                        }
                }
            }
        };
    }

    /**
     * Requests the participant ids of the current room with the compat-version header; room must
     * already be set, which changeRoom does just before calling this.
     */
    private void getRoomData() {
        activeHandle = MAHttpClientManager.doGetAsync(MAHttpClientManager.getStringLink(R.string.no_translate_room_participants, String.valueOf(room.getRoomID())), null, new MAJsonAsyncResponseHandler<NoDublicatingArrayList<RoomUser>>(mainHandler) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, NoDublicatingArrayList<RoomUser> response) {
                // A released branch, or one whose initRoomData never ran, ignores the response,
                // and the message request is not started.
                if (uiHandler != null && listener != null) {
                    // The else path skips the message request and reports the room as fetched
                    // straight away.
                    if (roomParticipants != null) {
                        roomParticipants.addAll(response);
                        getMessagesFromServer();
                    } else {
                        uiHandler.obtainMessage(Constants.HANDLER_MESSAGE_ROOM_DATA_FETCHED).sendToTarget();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                // The positive button repeats the participants request; any other button ends the
                // app through MainApplication.killApp.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                getRoomData();
                                break;
                            default:
                                MainApplication.killApp();
                                break;
                        }
                    }
                };

                AlertDialogObject object;
                // Socket errors get the retry dialog. Other errors get a request-error dialog
                // whose Close button is negative, so it falls to the default branch and ends the
                // app.
                if (throwable instanceof SocketException) {
                    object = AlertObjectUtils.getObjectOfRetry(dialogClickListener);
                } else {
                    object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, dialogClickListener));

                }
                logger.writeLog(new LogObject(this.getClass(), throwable, true, LogObject.LOG_MODE.ERROR, "onFailure get participants id"));
                mainHandler.showAlert(object);
            }

            @Override
            protected NoDublicatingArrayList<RoomUser> parseResponse(InputStream rawJsonData) throws Throwable {
                // Expects an object whose _embedded key holds the online and offline arrays; other
                // keys at either level are skipped, and an encoding failure returns the users
                // collected so far.
                NoDublicatingArrayList<RoomUser> roomUsers = new NoDublicatingArrayList<>();
                JsonReader reader = null;
                try {
                    reader = new JsonReader(new InputStreamReader(rawJsonData, "UTF-8"));
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String token = reader.nextName();
                        if (token.equalsIgnoreCase(TAG_EMBEDDED)) {
                            reader.beginObject();
                            CopyOnWriteArrayList<RoomUser> offline = new CopyOnWriteArrayList<>();
                            CopyOnWriteArrayList<RoomUser> online = new CopyOnWriteArrayList<>();
                            while (reader.peek() != JsonToken.END_OBJECT) {
                                String name = reader.nextName();
                                if (name.equalsIgnoreCase(TAG_OFFLINE)) {
                                    parseUsersArray(reader, offline, false);
                                } else if (name.equalsIgnoreCase(TAG_ONLINE)) {
                                    parseUsersArray(reader, online, true);
                                } else {
                                    reader.skipValue();
                                }
                            }
                            // Online users are added before offline ones, so they come first in
                            // the list that onSuccess appends to the participants.
                            roomUsers.addAll(online);
                            roomUsers.addAll(offline);
                            reader.endObject();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } catch (UnsupportedEncodingException e) {
                    //ignore
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return roomUsers;
            }

            // Each array entry must be an object. Its userId field creates a RoomUser with the
            // flag of the array it came from, and its other fields are skipped, so an entry
            // without userId adds nothing.
            private void parseUsersArray(JsonReader reader, CopyOnWriteArrayList<RoomUser> users, boolean isOnline) throws IOException {
                reader.beginArray();
                while (reader.peek() != JsonToken.END_ARRAY) {
                    RoomUser user;
                    reader.beginObject();
                    while (reader.peek() != JsonToken.END_OBJECT) {
                        String name = reader.nextName();
                        if (name.equalsIgnoreCase(TAG_USER_ID)) {
                            user = new RoomUser(isOnline, reader.nextInt());
                            users.add(user);
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                reader.endArray();
            }

            @Override
            public void onTaskStart() {
                logger.writeLog(new LogObject(ChatDataBranch.class, true, LogObject.LOG_MODE.INFO, "onTaskStart getRoomData [ " + room.getRoomID()));
            }

            @Override
            public void onTaskFinish() {
                logger.writeLog(new LogObject(ChatDataBranch.class, true, LogObject.LOG_MODE.INFO, "onTaskFinish getRoomData [ " + room.getRoomID()));
            }
        }, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
    }

    /**
     * Posts the ids to the batch profile endpoint and writes the returned fields into the matching
     * RoomUser objects. Called with the full list from the handler, and with a single id from
     * getUserById and addMessageToRoom.
     */
    private void getUsersInfo(String userIds) {
        logger.writeLog(new LogObject(this.getClass(), true, LogObject.LOG_MODE.DEBUG, "getUsersInfo "));
        JSONObject json = new JSONObject();
        try {
            json.put(PARAM_ID, userIds);
            activeHandle = MAHttpClientManager.doPostAsyncEntity(R.string.no_translate_profile_info_batch, new StringEntity(json.toString(), "UTF-8"), new MAJsonAsyncResponseHandler<Boolean>(mainHandler) {
                @Override
                public void onTaskStart() {
                    logger.writeLog(new LogObject(ChatDataBranch.class, true, LogObject.LOG_MODE.INFO, "onTaskStart getUsersInfo [" + room.getRoomID()));
                }

                @Override
                public void onTaskFinish() {
                    logger.writeLog(new LogObject(ChatDataBranch.class, true, LogObject.LOG_MODE.INFO, "onTaskFinish getUsersInfo [" + room.getRoomID()));
                    // Runs after both success and failure, so the room-fetched notice is posted
                    // even when profiles could not be loaded.
                    if (uiHandler != null) {
                        uiHandler.obtainMessage(Constants.HANDLER_MESSAGE_ROOM_DATA_FETCHED).sendToTarget();
                    }
                }


                @Override
                protected Boolean parseResponse(InputStream rawJsonData) throws Throwable {
                    JsonReader reader = null;
                    Boolean result = false;
                    try {
                        reader = new JsonReader(new InputStreamReader(rawJsonData, "UTF-8"));
                        reader.beginObject();
                        // The result turns true as soon as the top-level object opens, so any
                        // well-formed body counts as success, even one carrying an error key.
                        result = true;
                        while (reader.hasNext()) {
                            String tag = reader.nextName();
                            if (tag.equalsIgnoreCase("status")) {
                                logger.writeLog(new LogObject(ChatDataBranch.class, true, "status " + reader.nextString()));
                            } else if (tag.equalsIgnoreCase("error")) {
                                logger.writeLog(new LogObject(ChatDataBranch.class, true, "error " + reader.nextString()));
                            } else {
                                // Any key other than status or error is read as an array of
                                // profile objects.
                                reader.beginArray();
                                while (reader.peek() != JsonToken.END_ARRAY) {
                                    String name = null;
                                    String company = null;
                                    String job = null;
                                    // userID stays 0 when an entry has no userId field, and the
                                    // fields are then written to the user with id 0.
                                    int userID = 0;
                                    UserRating ratings = null;
                                    reader.beginObject();
                                    while (reader.peek() != JsonToken.END_OBJECT) {
                                        tag = reader.nextName();
                                        if (tag.equalsIgnoreCase(TAG_RATINGS)) {
                                            ratings = new UserRating(reader);
                                        } else if (tag.equalsIgnoreCase("company")) {
                                            company = reader.nextString();
                                        } else if (tag.equalsIgnoreCase("fullName")) {
                                            name = reader.nextString();
                                        } else if (tag.equalsIgnoreCase("job")) {
                                            job = reader.nextString();
                                        } else if (tag.equalsIgnoreCase(TAG_USER_ID)) {
                                            userID = reader.nextInt();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                    // Returns the existing user, or creates an unknown id in the
                                    // not-listed list; during this parse, roomMessages decides
                                    // whether that creation sends a further single-user request.
                                    RoomUser user = getUserById(userID);
                                    // The client id is kept from the existing user; only the
                                    // profile fields and the id are replaced.
                                    user.updateUser(user.getClientID(), company, name, job, userID);
                                    user.setRatings(ratings);
                                }
                                reader.endArray();
                            }
                        }
                        reader.endObject();
                    } catch (UnsupportedEncodingException e) {
                        //ignore
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                    return result;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, Boolean response) {
                    if (response) {
                        // Participants are re-sorted once profile fields are filled in, and then
                        // HANDLER_PARTICIPANTS_DATA_FETCHED lets the listener redraw.
                        sortParticipants();
                        if (uiHandler != null) {
                            uiHandler.obtainMessage(Constants.HANDLER_PARTICIPANTS_DATA_FETCHED).sendToTarget();
                        }
                    } else {
                        logger.writeLog(new LogObject(this.getClass(), true, "trouble with user info batch"));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                    // No dialog appears after release or when the latest request was cancelled, so
                    // the cancellation done by release stays silent.
                    if (listener != null && uiHandler != null && (activeHandle == null || !activeHandle.isCancelled())) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        mainHandler.obtainMessage(Constants.DISMIS_ANY_UI).sendToTarget();
                                        if (uiHandler != null) {
                                            // Retry posts HANDLER_PARSED_PARTICIPANTS_SHORT_DATA
                                            // instead of resending the old ids, so the list is
                                            // rebuilt from both current user lists.
                                            uiHandler.obtainMessage(Constants.HANDLER_PARSED_PARTICIPANTS_SHORT_DATA).sendToTarget();
                                        }
                                        break;
                                    default:
                                        MainApplication.killApp();
                                        break;
                                }
                            }
                        };

                        AlertDialogObject object;
                        if (throwable instanceof SocketException) {
                            object = AlertObjectUtils.getObjectOfRetry(dialogClickListener);
                        } else {
                            object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, dialogClickListener));

                        }
                        logger.writeLog(new LogObject(this.getClass(), throwable, true, LogObject.LOG_MODE.ERROR, "onFailure getUsersInfo "));
                        mainHandler.showAlert(object);
                    }
                }


            }, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
        } catch (JSONException e) {
            // When the body cannot be built, only a stack trace is printed; no request is sent, so
            // no room-fetched notice follows.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads one page of room messages from getMessagesLink, stores them, then calls
     * messageFetchingDone to notify the listener and start the profile batch; the retry dialog
     * calls it again.
     */
    protected void getMessagesFromServer() {
        logger.writeLog(new LogObject(this.getClass(), true, LogObject.LOG_MODE.DEBUG, "getMessagesFromServer"));
        activeHandle = MAHttpClientManager.doGetAsync(getMessagesLink(), null, new MAJsonAsyncResponseHandler<ArrayList<ServerMessage>>(mainHandler) {

            @Override
            public void onTaskStart() {
                logger.writeLog(new LogObject(ChatDataBranch.class, true, LogObject.LOG_MODE.INFO, "onTaskStart getMessagesFromServer [ " + room.getRoomID()));
            }

            @Override
            public void onTaskFinish() {
                logger.writeLog(new LogObject(ChatDataBranch.class, true, LogObject.LOG_MODE.INFO, "onTaskFinish getMessagesFromServer [ " + room.getRoomID()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, ArrayList<ServerMessage> response) {
                // Messages are added only after parsing has finished, so on the first load
                // roomMessages is still empty while the ServerMessage constructors run.
                for (ServerMessage mess : response) {
                    addMessage(mess);
                }
                messageFetchingDone();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {

                // The positive button dismisses the dialog and repeats the message request; any
                // other button ends the app.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                mainHandler.obtainMessage(Constants.DISMIS_ANY_UI).sendToTarget();
                                getMessagesFromServer();
                                break;
                            default:
                                MainApplication.killApp();
                                break;
                        }
                    }
                };

                AlertDialogObject object;
                if (throwable instanceof SocketException) {
                    object = AlertObjectUtils.getObjectOfRetry(dialogClickListener);
                } else {
                    object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, dialogClickListener));

                }
                logger.writeLog(new LogObject(this.getClass(), throwable, true, LogObject.LOG_MODE.ERROR, "onFailure getUsersInfo " + failureMessage));
                mainHandler.showAlert(object);
            }

            @Override
            protected ArrayList<ServerMessage> parseResponse(
                    InputStream rawJsonData) throws Throwable {
                JsonReader reader = null;
                ArrayList<ServerMessage> result;
                try {

                    // The body is an object whose _embedded key holds the message array, and
                    // parseMessages reads it with search highlighting off.
                    reader = Utils.openReaderSafe(rawJsonData);
                    reader.beginObject();
                    result = parseMessages(reader, false);
                    reader.endObject();
                } catch (UnsupportedEncodingException e) {
                    return new ArrayList<>();
                } finally {
                    Utils.closeJsonReaderSafe(reader);
                }

                return result;
            }

        }, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
    }

    public LeftDrawerRoom getRoom() {
        return room;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and the clearing done by
     * release.
     */
    public NoDublicatingArrayList<RoomUser> getRoomParticipants() {
        return roomParticipants;
    }

    public NoDublicatingCoppyOnArrayList<ServerMessage> getRoomMessages() {
        return roomMessages;
    }

    /**
     * Gives the search hits while search mode is on, and the room history otherwise.
     */
    public NoDublicatingCoppyOnArrayList<ServerMessage> getRoomActiveMessages() {
        return searchMode ? searchResults : roomMessages;
    }

    /**
     * Synchronized like getUserById, addMessage and sortParticipants, so clearing cannot
     * interleave with those calls.
     */
    public synchronized void release() {
        logger.writeLog(new LogObject(this.getClass(), true, LogObject.LOG_MODE.INFO, "realease called"));
        // With listener and uiHandler null, callbacks from requests that are still running skip
        // their listener and handler work.
        listener = null;
        uiHandler = null;
        searchMode = false;
        // Cancelling runs on a new thread, so release returns without waiting; a finished request
        // is left alone.
        if (activeHandle != null && !activeHandle.isFinished()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    activeHandle.cancel(true);
                }
            }).start();
        }
        // The lists are cleared in place, so references handed out by the getters see them empty.
        if (roomMessages != null)
            roomMessages.clear();
        if (roomParticipants != null)
            roomParticipants.clear();
        if (notListedParticipants != null)
            notListedParticipants.clear();
        if (searchResults != null) {
            searchResults.clear();
        }
    }

    /**
     * Plain lookup that never promotes a not-listed user into the participants.
     */
    @Override
    public synchronized RoomUser getUserById(int userID) {
        return getUserById(userID, false);
    }

    // Looks in the participants first, then in the not listed users; unknown ids get a new user.
    @Override
    public synchronized RoomUser getUserById(int userID, boolean addToParticipants) {
        RoomUser retUser;
        if (roomParticipants != null) {
            for (RoomUser user : roomParticipants) {
                if (user.getUserID() == userID) {
                    return user;
                }
            }

            for (RoomUser user : notListedParticipants) {
                if (user.getUserID() == userID) {
                    retUser = user;
                    // Promotion marks the user online, adds it and re-sorts the participants,
                    // removes it from the not-listed list, and posts the participants-fetched
                    // notice so the listener redraws.
                    if (addToParticipants) {
                        retUser.setOnline(true);
                        roomParticipants.add(retUser);
                        sortParticipants();
                        notListedParticipants.remove(user);
                        if (uiHandler != null) {
                            uiHandler.obtainMessage(Constants.HANDLER_PARTICIPANTS_DATA_FETCHED).sendToTarget();
                        }
                    }
                    return retUser;
                }
            }
            // A new user is marked online only when it goes straight into the participants.
            retUser = new RoomUser(addToParticipants, userID);
            if (addToParticipants) {
                roomParticipants.add(retUser);
            } else {
                notListedParticipants.add(retUser);
            }
            // A single-user profile request goes out only once roomMessages holds something. Users
            // created before that, during the first message load, are left to the batch request
            // posted as HANDLER_PARSED_PARTICIPANTS_SHORT_DATA.
            if (!roomMessages.isEmpty()) {
                getUsersInfo(String.valueOf(userID));
            }

        } else {
            // With no participants list, the user is returned but stored nowhere and no profile
            // request is sent.
            retUser = new RoomUser(false, userID);
        }
        return retUser;
    }

    /**
     * After release, uiHandler is null and this only writes a log line, so the listener hears
     * nothing and no batch request starts.
     */
    public synchronized void messageFetchingDone() {
        if (uiHandler == null) {
            logger.writeLog(new LogObject(this.getClass(), true, LogObject.LOG_MODE.INFO, "messageFetchingDone uiHandler == null "));
        } else {
            // The room data message lets the listener show the messages right away, and the
            // parsed participants message then asks for the profiles of every known user.
            uiHandler.obtainMessage(Constants.HANDLER_MESSAGE_ROOM_DATA_FETCHED).sendToTarget();
            uiHandler.obtainMessage(Constants.HANDLER_PARSED_PARTICIPANTS_SHORT_DATA).sendToTarget();
        }
    }

    /**
     * Chooses the target list by isSearch and leaves the position within it to
     * CollectionsUtil.addInOrder; a null list makes the call do nothing.
     */
    public synchronized void addMessage(ServerMessage message, boolean isSearch) {
        if (isSearch) {
            if (searchResults != null) {
                CollectionsUtil.addInOrder(searchResults, message);
            }
        } else {
            if (roomMessages != null) {
                CollectionsUtil.addInOrder(roomMessages, message);
            }
        }
    }

    public synchronized void addMessage(ServerMessage message) {
        addMessage(message, false);
    }

    /**
     * Parses one message from JSON text, passing isPM and the extra true flag to the ServerMessage
     * constructor, and adds it to the room history; reading errors only print a stack trace.
     */
    public void addMessageToRoom(StringReader stringReader) {
        JsonReader reader = null;
        try {
            reader = Utils.openReaderSafe(stringReader);
            ServerMessage mess = new ServerMessage(reader, isPM(), this, true);
            addMessage(mess);
            // A blank author name sends a single-user profile request for that author.
            if (StringUtils.isBlank(mess.getUser().getUserName())) {
                getUsersInfo(String.valueOf(mess.getUser().getUserID()));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeJsonReaderSafe(reader);
        }
    }

    /**
     * Order comes from ParticipantsSortComparator; called after the batch profile load and when
     * getUserById promotes a user.
     */
    public synchronized void sortParticipants() {
        if (roomParticipants != null) {
            Collections.sort(roomParticipants, roomparticipantsComparator);
        }
    }

    /**
     * Reads the remaining keys of an object the caller has already opened. Inside _embedded, the
     * first key's name is skipped and its value is read as the message array, each message built
     * with this branch as its listener.
     */
    protected ArrayList<ServerMessage> parseMessages(JsonReader reader, boolean searchResult) throws IOException {
        ArrayList<ServerMessage> messages = new ArrayList<ServerMessage>();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equalsIgnoreCase(TAG_EMBEDDED)) {
                reader.beginObject();
                reader.nextName();
                reader.beginArray();
                while (reader.peek() != JsonToken.END_ARRAY) {
                    ServerMessage mess = new ServerMessage(reader, false, this);
                    // In search results, the search text is highlighted, except in messages whose
                    // text contains a <quote> tag.
                    if (searchString != null && searchResult && !mess.getSpecialData().getMessageText().toString().contains("<quote>")) {
                        Utils.addHighLight(mess, searchString);
                    }
                    messages.add(mess);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        return messages;
    }

    /**
     * Sets the room and starts the participants request; the lists are not cleared here, because
     * release is the method that empties them.
     */
    public void changeRoom(LeftDrawerRoom newRoom) {
        room = newRoom;
        getRoomData();
    }

    /**
     * State is kept only when search stays on with the same text. For example, in search mode with
     * "foo", (true, "foo") keeps the results and range, while (true, "bar") or any false call
     * clears the hits and sets range to 0.
     */
    public void setSearchMode(boolean isSearchEnabled, String searchString) {
        if (!isSearchEnabled || !searchMode || !searchString.equals(this.searchString)) {
            searchMode = isSearchEnabled;
            this.searchString = searchString;
            range = 0;
            searchResults.clear();
        }
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    /**
     * Loads the next page of search results; it does nothing unless setSearchMode has stored a
     * non-blank text.
     */
    public void searchInRoom() {
        if (!StringUtils.isNullOrEmpty(searchString) && !StringUtils.isBlank(searchString)) {
            logger.writeLog(new LogObject(this.getClass(), true, LogObject.LOG_MODE.INFO, "callSearch with range " + range));
            // A range that is not a multiple of the page size means the last page came back short,
            // so no request is sent and the listener is just told. With a page size of 20, 20 hits
            // give range 20 and the next call asks again; 7 more give 27, and the call after that
            // stops.
            if (range % Constants.PAGINATION_RANGE != 0) {
                logger.writeLog(new LogObject(this.getClass(), true, LogObject.LOG_MODE.WARN, "startRange is " + range + " and remainder is not 0"));
                if (listener != null) {
                    listener.onAdditionalDataFetched();
                }
            } else {
                try {
                    String data = getSearchBody(searchString);
                    logger.writeLog(new LogObject(this.getClass(), true, LogObject.LOG_MODE.INFO, "data " + data));
                    // The current range goes with the request, and the extra header here is the
                    // JSON-serializer one instead of the compat-version header used by the other
                    // requests.
                    MAHttpClientManager.doPostAsyncEntity(R.string.no_translate_search, new StringEntity(data, "UTF-8"), new MAJsonAsyncResponseHandler<ArrayList<ServerMessage>>(mainHandler) {
                        @Override
                        public void onTaskStart() {
                        }

                        @Override
                        public void onTaskFinish() {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, ArrayList<ServerMessage> response) {
                            for (ServerMessage message : response) {
                                addMessage(message, true);
                            }
                            // An empty page still adds 1, so the range stops being a multiple of
                            // the page size and paging ends; starting from 0 it becomes 1.
                            range += (response.size() != 0 ? response.size() : 1);
                            if (listener != null) {
                                listener.onAdditionalDataFetched();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            mainHandler.obtainMessage(Constants.DISMIS_ANY_UI).sendToTarget();
                                            // The retry sends the same search again with the
                                            // unchanged range.
                                            searchInRoom();
                                            break;
                                        default:
                                            MainApplication.killApp();
                                            break;
                                    }
                                }
                            };

                            AlertDialogObject object;
                            if (throwable instanceof SocketException) {
                                object = AlertObjectUtils.getObjectOfRetry(dialogClickListener);
                            } else {
                                object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, dialogClickListener));
                            }
                            logger.writeLog(new LogObject(this.getClass(), throwable, true, LogObject.LOG_MODE.ERROR, "onFailure getUsersInfo " + failureMessage));
                            mainHandler.showAlert(object);
                        }

                        @Override
                        protected ArrayList<ServerMessage> parseResponse(
                                InputStream rawJsonData) throws Throwable {
                            JsonReader reader = null;
                            ArrayList<ServerMessage> result;
                            try {
                                reader = Utils.openReaderSafe(rawJsonData);
                                reader.beginObject();
                                // Passing true marks these messages as search results, so
                                // parseMessages highlights the search text.
                                result = parseMessages(reader, true);
                                reader.endObject();
                            } catch (UnsupportedEncodingException e) {
                                return new ArrayList<>();
                            } finally {
                                Utils.closeJsonReaderSafe(reader);
                            }

                            return result;
                        }
                    }, range, HeadersManager.ADDITION_HEADER.X_COMPAT_USE_JSON_SERIALIZER);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Protected, so a subclass can point at another source; the room id and
     * Constants.PAGINATION_RANGE fill the link resource's two placeholders.
     */
    protected String getMessagesLink() {
        // Asks for one page of messages.
        return MAHttpClientManager.getStringLink(R.string.no_translate_room_messages, String.valueOf(room.getRoomID()), String.valueOf(Constants.PAGINATION_RANGE));
    }

    /**
     * JSONObject.quote returns the text escaped and wrapped in quotes, and the outer quotes are
     * cut because the template already has its own. For example, a text of a, a double quote and b
     * becomes a backslash-escaped quote between a and b.
     */
    protected String getSearchBody(String searchString) {
        // escape the text so it stays a single JSON string value
        String quoted = JSONObject.quote(searchString);
        return String.format(ROOM_SEARCH_REQUEST, quoted.substring(1, quoted.length() - 1), String.valueOf(room.getRoomID()));
    }

    /**
     * Gives an empty title before the first changeRoom.
     */
    public String getTitle() {
        return room == null ? "" : room.getRoomName();
    }

    /**
     * Passed to the ServerMessage constructor in addMessageToRoom; this class always answers
     * false.
     */
    public boolean isPM() {
        return false;
    }

    /**
     * Lets callers see how many search results have been loaded for the current search.
     */
    public int getRange() {
        return range;
    }


    /**
     * allParticipantsAdded and onRoomFetched arrive through uiHandler on the main looper, while
     * onAdditionalDataFetched is called from searchInRoom or from the search response handler.
     */
    public interface GetRoomInfoInteractionListener {
        void allParticipantsAdded();

        void onRoomFetched();

        void onAdditionalDataFetched();
    }
}
