package pro.obmetix.app.objects;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pro.obmetix.app.objects.messagedata.AdvertismentMessageData;
import pro.obmetix.app.objects.messagedata.BlackListEntryMessageData;
import pro.obmetix.app.objects.messagedata.ChatMessageData;
import pro.obmetix.app.objects.messagedata.CompanyMessageData;
import pro.obmetix.app.objects.messagedata.FeedBackEntryMessageData;
import pro.obmetix.app.objects.messagedata.ForumMessageData;
import pro.obmetix.app.objects.messagedata.GoodsMessageData;
import pro.obmetix.app.objects.messagedata.JobMessageData;
import pro.obmetix.app.objects.messagedata.MessageData;
import pro.obmetix.app.objects.messagedata.UserFileMessageData;
import pro.obmetix.app.objects.messagedata.UserVideoMessageData;

/**
 * One feed item or private message:
 * {"id":int,"itemType":"ChatMessage",...,"userId":int,"createdDate":"2016-01-20T16:07:35Z","data":{...}}.
 * The payload in "data" is read by the messagedata class of the item type. Items order by creation
 * date, then by id, oldest first.
 */
public class ServerMessage implements Comparable<ServerMessage> {

	/**
	 * Resolves the author's id to the user object shared by the room.
	 */
	public interface ServerMessageInteractionListener {
		RoomUser getUserById(int userID);

		RoomUser getUserById(int userID, boolean addToParticipants);
	}

	public enum MESSAGE_TYPE {
		ChatMessage, Advertisment, BlackListEntry, Company, FeedBackEntry, Forum, Goods, Job, UserFile, UserVideo
	}

	private static final String TAG_ID = "id";
	private static final String TAG_TYPE = "itemType";
	private static final String TAG_USER_ID = "userId";
	private static final String TAG_CREATED_DATE = "createdDate";
	private static final String TAG_DATA = "data";
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private int itemId;
	private MESSAGE_TYPE messageType;
	private Date createdDate;
	private MessageData specialData;
	private RoomUser user;
	private boolean hasUser;

	public ServerMessage(JsonReader reader, boolean isPM, ServerMessageInteractionListener listener) throws IOException {
		this(reader, isPM, listener, false);
	}

	/**
	 * Consumes exactly one JSON object. A private message whose type is not given is a chat message.
	 * When "data" comes before "itemType" it is kept as text and read once the type is known.
	 * addToParticipants is passed on when the author is looked up.
	 */
	public ServerMessage(JsonReader reader, boolean isPM, ServerMessageInteractionListener listener, boolean addToParticipants) throws IOException {
		int userId = 0;
		String bufferedData = null;
		messageType = isPM ? MESSAGE_TYPE.ChatMessage : null;
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equalsIgnoreCase(TAG_ID)) {
				itemId = reader.nextInt();
			} else if (name.equalsIgnoreCase(TAG_TYPE)) {
				messageType = getTypeByName(reader.nextString());
			} else if (name.equalsIgnoreCase(TAG_USER_ID)) {
				userId = reader.nextInt();
				hasUser = true;
			} else if (name.equalsIgnoreCase(TAG_CREATED_DATE)) {
				createdDate = parseDate(reader.nextString());
			} else if (name.equalsIgnoreCase(TAG_DATA)) {
				if (messageType != null) {
					specialData = parseData(reader);
				} else {
					StringWriter buffer = new StringWriter();
					copyValue(reader, new JsonWriter(buffer));
					bufferedData = buffer.toString();
				}
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		if (messageType == null) {
			throw new IOException("No item type");
		}
		if (bufferedData != null) {
			specialData = parseData(new JsonReader(new StringReader(bufferedData)));
		}
		if (specialData == null) {
			throw new IOException("No item data");
		}
		if (createdDate == null) {
			throw new IOException("No item date");
		}
		if (hasUser && listener != null) {
			user = addToParticipants ? listener.getUserById(userId, true) : listener.getUserById(userId);
		}
	}

	private static MESSAGE_TYPE getTypeByName(String name) throws IOException {
		for (MESSAGE_TYPE type : MESSAGE_TYPE.values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		throw new IOException("Unknown item type " + name);
	}

	private static Date parseDate(String date) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(date);
		} catch (ParseException e) {
			throw new IOException("Bad date " + date);
		}
	}

	private MessageData parseData(JsonReader reader) throws IOException {
		switch (messageType) {
		case Advertisment:
			return new AdvertismentMessageData(reader);
		case BlackListEntry:
			return new BlackListEntryMessageData(reader);
		case Company:
			return new CompanyMessageData(reader);
		case FeedBackEntry:
			return new FeedBackEntryMessageData(reader);
		case Forum:
			return new ForumMessageData(reader);
		case Goods:
			return new GoodsMessageData(reader);
		case Job:
			return new JobMessageData(reader);
		case UserFile:
			return new UserFileMessageData(reader);
		case UserVideo:
			return new UserVideoMessageData(reader);
		default:
			return new ChatMessageData(reader);
		}
	}

	/**
	 * Copies the next value, with everything nested in it, from the reader to the writer.
	 */
	private static void copyValue(JsonReader reader, JsonWriter writer) throws IOException {
		switch (reader.peek()) {
		case BEGIN_OBJECT:
			reader.beginObject();
			writer.beginObject();
			while (reader.hasNext()) {
				writer.name(reader.nextName());
				copyValue(reader, writer);
			}
			reader.endObject();
			writer.endObject();
			break;
		case BEGIN_ARRAY:
			reader.beginArray();
			writer.beginArray();
			while (reader.hasNext()) {
				copyValue(reader, writer);
			}
			reader.endArray();
			writer.endArray();
			break;
		case NUMBER:
			writer.value(new BigDecimal(reader.nextString()));
			break;
		case BOOLEAN:
			writer.value(reader.nextBoolean());
			break;
		case NULL:
			reader.nextNull();
			writer.nullValue();
			break;
		default:
			writer.value(reader.nextString());
			break;
		}
		writer.flush();
	}

	public int getItemId() {
		return itemId;
	}

	/**
	 * The id that the read mark of a private dialog names; the same as the item id.
	 */
	public int getStompMessageID() {
		return itemId;
	}

	public MESSAGE_TYPE getMessageType() {
		return messageType;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public MessageData getSpecialData() {
		return specialData;
	}

	public RoomUser getUser() {
		return user;
	}

	public boolean hasUserInfo() {
		return hasUser && user != null;
	}

	@Override
	public int compareTo(ServerMessage another) {
		int result = createdDate.compareTo(another.createdDate);
		if (result == 0) {
			result = itemId < another.itemId ? -1 : (itemId == another.itemId ? 0 : 1);
		}
		return result;
	}
}
