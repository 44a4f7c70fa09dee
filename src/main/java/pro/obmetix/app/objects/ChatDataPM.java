/*
 * A private-message chat with one other user, built on ChatDataBranch. It adds both users to
 * roomParticipants, builds the messages link from the interlocutor ID, builds the search request
 * body, and parses the server's message array, highlighting search hits. Changing the room stores
 * it and reloads messages at once.
 */
package pro.obmetix.app.objects;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerRoom;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;

public class ChatDataPM extends ChatDataBranch{
	private int interlocutorID;
	
	/**
	 * Adds two participants: the current user with the flag true, then the interlocutor with the
	 * flag false.
	 */
	public ChatDataPM(GetRoomInfoInteractionListener interactionListener, int userID, int userInterlocutionID) {
		super(interactionListener);
		interlocutorID = userInterlocutionID;
		roomParticipants.add(new RoomUser(true, userID));
		roomParticipants.add(new RoomUser(false, userInterlocutionID));
	}
	
	@Override
	public void changeRoom(LeftDrawerRoom room) {
		this.room = room;
		getMessagesFromServer();
	}

	@Override
	protected String getMessagesLink(){
		// The link is built from the interlocutor ID and the page size, not from the room ID.
		return MAHttpClientManager.getStringLink(R.string.no_translate_private_messages, String.valueOf(interlocutorID), String.valueOf(Constants.PAGINATION_RANGE));
	}
	
	@Override
	protected String getSearchBody(String roomSearchString) {
		return String.format("{\"Provider\": \"PrivateMessages\",\"Query\":{\"Filters\":[{\"Name\": \"ContainsAnyText\",\"Data\": %1$s},{\"Name\":\"UserId\",\"Data\":%2$s},{\"Name\":\"SortById\",\"Data\":{\"IsDescending\":true}}]}}", JSONObject.quote(roomSearchString), String.valueOf(room.getRoomID()));
	}
	
	@Override
	public boolean isPM(){
		return true;
	}
	
	@Override
	protected ArrayList<ServerMessage> parseMessages(JsonReader messagesReader, boolean isSearchResult) throws IOException {
		ArrayList<ServerMessage> messagesArray = new ArrayList<ServerMessage>();
		messagesReader.nextName(); //MessagesItem
		if (isSearchResult){
			messagesReader.beginObject();
			messagesReader.nextName(); //ServerMessageItems
		}
		messagesReader.beginArray();
		while (messagesReader.peek() != JsonToken.END_ARRAY) {
			// Each ServerMessage consumes one array element from the reader.
			ServerMessage newMessage = new ServerMessage(messagesReader, true, this);
			if (isSearchResult){
				String messageText = newMessage.getSpecialData().getMessageText().toString();
				// Messages containing a "<quote>" tag are left unhighlighted; in the others,
				// Utils.addHighLight marks searchString.
				if (!messageText.contains("<quote>")){
					Utils.addHighLight(newMessage, searchString);
				}
			}
			messagesArray.add(newMessage);
		}
		messagesReader.endArray();
		return messagesArray;
	}
}
