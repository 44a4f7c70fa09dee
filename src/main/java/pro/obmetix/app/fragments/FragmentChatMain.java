/*
 * Runs the main room-chat screen, with a left drawer of private-message dialogs and owned rooms, a
 * right drawer of the current room's participants, and the stomp connection that feeds both.
 * onCreate parses a notification bundle into specialConfiguration, onCreateView requests the PM
 * dialogs, and onResume starts stomp through handler messages. When stomp reports it is connected
 * without a loaded profile, the profile and room list are fetched over HTTP, and
 * HANDLER_PROFILE_BRANCHES_FETCHED opens the kept, notified or first room through changeRoom.
 * Stomp callbacks and HTTP handlers mostly post message codes to uiHandler, so handleMessage
 * changes views and the shared currentChatRoom, currentUserProfile, drawerRooms and drawerPMs on
 * the UI thread.
 */
package pro.obmetix.app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.AddRoomActivity;
import pro.obmetix.app.HistoryActivity;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.PrivateChatActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.adapters.LeftDrawerListAdapter;
import pro.obmetix.app.adapters.RoomParticipantsAdapter;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.interfaces.AbstractFragment;
import pro.obmetix.app.interfaces.CommonFragmentInteraction;
import pro.obmetix.app.interfaces.StompMessageEventsListener;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.managers.KeepRoomLockedManager;
import pro.obmetix.app.managers.MainUIHandler;
import pro.obmetix.app.managers.SettingsManager;
import pro.obmetix.app.managers.StompManager;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.AppClient;
import pro.obmetix.app.objects.AppStompConfig;
import pro.obmetix.app.objects.ChatDataBranch;
import pro.obmetix.app.objects.NoDublicatingCoppyOnArrayList;
import pro.obmetix.app.objects.NotificationDataObject;
import pro.obmetix.app.objects.RoomUser;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.ShortUser;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerChildren;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerGroup;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerPMDialog;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerRoom;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.PrivateDialogsComparator;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomEditText;
import pro.obmetix.app.views.CustomTextView;
import pro.obmetix.app.views.ObmeTixImage;

/**
 * Listens to stomp room and private-message events, to rows of the PM drawer, and to the drawer's
 * add-branch action. It adds the room-specific parts to the chat behaviour it inherits.
 */
public class FragmentChatMain extends FragmentChat implements StompMessageEventsListener, LeftDrawerPMDialog.LeftDrawerPMInteractionListener, LeftDrawerListAdapter.LeftDrawerListInteractionListener {
    /**
     * Index of the private-messages group. It keys both drawerGroups and drawerChildren, and it is
     * compared with groupPosition in the child click listener, so it must match the order in which
     * the adapter shows the groups.
     */
    private static final int LEFT_DRAWER_GROUP_PM = 0;
    /**
     * Index of the rooms group. profileActions always expands this group, and group clicks on it
     * are consumed so that it cannot be collapsed.
     */
    private static final int LEFT_DRAWER_GROUP_ROOMS = 1;
    /**
     * Keys of the stomp login and passcode JSON objects that connectToStomp builds.
     */
    public static final String TAG_NAMESPACE = "namespaces";
    public static final String TAG_USED_ID = "userId";
    public static final String TAG_SESSION = "session";
    /**
     * The only field of a room object that parseRoom reads. Every other field is skipped.
     */
    private static final String TAG_INFO = "info";
    protected static final boolean showLogs = false;

    /**
     * The bundle becomes the fragment arguments, and onCreate hands it to onNewNotification, so it
     * may carry a notification "data" JSON that picks the room or private chat to open first.
     */
    public static FragmentChatMain newInstance(Bundle roomID) {
        FragmentChatMain fragment = new FragmentChatMain();
        fragment.setArguments(roomID);
        return fragment;
    }

    /**
     * The hosting activity, cast in onAttach. It supplies the AppClient, shows profiles and hides
     * the splash.
     */
    private MainFragmentInteraction listener;

    private CustomEditText chatEditTextFilterUser;
    /**
     * The outer key is the group index and the inner key is the row position within the group. The
     * object is created once and handed to the adapter, and later rebuilds refill this same object
     * rather than replacing it.
     */
    private SparseArray<SparseArray<LeftDrawerChildren>> drawerChildren;
    private SparseArray<LeftDrawerGroup> drawerGroups;
    private DrawerLayout drawerLayout;
    private ImageView imageViewMenu;
    private ImageView imageViewParticipants;
    private LeftDrawerListAdapter leftDrawerAdapter;
    private RoomParticipantsAdapter participantsAdapter;
    private CustomTextView pmUnreadCounter;
    private ExpandableListView profileActions;
    private ObmeTixImage profileAvatar;
    private CustomTextView profileJob;
    private RelativeLayout profileLayout;
    private CustomTextView profileName;
    private ListView roomParticipants;

    /**
     * Because this is a HashSet, iteration order is not fixed, so the room that
     * HANDLER_PROFILE_BRANCHES_FETCHED opens by default is whichever room the iterator yields
     * first.
     */
    private HashSet<LeftDrawerRoom> drawerRooms = new HashSet<LeftDrawerRoom>();
    /**
     * The contacts response replaces this list, incoming private messages append to it, and it is
     * sorted in place whenever the PM group is rebuilt.
     */
    private ArrayList<LeftDrawerPMDialog> drawerPMs;
    private ShortUser currentUserProfile;
    /**
     * The notification target that onNewNotification parses. showViewFromNotification consumes it
     * and sets it to null once it is handled or no longer applicable.
     */
    private NotificationDataObject specialConfiguration;
    private KeepRoomLockedManager keepRoomLocked;
    private StompManager stompManager;
    /**
     * -1 means no room is pending. A room notification or a relogin sets it, and
     * HANDLER_PROFILE_BRANCHES_FETCHED opens that room and resets the field to -1.
     */
    private int roomToKeepID = -1;
    /**
     * The polling thread that getPMDialogInterlocutorsListener starts. It is kept in this field
     * only so that onDestroyView can interrupt it.
     */
    private Thread drawerRebuildThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The response handlers must exist before any request uses them, and getPmDialogs in
        // onCreateView passes getPMDialogInterlocutorsListener.
        initListeners();
        // Runs before any view exists. It only records the notification target; acting on it waits
        // until the profile and the rooms have loaded.
        onNewNotification(getArguments());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mainView is the base-class field that every findViewById call here and in the base
        // initViewComponents reads, so it must be set first.
        mainView = inflater.inflate(R.layout.fragment_main, container, false);

        initViewComponents();
        // Until the profile loads, the current user carries only the client's user ID.
        // updateOnlineStatus compares against this ID. A chat that the system restored has no
        // client until its activity has logged in again.
        if (listener.getClient() != null) {
            MainApplication.setCurrentUser(new ShortUser(listener.getClient().getUserID()));
        }
        // The drawer list is built only after this request finishes and a chat room exists; see
        // onTaskFinish of the contacts handler.
        getPmDialogs();
        return mainView;
    }

    private void getPmDialogs() {
        // Fetches the private-message contacts with the compatibility-version header, and parses
        // them into LeftDrawerPMDialog rows.
        MAHttpClientManager.doGetAsync(R.string.no_translate_profile_contacts, null, getPMDialogInterlocutorsListener, new HeadersManager.ADDITION_HEADER[]{HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2});
        // The freezer stays up until a room is opened: changeRoom, updateChatData, showBuyBranches
        // and onPause dismiss it.
        mainHandler.showUIFreezer();
    }

    @Override
    protected void initViewComponents() {
        super.initViewComponents();
        roomParticipants = (ListView) mainView.findViewById(R.id.roomParticipantsList);

        // When the participants list is empty, it shows the shared empty_view, and updateTexts
        // sets the wording of that view.
        roomParticipants.setEmptyView(getEmptyViewForList());

        roomParticipants.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Rows that are not a RoomUser throw ClassCastException, and the outer catch
                    // ignores it.
                    RoomUser selectedUser = (RoomUser) parent.getItemAtPosition(position);
                    try {
                        // The second argument tells showProfile whether the tapped member is the
                        // signed-in user. It compares IDs with currentUserProfile, which the
                        // profile request's onSuccess sets.
                        listener.showProfile(selectedUser.toJSON(), (selectedUser.getUserID() == currentUserProfile.getUserID()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (ClassCastException ex) {
                    //another type of selection do we not care
                }

                // Runs for every tap, including taps on rows that are not users.
                hideKeyboard();
            }
        });
        chatEditTextFilterUser = (CustomEditText) mainView.findViewById(R.id.roomParticipantsFilterEditText);

        chatEditTextFilterUser.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter exists only while a room is loaded, because releaseRoom sets it to
                // null, so typing without a room filters nothing.
                if (participantsAdapter != null) {
                    Filter f = participantsAdapter.getFilter();
                    if (f != null) {
                        // Each keystroke filters with the full current text, not just the changed
                        // characters.
                        f.filter(s);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        drawerLayout = (DrawerLayout) mainView.findViewById(R.id.drawer_layout);

        // One listener serves both drawers, so each reaction below applies whichever side opened
        // or closed.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                hideKeyboard();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Clearing the text fires onTextChanged, which resets the participant filter, so
                // the list is unfiltered the next time the drawer opens.
                chatEditTextFilterUser.setText("");
                // Unread counts may have changed while the drawer was open, so the title-bar badge
                // is recomputed on close.
                showCounterOnTitleBar();
                hideKeyboard();
            }
        });

        // A white scrim with alpha 125 out of 255, about half opaque, covers the chat while a
        // drawer is open.
        drawerLayout.setScrimColor(Color.argb(125, 255, 255, 255));

        profileLayout = (RelativeLayout) mainView.findViewById(R.id.mainFragmentProfileInfo);

        profileLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    //prefer our profile as a member of the current room
                    if (currentChatRoom != null) {
                        // Prefers the user's entry in the current room's member list, which may
                        // hold room-specific data, over the bare profile.
                        RoomUser userToShow = currentChatRoom.getUserById(currentUserProfile.getUserID());
                        if (userToShow != null) {
                            listener.showProfile(userToShow.toJSON(), true);
                            return;
                        }
                    }
                    // The fallback when there is no room or the user is not among its members. A
                    // JSONException is ignored and the keyboard is still hidden.
                    listener.showProfile(currentUserProfile.toJSON(), true);
                } catch (JSONException e) {
                }
                hideKeyboard();
            }
        });
        profileAvatar = (ObmeTixImage) mainView.findViewById(R.id.mainFragmentProfileAvatarImg);

        // The fragment itself receives the avatar's download callbacks.
        profileAvatar.setImageDownloadListener(this);

        profileName = (CustomTextView) mainView.findViewById(R.id.leftDrawerProfileName);
        profileJob = (CustomTextView) mainView.findViewById(R.id.leftDrawerProfileJob);

        profileActions = (ExpandableListView) mainView.findViewById(R.id.mainFragmentProfileActions);

        // Removes the expand and collapse arrow from the group rows.
        profileActions.setGroupIndicator(null);

        profileActions.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                //only the first group reacts to group clicks
                if (groupPosition > 0) {
                    // Returning true consumes the click, so the rooms group stays expanded.
                    // Returning false for the PM group lets ExpandableListView toggle it as usual.
                    return true;
                } else {
                    return false;
                }
            }
        });

        profileActions.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                logger.writeLog(new LogObject(FragmentChatMain.class, true, "onChildClick " + groupPosition + "/" + childPosition));

                // In the PM group only rows whose adapter type is CHILD_PM_TYPE open a chat, and
                // any other row type in that group is ignored.
                if (groupPosition == LEFT_DRAWER_GROUP_PM) {
                    LeftDrawerListAdapter adapter = (LeftDrawerListAdapter) parent.getExpandableListAdapter();
                    switch (adapter.getChildType(groupPosition, childPosition)) {
                        case LeftDrawerListAdapter.CHILD_PM_TYPE:
                            LeftDrawerPMDialog pmDialog = (LeftDrawerPMDialog) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);

                            showPrivateMessagesChat(pmDialog);

                            break;
                        default:
                            //we have no action
                            break;
                    }
                } else {
                    // In the rooms group, row 0 does nothing, and room rows are read one position
                    // lower; tapping row 3 asks the adapter for child 2.
                    if (childPosition == 0) {
                        //we have no action
                    } else {
                        LeftDrawerRoom room = (LeftDrawerRoom) parent.getExpandableListAdapter().getChild(groupPosition, childPosition - 1);
                        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "OnChildClickListener will cal changeRoom"));
                        changeRoom(room.getRoomID());
                    }
                }
                // Every child click is reported as handled, including rows that do nothing.
                return true;
            }
        });

        imageViewMenu = (ImageView) mainView.findViewById(R.id.chatImageViewMenu);
        imageViewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // START is the menu drawer with profile, PMs and rooms. END, opened by the persons
                // icon below, is the participants drawer.
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        imageViewMenu.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves a long press unconsumed.
                return false;
            }
        });
        imageViewParticipants = (ImageView) mainView.findViewById(R.id.chatImageViewPersons);
        imageViewParticipants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.END);
            }
        });
        pmUnreadCounter = (CustomTextView) mainView.findViewById(R.id.menuPMUnread);
        // Starts as an empty list, so counting unread messages and rebuilding the PM group work
        // before the contacts response replaces the list.
        drawerPMs = new ArrayList<LeftDrawerPMDialog>();
    }

    private View getEmptyViewForList() {
        return mainView.findViewById(R.id.empty_view);
    }

    /**
     * Swaps the argument for the equal instance already in drawerPMs, so the dialog stored in
     * MainApplication is the one whose unread count the drawer shows. The notification path passes
     * a dialog built only from an ID. currentUserProfile must be set, and showViewFromNotification
     * checks this before calling.
     */
    protected void showPrivateMessagesChat(LeftDrawerPMDialog pmDialog) {
        if (drawerPMs != null) {
            for (LeftDrawerPMDialog ldpm : drawerPMs) {
                if (ldpm.equals(pmDialog)) {
                    pmDialog = ldpm;
                    break;
                }
            }
        }
        // The active dialog tells onPrivateMessageReceived which conversation is open, so its
        // messages are not counted as unread; onResume clears it again.
        MainApplication.setActivePMDialog(pmDialog);
        ShortUser user = pmDialog.getUser();
        // PrivateChatActivity receives the interlocutor's ID and name and the signed-in user's ID.
        Intent in = new Intent(activity, PrivateChatActivity.class);
        in.putExtra(FragmentChatPrivate.PARAM_INTERLOCUTOR_ID, user.getUserID());
        in.putExtra(FragmentChatPrivate.PARAM_INTERLOCUTOR_NAME, user.getUserName());
        in.putExtra(FragmentChatPrivate.PARAM_ME, currentUserProfile.getUserID());

        startActivity(in);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "result " + resultCode + " " + requestCode));
        switch (requestCode) {
            case Constants.ADD_BRANCH:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        try {
                            Bundle extras = data.getExtras();
                            JSONArray jsonArray = new JSONArray(extras.getString("currentUserRoomsCount"));
                            int length = jsonArray.length();
                            LeftDrawerRoom room;
                            for (int i = 0; i < length; i++) {
                                room = new LeftDrawerRoom();
                                room.setRoomID(jsonArray.getInt(i));
                                drawerRooms.add(room);
                            }
                            // The new rooms have blank names, so this sends a batch info request
                            // for their names; the drawer rows show only IDs until it answers.
                            getInformationForNewRooms();
                            updateChildrenForGroup(LEFT_DRAWER_GROUP_ROOMS);
                            // The default of -1, and any value of 0 or less, means no room was
                            // picked.
                            int pickedRoomID = extras.getInt("pickedRoom", -1);
                            if (pickedRoomID > 0) {
                                logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onActivityResult will cal changeRoom"));
                                changeRoom(pickedRoomID);
                            } else {
                                // refresh drawer list
                                uiHandler.obtainMessage(Constants.HANDLER_REFRESH_LEFT_DRAWER).sendToTarget();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //check roomlist from server
                        mainHandler.setListener((MainUIHandler.UiHandlerInteractionListener) getActivity());
                        mainHandler.showUIFreezer();
                        getUserRooms();
                    }
                }
                break;

            default:
                // Other request codes are left to the base chat fragment.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Performs a full reload. It releases the current room and empties the room set, then starts
     * the profile and room requests. Both are asynchronous, so either response may arrive first,
     * and the rooms response refills drawerRooms.
     */
    private void getInformation() {
        unsubscribeRoomsFromStomp();
        drawerRooms.clear();

        getUserInfo();
        getUserRooms();
    }

    private void getUserInfo() {
        // Requests the signed-in user's own profile through the "my" profile link.
        MAHttpClientManager.doGetAsync(MAHttpClientManager.getStringLink(R.string.no_translate_any_profile, "my"), null, getCurentProfileListener, new HeadersManager.ADDITION_HEADER[]{HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2});
    }

    private void getUserRooms() {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "getUserRooms"));
        // Requests the user's paid rooms together with their info, so names arrive without a
        // separate batch request.
        MAHttpClientManager.doGetAsync(R.string.no_translate_rooms_paid_with_info, null, getCurentProfileChatsRoomsListener, new HeadersManager.ADDITION_HEADER[]{HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2});
    }

    /**
     * The three handlers below are built once in initListeners and reused for every retry of their
     * request.
     */
    private MAJsonAsyncResponseHandler<ArrayList<LeftDrawerPMDialog>> getPMDialogInterlocutorsListener;
    private MAJsonAsyncResponseHandler<ShortUser> getCurentProfileListener;
    private MAJsonAsyncResponseHandler<ArrayList<LeftDrawerRoom>> getCurentProfileChatsRoomsListener;

    private void initListeners() {
        getCurentProfileListener = new MAJsonAsyncResponseHandler<ShortUser>(mainHandler) {

            @Override
            public void onTaskStart() {
                // The freezer is dismissed later, when a room opens or the screen pauses, not in
                // onTaskFinish.
                mainHandler.showUIFreezer();
            }

            @Override
            public void onTaskFinish() {
            }

            @Override
            protected ShortUser parseResponse(InputStream rawJsonData) throws Throwable {
                return new ShortUser(rawJsonData);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, ShortUser response) {
                logger.writeLog(new LogObject(FragmentChatMain.class, true, LogObject.LOG_MODE.ERROR, "onSuccess getUserProfile "));

                // Copies the response's fields into a new ShortUser and publishes it as the
                // current user, so updateOnlineStatus now compares against the loaded profile
                // instead of the bare client ID set in onCreateView.
                currentUserProfile = new ShortUser(response.getUserID());
                currentUserProfile.updateUser(response.getClientID(), response.getCompany(), response.getUserName(), response.getPosition(), response.getUserID());
                MainApplication.setCurrentUser(currentUserProfile);
                // update profile views
                uiHandler.obtainMessage(Constants.HANDLER_REFRESH_PROFILE_INFO).sendToTarget();
                // Subscribes only if stomp is already connected; otherwise
                // HANDLER_STOMP_CONNECTION_INITIALISED subscribes once the connection is up.
                registerForPM();
                registerForPushNotification();
                // Handles a pending user notification, which needs the profile, but passes false
                // so no default room is opened from here.
                showViewFromNotification(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The positive button repeats the profile request, and any other button
                        // closes the app.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                getUserInfo();
                                break;
                            default:
                                MainApplication.killApp();
                                break;
                        }
                    }
                };
                AlertDialogObject object;
                // A SocketException gets a retry dialog. Any other failure gets an error dialog
                // whose only button, Close, closes the app.
                if (throwable instanceof SocketException) {
                    object = AlertObjectUtils.getObjectOfRetry(clickListener);
                } else {
                    object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, clickListener));
                }
                logger.writeLog(new LogObject(AbstractFragment.class, throwable, true, LogObject.LOG_MODE.ERROR, "fail " + failureMessage));
                mainHandler.showAlert(object);
            }
        };
        getCurentProfileChatsRoomsListener = new MAJsonAsyncResponseHandler<ArrayList<LeftDrawerRoom>>(mainHandler) {

            @Override
            public void onTaskStart() {
            }

            @Override
            public void onTaskFinish() {
            }

            @Override
            protected ArrayList<LeftDrawerRoom> parseResponse(InputStream rawJsonData) throws Throwable {

                ArrayList<LeftDrawerRoom> rooms = new ArrayList<LeftDrawerRoom>();
                try {
                    // Expects an object whose first field, whatever its name, is an array of room
                    // objects, for example {"rooms":[{"info":{...}}]}. An
                    // UnsupportedEncodingException leaves the list as parsed so far, and other
                    // IOExceptions leave parseResponse.
                    JsonReader reader = Utils.openReaderSafe(rawJsonData);
                    reader.beginObject();
                    reader.nextName();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        rooms.add(parseRoom(reader));
                    }
                    reader.endArray();
                    reader.endObject();

                } catch (UnsupportedEncodingException e) {
                    //do nothing
                }
                return rooms;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, ArrayList<LeftDrawerRoom> response) {
                logger.writeLog(new LogObject(FragmentChatMain.class, true, LogObject.LOG_MODE.ERROR, "onSuccess getUserRooms "));
                // Merges into the set instead of replacing it; a full reload clears it first in
                // getInformation.
                drawerRooms.addAll(response);
                // An empty result sends the user to AddRoomActivity. Otherwise the notified room,
                // or by default the first room, is opened.
                if (drawerRooms.isEmpty()) {
                    showBuyBranches();
                } else {
                    showViewFromNotification(true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry repeats only the rooms request, and any other button closes the
                        // app.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                getUserRooms();
                                break;
                            default:
                                MainApplication.killApp();
                                break;
                        }
                    }
                };
                AlertDialogObject object;
                if (throwable instanceof SocketException) {
                    object = AlertObjectUtils.getObjectOfRetry(clickListener);
                } else {
                    object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, clickListener));
                }
                logger.writeLog(new LogObject(FragmentChatMain.class, throwable, true, LogObject.LOG_MODE.ERROR, "fail " + failureMessage));
                mainHandler.showAlert(object);
            }
        };
        getPMDialogInterlocutorsListener = new MAJsonAsyncResponseHandler<ArrayList<LeftDrawerPMDialog>>(mainHandler) {

            @Override
            public void onTaskStart() {
            }

            @Override
            public void onTaskFinish() {
                // Runs after the request finishes, whether it succeeded or failed. The drawer is
                // rebuilt only once a chat room exists, polling every 300 ms. onDestroyView
                // interrupts the polling, which then ends without a rebuild.
                drawerRebuildThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        while (currentChatRoom == null) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        // rebuild drawer list
                        uiHandler.obtainMessage(Constants.HANDLER_LEFT_DRAWER_DATA_FETCHED).sendToTarget();
                    }
                });
                // Each finished contacts request starts one new poller.
                drawerRebuildThread.start();
            }

            @Override
            protected ArrayList<LeftDrawerPMDialog> parseResponse(InputStream rawJsonData) throws Throwable {
                JsonReader reader = null;
                ArrayList<LeftDrawerPMDialog> dialogs = new ArrayList<LeftDrawerPMDialog>();
                try {
                    // The reader is closed in finally even when parsing fails. The expected shape
                    // is an object whose first field is an array, each element of which
                    // LeftDrawerPMDialog parses itself.
                    reader = new JsonReader(new InputStreamReader(rawJsonData, "UTF-8"));
                    reader.beginObject();
                    reader.nextName();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        LeftDrawerPMDialog pmDialog = new LeftDrawerPMDialog(reader);
                        dialogs.add(pmDialog);
                    }
                    reader.endArray();
                    reader.endObject();
                } finally {
                    if (reader != null) {
                        reader.close();
                    }

                }
                return dialogs;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, ArrayList<LeftDrawerPMDialog> response) {
                // Replaces the whole list. If a private chat is open, its dialog is pointed at the
                // new instance with the same interlocutor ID, so later unread updates act on the
                // copy the drawer shows.
                drawerPMs = response;
                if (MainApplication.getActivePMDialog() != null) {
                    for (LeftDrawerPMDialog ldp : drawerPMs) {
                        if (ldp.getUser().getUserID() == MainApplication.getActivePMDialog().getUser().getUserID()) {
                            MainApplication.setActivePMDialog(ldp);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
            }
        };
    }

    /**
     * Reads one room object from the array. Only "info" is passed to parseRoomInfo, so a room
     * without that field keeps the defaults of a new LeftDrawerRoom.
     */
    protected LeftDrawerRoom parseRoom(JsonReader reader) throws IOException, JSONException {
        LeftDrawerRoom room = new LeftDrawerRoom();

        reader.beginObject();
        while (reader.hasNext()) {
            String tagFromReader = reader.nextName();

            if (tagFromReader.equals(TAG_INFO)) {
                parseRoomInfo(room, reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return room;
    }

    /**
     * Collects the IDs of rooms whose name is blank and posts them as {"ids":[...]} to the batch
     * room-info endpoint; rooms 5 (named), 8 and 9 (unnamed) send {"ids":[8,9]}. When every room
     * has a name, no request is made. getRoomsInfoListener is inherited from the base chat
     * fragment.
     */
    protected void getInformationForNewRooms() {
        JSONArray jsonArray = new JSONArray();

        for (LeftDrawerRoom leftDrawerRoom : drawerRooms) {
            if (StringUtils.isBlank(leftDrawerRoom.getRoomName())) {
                jsonArray.put(leftDrawerRoom.getRoomID());
            }
        }

        if (jsonArray.length() > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ids", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                MAHttpClientManager.doPostAsyncEntity(R.string.no_translate_room_info_batch, new StringEntity(jsonObject.toString()), getRoomsInfoListener, new HeadersManager.ADDITION_HEADER[]{HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2});
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Subscribes to the user's private-message channel, which needs both a connected manager and a
     * loaded currentUserProfile.
     */
    protected void registerForPM() {
        if (stompManager != null && stompManager.isConnected()) {
            stompManager.subscribePM(currentUserProfile.getUserID());
        }
    }

    protected void registerForPushNotification() {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "########### callng registerForNotification"));
        // Skipped when there is no push registration ID. The PUT sends an empty JSON object to a
        // link built from "GCM" and the ID, parseResponse ignores the body and returns true, and a
        // failure is only logged.
        if (StringUtils.isNotBlank(MainApplication.gcmRegId)) {
            try {
                MAHttpClientManager.doPutAsync(MAHttpClientManager.getStringLink(R.string.no_translate_push_notification, "GCM", MainApplication.gcmRegId), new StringEntity("{}"), new MAJsonAsyncResponseHandler<Boolean>(mainHandler) {

                    @Override
                    public void onTaskStart() {
                    }

                    @Override
                    public void onTaskFinish() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, Boolean response) {
                        logger.writeLog(new LogObject(FragmentChatMain.class, true, LogObject.LOG_MODE.INFO, "push ID registration succes"));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                        logger.writeLog(new LogObject(FragmentChatMain.class, throwable, true, LogObject.LOG_MODE.ERROR, "fail registering push ID " + failureMessage));
                    }

                    @Override
                    protected Boolean parseResponse(InputStream rawJsonData) throws Throwable {

                        return true;
                    }
                }, new HeadersManager.ADDITION_HEADER[]{HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2, HeadersManager.ADDITION_HEADER.X_MOBILE_APP_VERSION});
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the unread counts of every dialog, so counts 2, 0 and 3 show "5". A total of zero, or
     * no dialogs, hides the badge with INVISIBLE, which keeps its layout space.
     */
    protected void showCounterOnTitleBar() {
        if (drawerPMs != null && !drawerPMs.isEmpty()) {
            int unread = 0;
            for (LeftDrawerPMDialog pmDialog : drawerPMs) {
                unread += pmDialog.getUnreadCount();
            }
            pmUnreadCounter.setText(String.valueOf(unread));
            if (unread > 0) {
                pmUnreadCounter.setVisibility(RelativeLayout.VISIBLE);
            } else {
                pmUnreadCounter.setVisibility(RelativeLayout.INVISIBLE);
            }
        } else {
            pmUnreadCounter.setVisibility(RelativeLayout.INVISIBLE);
        }
    }

    /**
     * Dismisses the freezer so AddRoomActivity is usable, and passes the number of rooms the user
     * owns as an int extra. The result comes back to onActivityResult under ADD_BRANCH.
     */
    protected void showBuyBranches() {
        logger.writeLog(new LogObject(getClass(), true, "showBuyBranches "));
        mainHandler.dismissUIFreezer();
        JSONArray json = new JSONArray();
        for (LeftDrawerRoom room : drawerRooms) {
            json.put(room.getRoomID());
        }
        Intent intent = new Intent(activity, AddRoomActivity.class);
        intent.putExtra("currentUserRoomsCount", drawerRooms.size());

        startActivityForResult(intent, Constants.ADD_BRANCH);
    }

    /**
     * Rebuilds both group headers and both child maps. The adapter is created on the first call;
     * later calls post HANDLER_REFRESH_LEFT_DRAWER, which also recounts unread messages and
     * refreshes the profile views. The rooms group is expanded each time.
     */
    protected void updateLeftDrawerList() {
        updateGrooups();

        if (drawerChildren == null) {
            drawerChildren = new SparseArray<SparseArray<LeftDrawerChildren>>();
        }
        drawerChildren.clear();

        updateChildrenForGroup(LEFT_DRAWER_GROUP_PM);
        updateChildrenForGroup(LEFT_DRAWER_GROUP_ROOMS);

        if (leftDrawerAdapter == null) {
            leftDrawerAdapter = new LeftDrawerListAdapter(activity, drawerGroups, drawerChildren, this);
            profileActions.setAdapter(leftDrawerAdapter);
        } else {
            uiHandler.obtainMessage(Constants.HANDLER_REFRESH_LEFT_DRAWER).sendToTarget();
        }

        profileActions.expandGroup(LEFT_DRAWER_GROUP_ROOMS);
    }

    /**
     * Titles are read from stringManager on every call, so a rebuild after a language change shows
     * the new wording.
     */
    private void updateGrooups() {
        if (drawerGroups == null) {
            drawerGroups = new SparseArray<LeftDrawerGroup>();
        }
        drawerGroups.clear();
        LeftDrawerGroup group = new LeftDrawerGroup(R.drawable.sidebar_message_icn, stringManager.getStringByResID(R.string.privateMessages));
        drawerGroups.put(LEFT_DRAWER_GROUP_PM, group);
        group = new LeftDrawerGroup(R.drawable.sidebar_bracnches_icn, stringManager.getStringByResID(R.string.myBranches));
        drawerGroups.put(LEFT_DRAWER_GROUP_ROOMS, group);
    }

    /**
     * Replaces the child map of one group with rows numbered from 0. PM dialogs are first sorted
     * in place with PrivateDialogsComparator. Each room row is marked selected only if it matches
     * the current room, and gets the current language. Room rows follow the set's iteration order.
     */
    private void updateChildrenForGroup(int groupID) {
        if (drawerChildren == null) {
            drawerChildren = new SparseArray<SparseArray<LeftDrawerChildren>>();
        }
        SparseArray<LeftDrawerChildren> groupData = new SparseArray<LeftDrawerChildren>();
        int counter = 0;
        switch (groupID) {
            case LEFT_DRAWER_GROUP_PM:
                Collections.sort(drawerPMs, new PrivateDialogsComparator());
                for (LeftDrawerPMDialog pm : drawerPMs) {
                    groupData.put(counter, pm);
                    counter++;
                }
                break;
            case LEFT_DRAWER_GROUP_ROOMS:
                for (LeftDrawerRoom room : drawerRooms) {
                    if (currentChatRoom != null && currentChatRoom.getRoom().getRoomID() == room.getRoomID()) {
                        room.setSelected(true);
                    } else {
                        room.setSelected(false);
                    }
                    room.changeLanguage(stringManager.getCurrentLanguage());
                    groupData.put(counter, room);
                    counter++;
                }
                break;
        }
        drawerChildren.put(groupID, groupData);
    }

    /**
     * Always closes the menu drawer. A room ID equal to the current room, or one not in
     * drawerRooms, changes nothing else.
     */
    protected void changeRoom(int roomID) {
        logger.writeLog(new LogObject(getClass(), true, "changeRoom " + roomID));

        drawerLayout.closeDrawer(Gravity.START);

        if (currentChatRoom != null && currentChatRoom.getRoom().getRoomID() == roomID) {
            //the same room do nothing
        } else {
            LeftDrawerRoom roomToShow = getRoomById(roomID);
            if (roomToShow != null) {
                uiHandler.obtainMessage(Constants.HANDLER_REFRESH_LEFT_DRAWER).sendToTarget();

                showNormalMode();

                // The searching notification stays visible while the new room loads.
                uiHandler.obtainMessage(HANDLER_SHOW_HIDE_SEARCHING_NOTIFICATION, true).sendToTarget();
                mainHandler.dismissUIFreezer();
                // The participant filter stays disabled until allParticipantsAdded enables it
                // again for the new room.
                chatEditTextFilterUser.setEnabled(false);
                // Stops the previous room's sent-message checker so that it does not act on the
                // room being replaced.
                if (sentMessageChecker != null && sentMessageChecker.isAlive()) {
                    sentMessageChecker.interrupt();
                }
                updateChatData(roomToShow);
                String text = roomToShow.getText();
                // A room without text gets an empty title.
                stringManager.setTextToView(chatTextViewTitle, StringUtils.isBlank(text) ? "" : roomToShow.getText());
            }
        }
    }

    /**
     * Clears the selected flag on every room and sets it on the room with the matching ID. If no
     * room matches, it returns null and leaves every room unselected.
     */
    private LeftDrawerRoom getRoomById(int roomID) {
        LeftDrawerRoom result = null;

        for (LeftDrawerRoom room : drawerRooms) {
            room.setSelected(false);
            if (room.getRoomID() == roomID) {
                logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "selected roomID " + roomID));
                result = room;
                result.setSelected(true);
            }
        }

        return result;
    }

    /**
     * Without a loaded profile the room cannot be locked, so a relogin is requested instead;
     * HANDLER_RELOGIN remembers the current room so that it can be reopened afterwards.
     */
    private void updateChatData(LeftDrawerRoom leftRoom) {
        logger.writeLog(new LogObject(getClass(), true, "updateChatData"));
        if (currentUserProfile == null) {
            logger.writeLog(new LogObject(getClass(), true, "updateChatData will call relogin"));
            uiHandler.obtainMessage(Constants.HANDLER_RELOGIN).sendToTarget();
        } else {
            mainHandler.dismissUIFreezer();
            uiHandler.obtainMessage(HANDLER_SHOW_HIDE_SEARCHING_NOTIFICATION, true).sendToTarget();

            if (currentChatRoom != null) {
                // Unsubscribes the old room and drops its adapters before the new room is
                // subscribed and built.
                releaseRoom();
            }

            lockRoom(leftRoom.getRoomID());
            prepareBranchChat(leftRoom);
        }
    }

    private void prepareBranchChat(LeftDrawerRoom leftRoom) {
        // currentChatRoom is taken from MainApplication right after being set there, so other
        // screens and this fragment work on the room stored there.
        MainApplication.setActiveChatRoom(new ChatDataBranch(this));
        currentChatRoom = MainApplication.getActiveChatRoom();
        // Room data is initialised before changeRoom loads the chosen room into it.
        currentChatRoom.initRoomData();

        currentChatRoom.changeRoom(leftRoom);
    }

    /**
     * Subscribes the room over stomp when a manager exists, then keeps the room locked with
     * KeepRoomLockedManager. A running lock thread only gets the new room ID; a missing, finished
     * or interrupted one is replaced by the instance for the client ID and started.
     */
    private void lockRoom(int roomID) {
        if (currentUserProfile == null) {
            logger.writeLog(new LogObject(getClass(), true, "lockRoom will call relogin"));
            uiHandler.obtainMessage(Constants.HANDLER_RELOGIN).sendToTarget();
        } else {
            if (stompManager != null) {
                stompManager.subscribeRoom(roomID);
            }

            if (keepRoomLocked == null || !keepRoomLocked.isAlive() || keepRoomLocked.isInterrupted()) {
                keepRoomLocked = KeepRoomLockedManager.getInstance(currentUserProfile.getClientID());

                keepRoomLocked.setRoomID(roomID);

                try {
                    keepRoomLocked.startThread();
                } catch (NoDataException e) {
                    e.printStackTrace();
                }
            } else {
                keepRoomLocked.setRoomID(roomID);
            }
        }
    }

    /**
     * Unsubscribes and releases the current room, then clears and drops both adapters, so that
     * allParticipantsAdded and the base class build new adapters for the next room.
     */
    private void releaseRoom() {
        if (currentChatRoom != null) {
            if (stompManager != null) {
                stompManager.unSubScribeRoom(currentChatRoom.getRoom().getRoomID());
            }
            currentChatRoom.release();
            currentChatRoom = null;
        }

        if (participantsAdapter != null) {
            participantsAdapter.clear();
            participantsAdapter.notifyDataSetChanged();
            participantsAdapter = null;
        }

        if (messagesAdapter != null) {
            messagesAdapter.clear();
            messagesAdapter.notifyDataSetChanged();
            messagesAdapter = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (MainFragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity should implement OnMainFragmentInteraction");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The drawer stays locked while the image-picker layer is showing; showPickImageLayer
        // locks it closed.
        if (pickSourceLayout == null || pickSourceLayout.getVisibility() != View.VISIBLE) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // Reattaches or refreshes the participants list for the current room, if there is one.
        allParticipantsAdded();
        // Once this screen is back in front, no private chat is open, so every incoming private
        // message counts as unread.
        MainApplication.setActivePMDialog(null);
        uiHandler.obtainMessage(Constants.HANDLER_REFRESH_LEFT_DRAWER).sendToTarget();
        // Passes false, so a pending notification is acted on but no default room is opened from
        // here.
        showViewFromNotification(false);
        checkStompAndReconnect();
        listener.disableSplash();
    }

    /**
     * Acts on specialConfiguration. A user notification opens the private chat once the profile
     * exists. For a room the user does not own, the notification is dropped once rooms are loaded,
     * and the default room opens if none is open. For a room the user owns, its ID goes into
     * roomToKeepID; with rooms {7,12}, 7 open and a notification for 12, room 7 is released and
     * HANDLER_PROFILE_BRANCHES_FETCHED opens 12.
     */
    private void showViewFromNotification(boolean loadRoom) {
        if (specialConfiguration != null && specialConfiguration.getType() != null) {
            if (specialConfiguration.getType() == NotificationDataObject.NOTIFICATION_TYPE.USER) {
                if (currentUserProfile == null) {
                    //we will try later
                    return;
                }
                showPrivateMessagesChat(new LeftDrawerPMDialog(specialConfiguration.getId()));
            } else if (specialConfiguration.getType() == NotificationDataObject.NOTIFICATION_TYPE.ROOM) {
                boolean exists = false;
                for (LeftDrawerRoom ldr : drawerRooms) {
                    if (ldr.getRoomID() == specialConfiguration.getId()) {
                        exists = true;
                        break;
                    }
                }
                //show room if it is possible
                if (!exists) {
                    // Logs whether the room set is empty.
                    logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "user doesn't have such room. " + (drawerRooms == null ? "NULL" : drawerRooms.isEmpty())));
                    if (drawerRooms != null && !drawerRooms.isEmpty()) {
                        specialConfiguration = null;
                        if (currentChatRoom == null || currentChatRoom.getRoom() == null) {
                            uiHandler.obtainMessage(Constants.HANDLER_PROFILE_BRANCHES_FETCHED).sendToTarget();
                        } else {
                            return;
                        }
                    } else {
                        //we will try later
                        return;
                    }
                } else {
                    if (currentChatRoom != null) {
                        if (currentChatRoom.getRoom().getRoomID() == specialConfiguration.getId()) {
                            logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "same roomID "));
                            specialConfiguration = null;
                            // The notified room is already open, so the message list only scrolls
                            // to its last message.
                            roomMessages.setSelection(messagesAdapter.getCount() - 1);
                            return;
                        } else {
                            releaseRoom();
                        }
                    }
                    roomToKeepID = specialConfiguration.getId();

                    if (drawerRooms != null && !drawerRooms.isEmpty()) {
                        uiHandler.obtainMessage(Constants.HANDLER_PROFILE_BRANCHES_FETCHED).sendToTarget();
                    }
                }
            }

            // Reached only by paths that did not return early; they have acted on the
            // notification, so it is consumed.
            specialConfiguration = null;
        } else {
            logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "specialConfiguration null and loadRoom " + loadRoom));
            // Only the rooms response passes true, so the default room opens only after the rooms
            // have loaded.
            if (loadRoom) {
                //go to default room
                uiHandler.obtainMessage(Constants.HANDLER_PROFILE_BRANCHES_FETCHED).sendToTarget();
            }
        }
    }

    @Override
    public void onPause() {
        logger.writeLog(new LogObject(getClass(), true, "onPause"));
        super.onPause();
        // Keeps the freezer from staying over the screen when another activity, such as a private
        // chat, comes to the front.
        mainHandler.dismissUIFreezer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.logD(true, "onDestroyView");

        if (drawerRebuildThread != null) {
            drawerRebuildThread.interrupt();
        }
        releaseRoom();

        stopStompManager();

    }

    @Override
    protected void updateOnlineStatus(JSONArray data, boolean setOffline) {
        if (data != null) {
            if (!setOffline) {
                int idSize = data.length();
                int id;
                for (int i = 0; i < idSize; i++) {
                    id = data.optInt(i, -1);
                    if (id != -1 && MainApplication.getCurrentUser().getUserID() == id) {
                        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.ERROR, "YOU HAVE BEEN LOGED OUT"));
                        stopStompManager();
                        // reconnect to stomp
                        uiHandler.obtainMessage(Constants.HANDLER_STOMP_CONNECTION_CONFIGURED).sendToTarget();
                        return;
                    }

                }
            }
            super.updateOnlineStatus(data, setOffline);
        }
    }

    private void stopStompManager() {
        // A manager that is not connected is kept. connectToStomp reconnects it, or replaces it
        // for another login or session, through StompManager.newInstance.
        if (stompManager != null && stompManager.isConnected()) {
            // The manager receives the current room and profile when it shuts down, and the field
            // is cleared so that connectToStomp builds a new manager.
            stompManager.endThread(currentChatRoom, currentUserProfile);
            stompManager = null;
        }
    }

    private void unsubscribeRoomsFromStomp() {
        // Only the current room is subscribed at any time, so releasing it is the whole
        // unsubscribe.
        releaseRoom();
    }

    /**
     * connect to stomp as far as we are already preconfigurated
     */
    public void checkStompAndReconnect() {

        // A connected manager only needs the profile views refreshed. Without a stomp
        // configuration the app is closed. Otherwise the connection starts through handleMessage
        // on the UI thread.
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "checkStompAndReconnect"));
        if (stompManager != null && stompManager.isConnected()) {
            //do nothing
            logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "stomp is working "));
            uiHandler.obtainMessage(Constants.HANDLER_REFRESH_PROFILE_INFO).sendToTarget();
        } else {
            if (MainApplication.appConfiguration.getAppStompConfig() == null) {
                //no stomp configuration, kill the app
                MainApplication.killApp();
            } else {
                //we need to connect
                logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "we need to connect"));
                uiHandler.obtainMessage(Constants.HANDLER_STOMP_CONNECTION_CONFIGURED).sendToTarget();
            }
        }
    }

    /**
     * Does nothing without an AppClient; the next onResume calls checkStompAndReconnect, which
     * tries again. The login is {"namespaces":[ns],"userId":id} and the passcode is
     * {"session":token}. The manager runs on its own thread and reports back through
     * onStompConnected.
     */
    private void connectToStomp() {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "connectToStomp"));
        AppClient client = listener.getClient();
        if (client == null) {
            //should initialise client
            logger.writeLog(new LogObject(getClass(), true, "AppClient is null,should be initiliazed"));
        } else {
            // An existing connected manager is left alone, so repeated CONFIGURED messages do not
            // open a second connection.
            if (stompManager == null || !stompManager.isConnected()) {
                AppStompConfig stompConfig = MainApplication.appConfiguration.getAppStompConfig();
                JSONObject loginObject = new JSONObject();
                try {
                    JSONArray jsArray = new JSONArray();
                    jsArray.put(stompConfig.getNameSpace());
                    loginObject.put(TAG_NAMESPACE, jsArray);
                    loginObject.put(TAG_USED_ID, client.getUserID());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                JSONObject passwordObject = new JSONObject();
                try {
                    passwordObject.put(TAG_SESSION, client.getSesionToken());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                stompManager = StompManager.newInstance(loginObject, passwordObject, stompConfig.getLink(), stompConfig.getHost());
                stompManager.setChatListener(this);
                new Thread(stompManager).start();
            }
        }
    }

    @Override
    public void onStompConnected(Exception ex) {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onStompConfigred " + ex));
        if (ex == null) {
            uiHandler.obtainMessage(Constants.HANDLER_STOMP_CONNECTION_INITIALISED).sendToTarget();
        } else {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            uiHandler.obtainMessage(Constants.HANDLER_STOMP_CONNECTION_CONFIGURED).sendToTarget();
                            break;
                        default:
                            MainApplication.killApp();
                            break;
                    }
                }
            };

            mainHandler.showAlert(AlertObjectUtils.getObjectOfRequestError(-1, ex, new AlertButtonObject(R.string.dialogRetryButtonRetry, onClickListener), new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogRetryButtonClose, onClickListener)));
        }
    }

    @Override
    public void onUpdateMessage(String payload, Map<?, ?> headers) {
        JsonReader reader = null;
        try {
            reader = Utils.openReaderSafe(new StringReader(payload));
            ServerMessage newMessage = new ServerMessage(reader, false, currentChatRoom);
            uiHandler.obtainMessage(HANDLER_EDIT_MESSAGE, newMessage).sendToTarget();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeJsonReaderSafe(reader);
        }
    }

    @Override
    public void onDeleteMessage(String payload, Map<?, ?> headers) {
        try {
            JSONObject messageJson = new JSONObject(payload);
            uiHandler.obtainMessage(HANDLER_REMOVE_MESSAGE, messageJson.getInt("id")).sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewMessage(String payload, Map<?, ?> headers) {
        if (currentChatRoom == null) {
            //room is not yet initialiaze so add to special list
            logger.writeLog(new LogObject(getClass(), true, "add toSpecialList"));
        } else {
            currentChatRoom.addMessageToRoom(new StringReader(payload));
            uiHandler.obtainMessage(HANDLER_NOTIFY_ADAPTER).sendToTarget();
        }
    }

    @Override
    public void onPrivateMessageReceived(final String payload, final Map<?, ?> headers) {
        // Called on the stomp thread; the dialog list and the drawer data are only changed on the
        // UI thread, which also reads them.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPrivateMessageReceived(payload, headers);
                }
            });
            return;
        }
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "Private message " + payload));
        // interlocutorId picks the dialog and userId is the sender. With no private chat open, an
        // unknown interlocutor gets a new dialog with one unread message. A message the signed-in
        // user sent clears the count, and any other increments it. With a chat open, an unknown
        // interlocutor's dialog is added without unread messages. The open dialog's own messages
        // return early; others increment, so open 5 and a message with 9, who has 2 unread, make
        // 3.
        try {
            JSONObject messageJson = new JSONObject(payload);
            int interlocutorId = messageJson.getInt("interlocutorId");
            int fromId = messageJson.getInt("userId");
            LeftDrawerPMDialog pmDialog = null;
            LeftDrawerPMDialog currentDialog = MainApplication.getActivePMDialog();
            for (LeftDrawerPMDialog dd : drawerPMs) {
                if (dd.getUser().getUserID() == interlocutorId) {
                    pmDialog = dd;
                    break;
                }
            }
            if (currentDialog == null) {
                if (pmDialog == null) {
                    pmDialog = new LeftDrawerPMDialog(interlocutorId);
                    // A new dialog takes its name from the current room's member list when
                    // possible. Otherwise update(this) fetches the user, and onPMInfoFetched
                    // refreshes the drawer when it arrives.
                    RoomUser ru = currentChatRoom == null ? null : currentChatRoom.getUserById(interlocutorId);
                    if (ru == null || StringUtils.isBlank(ru.getUserName())) {
                        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "user IS null"));
                        pmDialog.update(this);
                    } else {
                        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "user NOT null " + ru.getUserName()));
                        pmDialog.updateWithUser(ru);
                    }
                    pmDialog.incUnreadCount();
                    drawerPMs.add(pmDialog);
                } else {
                    if (fromId == currentUserProfile.getUserID()) {
                        pmDialog.resetUnreadCount();
                    } else {
                        pmDialog.incUnreadCount();
                    }
                }
            } else if (pmDialog == null) {
                pmDialog = new LeftDrawerPMDialog(interlocutorId);
                RoomUser ru = currentChatRoom == null ? null : currentChatRoom.getUserById(interlocutorId);
                if (ru == null || StringUtils.isBlank(ru.getUserName())) {
                    pmDialog.update(this);
                } else {
                    pmDialog.updateWithUser(ru);
                }
                drawerPMs.add(pmDialog);
            } else {
                if (pmDialog.getUser().getUserID() != currentDialog.getUser().getUserID()) {
                    pmDialog.incUnreadCount();
                } else {
                    return;
                }
            }
            // Rebuilds, and so re-sorts, the PM rows, then refreshes the drawer and the unread
            // badge.
            updateChildrenForGroup(LEFT_DRAWER_GROUP_PM);
            uiHandler.obtainMessage(Constants.HANDLER_REFRESH_LEFT_DRAWER).sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPMInfoFetched() {
        uiHandler.obtainMessage(Constants.HANDLER_REFRESH_LEFT_DRAWER).sendToTarget();
    }

    @Override
    public void connectionLost(Exception ex) {
        // Logs the exception's cause and then takes the same reconnect path as onResume.
        logger.writeLog(new LogObject(getClass(), ex.getCause(), true, LogObject.LOG_MODE.ERROR, "connectionLost"));
        checkStompAndReconnect();
    }

    @Override
    public void addBranchClicked() {
        logger.writeLog(new LogObject(FragmentChatMain.class, true, LogObject.LOG_MODE.INFO, "show bracnhes"));
        // The drawer's add-branch action opens the same AddRoomActivity flow as having no rooms.
        showBuyBranches();
    }

    @Override
    public boolean onBackPressed() {
        if (super.onBackPressed()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);//unlock menu if it was
            return true;
        } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void allParticipantsAdded() {

        logger.writeLog(new LogObject(FragmentChatMain.class, true, LogObject.LOG_MODE.INFO, "allParticipants Added "));
        if (participantsAdapter == null) {
            if (currentChatRoom != null) {
                participantsAdapter = new RoomParticipantsAdapter(
                        activity,
                        R.layout.fragment_main_list_item_room_participants,
                        currentChatRoom.getRoomParticipants(),
                        this);
                roomParticipants.setAdapter(participantsAdapter);
            }
        } else {
            if (participantsAdapter.isEmpty()) {
                participantsAdapter.addAll(currentChatRoom.getRoomParticipants());
            }
            participantsAdapter.notifyDataSetChanged();
        }
        chatEditTextFilterUser.setEnabled(true);
    }

    @Override
    protected void addCustomExtrasForAndStartInent(Intent intent) {
        if (currentChatRoom != null && currentChatRoom.getRoom() != null) {
            intent.putExtra(HistoryActivity.ID_ARGUMENT, currentChatRoom.getRoom().getRoomID());
            intent.putExtra(HistoryActivity.IS_ROOM_ARGUMENT, true);
            startActivity(intent);
        }
    }

    @Override
    protected void addCustomExtrasForSearchIntent(Intent intent) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = super.handleMessage(msg);
        if (result) {
            return true;
        }
        if (isAdded() && !isDetached()) {
            switch (msg.what) {
                case Constants.HANDLER_STOMP_CONNECTION_CONFIGURED: // start stomp connection
                    connectToStomp();
                    return true;
                case Constants.HANDLER_STOMP_CONNECTION_INITIALISED:
                    logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "HANDLER_STOMP_CONNECTION_INITIALISED "));
                    // Without a profile, this is a first connection or a relogin: the room is
                    // dropped and the profile and rooms are reloaded.
                    if (currentUserProfile == null) {
                        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "curentProfile is null"));
                        if (currentChatRoom != null) {
                            currentChatRoom.release();
                        }
                        currentChatRoom = null;
                        getInformation();
                        return true;
                    } else {
                        // With a profile, this is a reconnection: the profile views are refreshed
                        // and the PM channel is subscribed again on the new connection.
                        uiHandler.obtainMessage(Constants.HANDLER_REFRESH_PROFILE_INFO).sendToTarget();
                        registerForPM();
                    }
                    if (currentChatRoom != null && drawerRooms != null) {
                        int chatId = currentChatRoom.getRoom().getRoomID();
                        currentChatRoom.release();
                        currentChatRoom = null;
                        // changeRoom ignores a room ID equal to the current one, so
                        // currentChatRoom is released and nulled first; otherwise the room would
                        // not be reloaded on the new stomp connection. releaseRoom then drops the
                        // old room's adapters, so the reloaded room gets its own.
                        releaseRoom();
                        changeRoom(chatId);
                    } else {
                        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "currentChatRoom " + currentChatRoom + "/" + drawerRooms));

                        // With no room open, the rooms request is repeated, and its success opens
                        // a room.
                        getUserRooms();
                    }

                    return true;
                case Constants.HANDLER_LEFT_DRAWER_DATA_FETCHED: // rebuild drawer list
                    // Posted by the poller once a chat room exists.
                    updateLeftDrawerList();
                    return true;
                case Constants.HANDLER_PROFILE_BRANCHES_FETCHED: // open a room or refresh the chat title
                    // With no room open, the room kept in roomToKeepID opens (and the field is
                    // reset), else the first room in iteration order; with no rooms nothing opens.
                    // With a room open, the drawer is rebuilt and the title refreshed.
                    if (currentChatRoom == null) {
                        if (roomToKeepID == -1) {
                            Iterator<LeftDrawerRoom> iterator = drawerRooms.iterator();
                            if (iterator.hasNext()) {
                                changeRoom(iterator.next().getRoomID());
                            }
                        } else {
                            changeRoom(roomToKeepID);
                            roomToKeepID = -1;
                        }
                    } else {
                        updateLeftDrawerList();
                        chatTextViewTitle.setText(currentChatRoom.getRoom().getText());
                    }
                    return true;
                // The participants' online states changed, so the list is redrawn.
                case HANDLER_UPDATE_ONLINE_STATUS: // participants list changed
                    if (participantsAdapter != null) {
                        participantsAdapter.notifyDataSetChanged();
                    }
                    return true;
                // Redraws the drawer, recounts unread messages, then refreshes the profile views.
                case Constants.HANDLER_REFRESH_LEFT_DRAWER:
                    if (leftDrawerAdapter != null) {
                        leftDrawerAdapter.notifyDataSetChanged();
                    }
                    showCounterOnTitleBar();
                    uiHandler.obtainMessage(Constants.HANDLER_REFRESH_PROFILE_INFO).sendToTarget();
                    return true;
                case Constants.HANDLER_REFRESH_PROFILE_INFO:
                    if (currentUserProfile != null) {
                        profileAvatar.setUser(currentUserProfile);
                        profileName.setText(currentUserProfile.getUserName());
                        profileJob.setText(currentUserProfile.getCompany());
                    }
                    return true;
                // Remembers the open room, releases it, stops the lock thread and stomp, clears
                // the profile, rooms and dialogs, and reconnects. The reconnect finds no profile
                // and calls getInformation, and roomToKeepID lets HANDLER_PROFILE_BRANCHES_FETCHED
                // reopen the same room.
                case Constants.HANDLER_RELOGIN:
                    logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "RELOGIN CALLED"));
                    if (currentChatRoom != null) {
                        roomToKeepID = currentChatRoom.getRoom().getRoomID();
                    }
                    releaseRoom();
                    if (keepRoomLocked != null && keepRoomLocked.isAlive()) {
                        keepRoomLocked.endThread();
                    }
                    stopStompManager();
                    currentUserProfile = null;
                    currentChatRoom = null;
                    drawerRooms.clear();
                    drawerPMs.clear();
                    if (leftDrawerAdapter != null) {
                        leftDrawerAdapter.notifyDataSetChanged();
                    }
                    showCounterOnTitleBar();
                    checkStompAndReconnect();
                    return true;
                case Constants.HANDLER_DISABLE_ERROR: // clear edit text error
                    ((CustomEditText) msg.obj).setError(null);
                    return true;
                default:

                    break;
            }

        }
        return false;
    }

    @Override
    public void onUserClicked(int userId) {
        RoomUser userToShow = currentChatRoom.getUserById(userId);
        if (userToShow != null) {
            try {
                listener.showProfile(userToShow.toJSON(), userToShow.getUserID() == currentUserProfile.getUserID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateTexts() {
        stringManager.setHintTextToView(chatEditTextFilterUser, R.string.searchByContacts);
        if (leftDrawerAdapter != null) {
            updateLeftDrawerList();
            updateGrooups();
            leftDrawerAdapter.notifyDataSetChanged();
        }
        CustomTextView emptyView = (CustomTextView) roomParticipants.getEmptyView().findViewById(R.id.empty_view_participants);
        stringManager.setTextToView(emptyView, R.string.empty_participants);
        super.updateTexts();
    }

    /**
     * Contract for the host activity, checked in onAttach. Of its own methods only disableSplash
     * is called in this class, together with getClient and showProfile.
     */
    public interface MainFragmentInteraction extends CommonFragmentInteraction {

        void relogin();

        void showBranches();

        void disableSplash();

    }

    @Override
    protected NoDublicatingCoppyOnArrayList<ServerMessage> getMessagesList() {
        return currentChatRoom == null ? null : currentChatRoom.getRoomActiveMessages();
    }

    @Override
    protected String getTargetId() {
        return String.valueOf(currentChatRoom.getRoom().getRoomID());
    }

    @Override
    protected String getTaragetType() {
        // Marks sent messages as room messages.
        return "Room";
    }

    @Override
    protected String getSendMessageLink() {
        // The send link targets the messages endpoint of the current room's ID.
        return MAHttpClientManager.getStringLink(R.string.no_translate_messages, String.valueOf(currentChatRoom.getRoom().getRoomID()));
    }

    @Override
    protected void showPickImageLayer() {
        super.showPickImageLayer();
        // Locks the drawers closed while the image picker is shown; onBackPressed and onResume
        // unlock them.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Logs every key of the bundle and parses its "data" JSON into specialConfiguration. The
     * stored notification counter for the target is reset to 0 under the lowercase type plus ID,
     * so a ROOM notification for 12 uses "room12". A null bundle clears the target. A bundle
     * without "data", or with JSON that fails to parse, leaves the previous target in place.
     */
    public void onNewNotification(Bundle data) {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onNewNotification "));
        if (data != null) {
            Iterator<String> keysIterat = data.keySet().iterator();
            StringBuilder builder = new StringBuilder();
            while (keysIterat.hasNext()) {
                String key = keysIterat.next();
                builder.append(key).append(":").append(data.get(key));
            }
            logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onNewNotification \n" + builder.toString()));
            String json = data.getString("data");
            if (json != null) {
                try {
                    specialConfiguration = new NotificationDataObject(json);
                    SettingsManager.getInstance(activity).saveNotifNumber(specialConfiguration.getType().name().toLowerCase().concat(String.valueOf(specialConfiguration.getId())), 0);
                    logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "specialConfiguration parsed "));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            specialConfiguration = null;
        }
    }

    @Override
    protected void onSuccesGetRoomInfo(ArrayList<LeftDrawerRoom> response) {
        for (LeftDrawerRoom room : response) {
            drawerRooms.remove(room);
            drawerRooms.add(room);
            logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "room " + room.getText()));
        }
        updateChildrenForGroup(LEFT_DRAWER_GROUP_ROOMS);
        uiHandler.obtainMessage(Constants.HANDLER_REFRESH_LEFT_DRAWER).sendToTarget();
    }

    @Override
    protected void onRetryGetRoomInfo() {
        getInformationForNewRooms();
    }

    @Override
    protected void onFailGetRoomInfo() {
        // Closes the app when room info cannot be loaded.
        MainApplication.killApp();
    }

}
