/*
 * Shows an expandable list with two groups: group 0 holds the user's paid rooms and group 1 holds
 * rooms available to buy. getInformation starts two independent async GETs. The root-rooms request
 * yields child room ids, which go to the inherited getRoomsToBuy, and its result lands in
 * onBranchesToBuyFetched. The user-rooms request parses full branches into userRooms. Both fill
 * listGroups (headers) and listChildren (rows), which the adapter holds by reference, so each
 * update ends with notifyDataSetChanged. A failure shows a dialog whose positive button sends the
 * same request again.
 */
package pro.obmetix.app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import ctb.utils.com.objects.LogObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

import pro.obmetix.app.AddRoomActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.adapters.AddRoomRootAdapter;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.interfaces.AddRoomAbstractFragment;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.objects.AddBranchServerBranch;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.adapter.addrooms.RootViewGroup;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerRoom;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Utils;

public class FragmentAddRoomRoot extends AddRoomAbstractFragment {

    private ExpandableListView listview;
    /**
     * Group headers, keyed by group index 0 or 1.
     */
    private SparseArray<RootViewGroup> listGroups;
    /**
     * Rows per group: the outer key is the group index and the inner key is the row position,
     * starting at 0.
     */
    private SparseArray<SparseArray<AddBranchServerBranch>> listChildren;
    private AddRoomRootAdapter adapter;

    /**
     * Null until the user-rooms request succeeds. addNewRoom, isFragmentInUserList and
     * updateUserRoomsNotification read it without a null check.
     */
    private ArrayList<AddBranchServerBranch> userRooms;

    private static final String TAG_INFO = "info";
    private static final String TAG_PUSH_NOTIFICATION = "enablePushNotifications";

    /**
     * These indices serve both as SparseArray keys and as ExpandableListView group positions.
     */
    private static final int USER_ROOMS_GROUP = 0;
    private static final int TO_BUY_ROOMS_GROUP = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_add_room_main, container, false);

        listview = (ExpandableListView) mainView.findViewById(R.id.Add_Room_List);
        listGroups = new SparseArray<>();
        listChildren = new SparseArray<>();
        adapter = new AddRoomRootAdapter(context, listGroups, listChildren, listener);
        listview.setAdapter(adapter);
        listview.setGroupIndicator(null);
        // Group 1 is expanded later, in onBranchesToBuyFetched, once its rows exist.
        listview.expandGroup(USER_ROOMS_GROUP);
        listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // When the user has no rooms, group 0 carries a prompt header with isUserBranches
                // false, and taps on its rows are swallowed.
                if (groupPosition == USER_ROOMS_GROUP && !listGroups.get(groupPosition).isUserBranches()) {
                    return true;
                }
                AddBranchServerBranch branch;
                // A child position beyond the stored rows gives a null branch, and that null is
                // still passed on to the listener.
                if (childPosition < listChildren.get(groupPosition).size()) {
                    branch = listChildren.get(groupPosition).get(childPosition);
                } else {
                    branch = null;
                }
                // Rows in group 0 open a personal room, and rows in group 1 drill into that
                // branch's children.
                if (groupPosition == USER_ROOMS_GROUP) {
                    listener.onPersonalRoomClicked(branch);
                } else {
                    listener.showChildrenFor(branch);
                }
                return false;
            }
        });
        listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // consume the click so groups stay expanded
                return true;
            }
        });
        getInformation();
        return mainView;
    }

    /**
     * Rebuilds one group's rows from scratch, keyed 0 to n-1 in list order, and replaces whatever
     * that group held before.
     */
    private void addRoomsToSparse(ArrayList<AddBranchServerBranch> userRooms, int index) {
        SparseArray<AddBranchServerBranch> sparseRooms = new SparseArray<>();
        for (int i = 0; i < userRooms.size(); i++) {
            sparseRooms.put(i, userRooms.get(i));
        }
        listChildren.put(index, sparseRooms);
    }

    @Override
    public void getInformation() {
        // Either request can finish first, and each one writes only its own group.
        getRootRooms();
        getUserRoomsFromServer();
    }

    private void getUserRoomsFromServer() {
        MAHttpClientManager.doGetAsync(R.string.no_translate_rooms_paid_with_info, null, getUserRoomsListener,
                new HeadersManager.ADDITION_HEADER[]{HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2});
    }

    private void getRootRooms() {
        MAHttpClientManager.doGetAsync(R.string.no_translate_root_rooms, null, getRootRoomsListener,
                new HeadersManager.ADDITION_HEADER[]{HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2});
    }

    private MAJsonAsyncResponseHandler<ArrayList<AddBranchServerBranch>> getUserRoomsListener = new MAJsonAsyncResponseHandler<ArrayList<AddBranchServerBranch>>(mainHandler) {
        @Override
        protected ArrayList<AddBranchServerBranch> parseResponse(InputStream rawJsonData) throws Throwable {
            ArrayList<AddBranchServerBranch> rooms = new ArrayList<>();
            try {
                JsonReader reader = Utils.openReaderSafe(rawJsonData);
                reader.beginObject();
                reader.nextName();
                reader.beginArray();
                while (reader.hasNext()) {
                    rooms.add(parseRoom(reader));
                }
                reader.endArray();
                reader.endObject();
                return rooms;
            } catch (UnsupportedEncodingException ex) {
            }
            return rooms;
        }


        @Override
        public void onTaskStart() {
            // Only this request shows a freezer; the root-rooms handler has empty start and finish
            // hooks.
            mainHandler.showUIFreezer();
        }

        @Override
        public void onTaskFinish() {
            mainHandler.dismissUIFreezer();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, ArrayList<AddBranchServerBranch> response) {
            // Replaces the whole list, so rooms added earlier through addNewRoom are dropped when
            // this request runs again.
            userRooms = response;
            addRoomsToSparse(userRooms, USER_ROOMS_GROUP);
            RootViewGroup group;
            // An empty result shows the prompt header with isUserBranches false; any rooms show
            // the "my branches" header with taps enabled.
            if (userRooms.isEmpty()) {
                group = new RootViewGroup(R.string.selectBranchesOfInterest, false);
            } else {
                group = new RootViewGroup(R.string.myBranches, true);
            }
            listener.resetStates();
            listGroups.put(USER_ROOMS_GROUP, group);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable t, String errorMesg) {
            DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button hands control to the listener. The positive button, or
                    // any other, sends the request again, so the dialog can repeat until a call
                    // succeeds.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            listener.onFailToGetRoomsClickListener();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                        default:
                            // getUserRoomsFromServer() is the request handled by this listener
                            getUserRoomsFromServer();
                            break;
                    }
                }
            };

            AlertDialogObject retryObject;
            // Socket errors get a plain retry dialog. Other errors get an error dialog built from
            // the status code and the cause, with a negative close button tied to the same
            // handler.
            if (t instanceof SocketException) {
                retryObject = AlertObjectUtils.getObjectOfRetry(mOnClickListener);
            } else {
                retryObject = AlertObjectUtils.getObjectOfRequestError(statusCode, t, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogRetryButtonClose, mOnClickListener));
            }
            logger.writeLog(new LogObject(AddRoomActivity.class, true, LogObject.LOG_MODE.INFO, "failure getUserRoomsListener " + errorMesg + " " + statusCode));
            mainHandler.showAlert(retryObject);

        }

    };

    private MAJsonAsyncResponseHandler<ArrayList<Integer>> getRootRoomsListener = new MAJsonAsyncResponseHandler<ArrayList<Integer>>(mainHandler) {
        @Override
        protected ArrayList<Integer> parseResponse(InputStream rawJsonData) throws Throwable {
            ArrayList<Integer> rooms = new ArrayList<>();
            try {
                JsonReader reader = Utils.openReaderSafe(rawJsonData);
                reader.beginObject();
                reader.nextName();
                reader.beginObject();
                while (reader.hasNext()) {
                    if (reader.nextName().equals("links")) {
                        rooms.addAll(parseChildren(reader));
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.endObject();
                return rooms;
            } catch (UnsupportedEncodingException ex) {
            }
            return rooms;
        }


        @Override
        public void onTaskStart() {
        }

        @Override
        public void onTaskFinish() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, ArrayList<Integer> response) {
            // Passes the ids to the inherited fetch, which reports back through
            // onBranchesToBuyFetched.
            getRoomsToBuy(response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable t, String errorMesg) {
            DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Unlike the user-rooms dialog, the negative button here only closes
                            // the dialog.
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                        default:
                            // getRootRooms() is the request handled by this listener
                            getRootRooms();
                            break;
                    }
                }
            };
            AlertDialogObject retryObject;
            if (t instanceof SocketException) {
                retryObject = AlertObjectUtils.getObjectOfRetry(mOnClickListener);
            } else {
                retryObject = AlertObjectUtils.getObjectOfRequestError(statusCode, t, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogRetryButtonClose, mOnClickListener));
            }
            logger.writeLog(new LogObject(AddRoomActivity.class, true, LogObject.LOG_MODE.INFO, "failure getRootRoomsListener " + errorMesg + " " + statusCode));
            mainHandler.showAlert(retryObject);
        }

    };

    /**
     * Reads one room object. The key "info" is matched case-sensitively and fills the room through
     * the inherited parseRoomInfo. The push key is matched ignoring case and sets the branch's
     * push flag. All other keys are skipped. The branch wraps the room before its fields are read,
     * so the room's data is filled in place.
     */
    protected AddBranchServerBranch parseRoom(JsonReader reader) throws IOException, JSONException {
        LeftDrawerRoom room = new LeftDrawerRoom();

        AddBranchServerBranch roomInfo = new AddBranchServerBranch(room, true);


        reader.beginObject();
        while (reader.hasNext()) {
            String tag = reader.nextName();
            if (tag.equals(TAG_INFO)) {
                parseRoomInfo(room, reader);
            } else if (tag.equalsIgnoreCase(TAG_PUSH_NOTIFICATION)) {
                roomInfo.setPushEnabled(reader.nextBoolean());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return roomInfo;
    }

    @Override
    public String getTitle() {
        return stringManager.getStringByResID(R.string.branches);
    }

    /**
     * Changes only the in-memory lists, so the caller must call notifyAdapter to redraw. Both
     * userRooms and the rows of group 0 must already exist, which means the user-rooms request has
     * succeeded. For example, with rows keyed 0 to 2, the new room goes in at key 3.
     */
    public void addNewRoom(AddBranchServerBranch roomToAdd) {
        userRooms.add(roomToAdd);
        // Group 0 now holds a user room, so its header is the user's branches and its rows answer
        // clicks.
        listGroups.put(USER_ROOMS_GROUP, new RootViewGroup(R.string.myBranches, true));
        SparseArray<AddBranchServerBranch> addedBranches = listChildren.get(USER_ROOMS_GROUP);
        int newBranchIndex = addedBranches.size();
        addedBranches.put(newBranchIndex, roomToAdd);
    }

    @Override
    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onBranchesToBuyFetched(ArrayList<AddBranchServerBranch> response) {
        // The header for group 1 is fixed. Its rows are rebuilt, then the group is expanded after
        // the notify, so it opens already holding its data.
        listGroups.put(TO_BUY_ROOMS_GROUP, new RootViewGroup(R.string.allBranches, false));
        addRoomsToSparse(response, TO_BUY_ROOMS_GROUP);
        adapter.notifyDataSetChanged();
        listview.expandGroup(TO_BUY_ROOMS_GROUP);
    }

    public boolean isFragmentInUserList(int roomId) {
        // Linear scan of userRooms that compares room ids.
        for (AddBranchServerBranch branch : userRooms) {
            if (branch.getRoom().getRoomID() == roomId) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<AddBranchServerBranch> getUserRooms() {
        // Returns the live list itself, so changes made by the caller affect this fragment's
        // state.
        return userRooms;
    }

    @Override
    public void updateUserRoomsNotification(SparseBooleanArray userBranchesNotifications) {
        // Writes each user room's push flag into the caller's array, keyed by room id. Existing
        // entries for those ids are overwritten, and other entries are left as they were.
        for (AddBranchServerBranch branch : userRooms) {
            userBranchesNotifications.put(branch.getRoom().getRoomID(), branch.isPushEnabled());
        }
    }
}
