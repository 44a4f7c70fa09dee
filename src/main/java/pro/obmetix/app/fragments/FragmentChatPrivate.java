/*
 * Shows a one-to-one private chat on top of FragmentChat. onCreate reads the interlocutor id, own
 * id and name from the arguments, makes a ChatDataPM the application's active private chat and
 * sets the interlocutor's display name. onCreateView inflates the layout and subscribes to Stomp
 * private messages, whose frames are routed by their "x-type" header to update, delete or add
 * handlers. Once the room is fetched, the first participant other than the interlocutor is renamed
 * to the localized "You" and a mark-as-read request is posted; success zeroes the drawer dialog's
 * unread count, and failure shows a retry or error alert.
 */
package pro.obmetix.app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ctb.utils.com.objects.LogObject;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.HistoryActivity;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.ProfileActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.SearchListActivity;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.interfaces.StompListenerPrivateMessages;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.managers.StompManager;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.ChatDataPM;
import pro.obmetix.app.objects.NoDublicatingCoppyOnArrayList;
import pro.obmetix.app.objects.RoomUser;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerPMDialog;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerRoom;
import pro.obmetix.app.util.AlertObjectUtils;

public class FragmentChatPrivate extends FragmentChat implements StompListenerPrivateMessages{
    public static final String PARAM_INTERLOCUTOR_ID = "interlocutorId";
    public static final String PARAM_INTERLOCUTOR_NAME = "interlocutorName";
    public static final String PARAM_ME = "me";

    /**
     * Expects a bundle holding PARAM_INTERLOCUTOR_ID, PARAM_INTERLOCUTOR_NAME and PARAM_ME.
     */
    public static FragmentChatPrivate newInstance(Bundle arguments) {
        FragmentChatPrivate fragment = new FragmentChatPrivate();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Read in onCreate; it keeps its default of 0 when no arguments were supplied.
     */
    private int interlocutorID;

    public FragmentChatPrivate() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments only a warning is logged, so the active chat, currentChatRoom and the
        // drawer dialog are left untouched.
        if(args == null){
            logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "NO DATA"));
        }
        else{
            interlocutorID = args.getInt(PARAM_INTERLOCUTOR_ID);
            // The default passed to getInt is interlocutorID, which was just read from the same
            // key, so both reads give the same id.
            MainApplication.setActiveChatPM(new ChatDataPM(this, args.getInt(PARAM_ME), args.getInt(PARAM_INTERLOCUTOR_ID, interlocutorID)));
            currentChatRoom = MainApplication.getActiveChatPM();
            currentChatRoom.initRoomData();
            // The user is looked up after initRoomData. Every field is kept except the name, which
            // comes from the arguments and falls back to an empty string.
            RoomUser ru = currentChatRoom.getUserById(interlocutorID);
            ru.updateUser(ru.getClientID(), ru.getCompany(), args.getString(PARAM_INTERLOCUTOR_NAME, new String()),
            ru.getPosition(), ru.getUserID());
            // A drawer dialog is created only when none is active, so an existing one keeps its
            // unread count.
            if(MainApplication.getActivePMDialog() == null){
                MainApplication.setActivePMDialog(new LeftDrawerPMDialog(interlocutorID));
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        mainView = inflater.inflate(R.layout.fragment_private_chat, container, false);
        initViewComponents();
        // Registers this fragment with the StompManager, after the views are built, so private
        // frames reach onPrivateMessageReceived.
        StompManager.getInstance().setPmListener(this);
        return mainView;
    }

    /**
     * to link view components and set listeners to them
     */
    @Override
    protected void initViewComponents(){
        super.initViewComponents();
        // 105: show progress bar
        uiHandler.obtainMessage(HANDLER_SHOW_HIDE_SEARCHING_NOTIFICATION, true).sendToTarget();
        // changeRoom takes a LeftDrawerRoom, so one is built with the interlocutor id as its room
        // id and the interlocutor's name as its title.
        LeftDrawerRoom fakeRoom = new LeftDrawerRoom();
        fakeRoom.setRoomID(interlocutorID);
        fakeRoom.setCustomTitle(currentChatRoom.getUserById(interlocutorID).getUserName());
        currentChatRoom.changeRoom(fakeRoom);
        chatTextViewTitle.setText(currentChatRoom.getUserById(interlocutorID).getUserName());
    }

    @Override
    public void onShowFullMessageClicked(ServerMessage message) {
        // Messages without user info do not open the full-message view.
        if(message.hasUserInfo()){
            showFullMessageActivity(message, false);
        }
    }

    /**
     * Posts a read receipt carrying UserId and, when found, LastKnownMessageId, which is the id of
     * the newest message sent by the interlocutor. The list is scanned from the end. For example,
     * with messages ids 5 (interlocutor), 6 (me), 7 (interlocutor), 8 (me), it checks 8, then
     * stops at 7. If the interlocutor sent nothing, the key is omitted.
     */
    private void sendMarkAsRead(){
        try {
            final JSONObject json = new JSONObject();
            json.put("UserId", interlocutorID);

            NoDublicatingCoppyOnArrayList<ServerMessage> messages = currentChatRoom.getRoomActiveMessages();
            //looking for last incoming top position message
            for (int i = messages.size() - 1; i >= 0 ; i--) {
                ServerMessage message = messages.get(i);
                if(message.getUser().getUserID() == interlocutorID){
                    json.put("LastKnownMessageId", message.getStompMessageID());
                    break;
                }
            }

            // Sent with the X_COMPAT_VERSION_2 additional header.
            MAHttpClientManager.doPostAsyncEntity(R.string.no_translate_mark_as_read, new StringEntity(json.toString(), "UTF-8"), new MAJsonAsyncResponseHandler<Boolean>(mainHandler) {
                @Override
                public void onTaskStart() {

                }

                @Override
                public void onTaskFinish() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, Boolean response) {
                    LeftDrawerPMDialog dialog = MainApplication.getActivePMDialog();
                    if(dialog != null){
                        // Adding the negative of the current count resets it to zero, e.g. 4 plus
                        // -4 gives 0.
                        dialog.addUnreadCount(-dialog.getUnreadCount());
                    }
                }

                @Override
                protected Boolean parseResponse(InputStream rawJsonData) throws Throwable {
                    // The body is not parsed, and onSuccess does not use the response value.
                    return null;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button repeats the whole request; any other button only
                            // dismisses the dialog.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    sendMarkAsRead();
                                    break;
                                default:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };
                    AlertDialogObject object;
                    // Socket errors get a retry dialog. Other failures get an error dialog whose
                    // single negative Close button falls into the dismiss branch.
                    if(throwable instanceof SocketException){
                        object = AlertObjectUtils.getObjectOfRetry(clickListener);
                    }
                    else{
                        object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, clickListener));
                    }
                    logger.writeLog(new LogObject(getClass(), throwable, true, LogObject.LOG_MODE.ERROR, "fail " + failureMessage));
                    mainHandler.showAlert(object);
                }
            }, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
        } catch (UnsupportedEncodingException e) {
            // On encoding or JSON errors the stack trace is printed and no request is sent.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void addCustomExtrasForAndStartInent(Intent intent) {
        // History is opened for the interlocutor, with the room flag false to mark a private
        // conversation.
        intent.putExtra(HistoryActivity.ID_ARGUMENT, interlocutorID);
        intent.putExtra(HistoryActivity.IS_ROOM_ARGUMENT, false);
        startActivity(intent);
    }

    @Override
    protected void addCustomExtrasForSearchIntent(Intent intent) {
        intent.putExtra(SearchListActivity.IS_PM_CHAT, true);
    }

    /*
    implemented StompListenerPrivateMessages interface
     */

    @Override
    public void onNewMessage(String message, Map<?, ?> headers) {
        // The room parses the raw frame text; the adapter is then refreshed on the UI handler.
        currentChatRoom.addMessageToRoom(new StringReader(message));
        // 101: new message added
        uiHandler.obtainMessage(HANDLER_NOTIFY_ADAPTER).sendToTarget();
    }

    @Override
    public void onPrivateMessageReceived(String message, Map<?, ?> headers) {
        logger.writeLog(new LogObject(getClass(), true, new String[]{"message " + message}));
        // Frames without an "x-type" header are ignored, and any type other than update or delete
        // is handled as a new message.
        Object obj = headers.get("x-type");
        if(obj != null){
            switch ((String)obj){
                case "PrivateMessage.Update":
                    onUpdateMessage(message, headers);
                    break;
                case "PrivateMessage.Delete":
                    onDeleteMessage(message, headers);
                    break;
                default:
                    onNewMessage(message, headers);
                    break;
            }
        }
    }

    @Override
    public void onUserClicked(int userId) {
        RoomUser user = currentChatRoom.getUserById(userId);
        // Unknown ids do nothing. The profile opens without the send-message option.
        if(user != null){
            try {
                Intent in = new Intent(activity, ProfileActivity.class);
                in.putExtra(ProfileActivity.USER_PARAM_DATA, user.toJSON().toString());
                in.putExtra(ProfileActivity.USER_CAN_SEND_MESSAGE, false);
                startActivity(in);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String getTargetId() {
        // Together with getTaragetType, this gives the base class the interlocutor id and the
        // "Private" type as the message target.
        return String.valueOf(interlocutorID);
    }

    @Override
    protected String getTaragetType() {
        return "Private";
    }

    @Override
    protected String getSendMessageLink(){
        // The send URL is built from the send_pm resource with the interlocutor id.
        return MAHttpClientManager.getStringLink(R.string.no_translate_send_pm, String.valueOf(interlocutorID));
    }

    @Override
    public void allParticipantsAdded() {

    }

    @Override
    public void onRoomFetched() {
        super.onRoomFetched();
        //replace user's name with translation "You":)
        for (RoomUser user :  currentChatRoom.getRoomParticipants()) {
            if(user.getUserID() != interlocutorID){
                user.updateUser(user.getClientID(), user.getCompany(), StringManager.getInstance().getStringByResID(R.string.you),
                        user.getPosition(), user.getUserID());
                break;
            }
        }
        // The title is refreshed, and messages are marked as read only after the room data is
        // fetched, so the newest incoming message id can be found.
        chatTextViewTitle.setText(currentChatRoom.getUserById(interlocutorID).getUserName());
        //mark pm room as read
        sendMarkAsRead();
    }

    @Override
    protected NoDublicatingCoppyOnArrayList<ServerMessage> getMessagesList() {
        // Returns null while no room exists, as when onCreate had no arguments.
        return currentChatRoom == null ? null : currentChatRoom.getRoomActiveMessages();
    }
}
