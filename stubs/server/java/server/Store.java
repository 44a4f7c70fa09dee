package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Backend replacement (stands in for the app's backend, which can't be had here): the in-memory
 * state of the server, users, sessions, rooms, feed items, private messages, uploaded files,
 * presence and crash reports, filled from the seed file beside it. Every method is synchronized on
 * the store; publishing over STOMP is left to the callers.
 */
public final class Store {

	/** Milliseconds without a presence post after which a user counts as offline. */
	static final long PRESENCE_TIMEOUT_MS = 45000;

	/** Profile fields, in the order they are written; all strings, never null. */
	static final String[] PROFILE_FIELDS = {"fullName", "company", "job", "taxId", "country", "city", "coordinates",
			"interests", "mobile", "phone", "fax", "website", "email", "skypeAccount", "icq"};

	public static final class User {
		public int id;
		public String password;
		public String clientId;
		public final Map<String, String> profile = new LinkedHashMap<String, String>();
		public final JsonObject ratings = new JsonObject();
		public final Set<Integer> rooms = new LinkedHashSet<Integer>();
		public final Map<Integer, Boolean> push = new HashMap<Integer, Boolean>();
		public final Map<Integer, Integer> lastRead = new HashMap<Integer, Integer>();
		public final Set<String> pushIds = new LinkedHashSet<String>();
		public byte[] avatar;
		public String avatarType;
		public int avatarVersion;
	}

	public static final class Room {
		public int id;
		public JsonObject names = new JsonObject();
		public JsonArray queries = new JsonArray();
		public final List<Integer> children = new ArrayList<Integer>();
	}

	/** A feed item of a room (roomId != 0) or a private message (toUserId != 0). */
	public static final class Item {
		public int id;
		public String type;
		public int userId;
		public int roomId;
		public int toUserId;
		public long created;
		public JsonObject data;
		public boolean deleted;
		public boolean edited;
	}

	public static final class FileData {
		public int id;
		public String name;
		public String type;
		public byte[] bytes;
		public int width;
		public int height;
	}

	/** Online users of one room as a change in presence: who came and who left. */
	public static final class PresenceChange {
		public final int roomId;
		public final List<Integer> online = new ArrayList<Integer>();
		public final List<Integer> offline = new ArrayList<Integer>();

		PresenceChange(int roomId) {
			this.roomId = roomId;
		}
	}

	public final String namespace;
	public final JsonObject locales;
	public final JsonObject strings;
	public final JsonArray countries;
	public final List<String> companies = new ArrayList<String>();
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
	public final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
	public final Map<Integer, FileData> files = new HashMap<Integer, FileData>();
	public final Map<String, Integer> sessions = new HashMap<String, Integer>();
	public final List<JsonObject> crashReports = new ArrayList<JsonObject>();
	public final Set<String> restoreRequests = new LinkedHashSet<String>();
	private final Map<Integer, Set<Integer>> presenceRooms = new HashMap<Integer, Set<Integer>>();
	private final Map<Integer, Long> presenceSeen = new HashMap<Integer, Long>();
	private final SecureRandom random = new SecureRandom();
	private int nextUserId = 1;
	private int nextItemId = 1;

	Store(Path seedFile) throws IOException {
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
		namespace = seed.get("namespace").getAsString();
		locales = seed.getAsJsonObject("locales");
		strings = seed.getAsJsonObject("strings");
		countries = seed.getAsJsonArray("countries");
		for (JsonElement company : seed.getAsJsonArray("companies")) {
			companies.add(company.getAsString());
		}
		for (JsonElement element : seed.getAsJsonArray("rooms")) {
			JsonObject seedRoom = element.getAsJsonObject();
			Room room = new Room();
			room.id = seedRoom.get("id").getAsInt();
			room.names = seedRoom.getAsJsonObject("names");
			if (seedRoom.has("recommendedSearchQueries")) {
				room.queries = seedRoom.getAsJsonArray("recommendedSearchQueries");
			}
			if (seedRoom.has("children")) {
				for (JsonElement child : seedRoom.getAsJsonArray("children")) {
					room.children.add(child.getAsInt());
				}
			}
			rooms.put(room.id, room);
		}
		for (JsonElement element : seed.getAsJsonArray("users")) {
			JsonObject seedUser = element.getAsJsonObject();
			User user = register(seedUser);
			if (seedUser.has("ratings")) {
				for (Map.Entry<String, JsonElement> rating : seedUser.getAsJsonObject("ratings").entrySet()) {
					user.ratings.add(rating.getKey(), rating.getValue());
				}
			}
			if (seedUser.has("rooms")) {
				for (JsonElement room : seedUser.getAsJsonArray("rooms")) {
					user.rooms.add(room.getAsInt());
					user.push.put(room.getAsInt(), true);
				}
			}
		}
		long now = now();
		for (JsonElement element : seed.getAsJsonArray("items")) {
			JsonObject seedItem = element.getAsJsonObject();
			Item item = newItem(seedItem.has("itemType") ? seedItem.get("itemType").getAsString() : "ChatMessage", seedItem.get("user").getAsInt(),
					seedItem.has("room") ? seedItem.get("room").getAsInt() : 0, seedItem.has("to") ? seedItem.get("to").getAsInt() : 0);
			item.created = now - seedItem.get("minutesAgo").getAsLong() * 60000;
			item.data = seedItem.has("data") ? seedItem.getAsJsonObject("data") : chatData(seedItem.get("text").getAsString());
		}
	}

	static long now() {
		return Instant.now().toEpochMilli();
	}

	static String formatDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/** Plain text as the chat markup: &lt;xmsg&gt; with escaped text and &lt;br/&gt; for new lines. */
	static JsonObject chatData(String text) {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "\n").replace("\n", "<br/>");
		JsonObject data = new JsonObject();
		data.addProperty("htmlText", "<xmsg>" + escaped + "</xmsg>");
		return data;
	}

	// ---------------------------------------------------------------- users and sessions

	/**
	 * Makes a user from the registration keys (matched ignoring case, "skype" for skypeAccount).
	 * Returns null when the e-mail is taken.
	 */
	synchronized User register(JsonObject body) {
		String email = string(body, "email");
		if (email.isEmpty() || findByEmail(email) != null) {
			return null;
		}
		User user = new User();
		user.id = body.has("id") ? body.get("id").getAsInt() : nextUserId;
		nextUserId = Math.max(nextUserId, user.id + 1);
		user.password = string(body, "password");
		user.clientId = "client-" + user.id;
		for (String field : PROFILE_FIELDS) {
			user.profile.put(field, "");
		}
		updateProfile(user, body);
		if (user.profile.get("skypeAccount").isEmpty()) {
			user.profile.put("skypeAccount", string(body, "skype"));
		}
		for (String rating : new String[] {"contra", "pro", "thanks", "trustLevel"}) {
			user.ratings.addProperty(rating, 0);
		}
		users.put(user.id, user);
		return user;
	}

	/** Sets each profile field that the body names, matched ignoring case; null becomes "". */
	synchronized void updateProfile(User user, JsonObject body) {
		for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
			for (String field : PROFILE_FIELDS) {
				if (field.equalsIgnoreCase(entry.getKey())) {
					user.profile.put(field, entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString());
				}
			}
		}
	}

	synchronized User findByEmail(String email) {
		for (User user : users.values()) {
			if (user.profile.get("email").equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	synchronized User findByClientId(String clientId) {
		for (User user : users.values()) {
			if (user.clientId.equals(clientId)) {
				return user;
			}
		}
		return null;
	}

	synchronized String newSession(User user) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		sessions.put(token.toString(), user.id);
		return token.toString();
	}

	/** The user of a session token, or null. */
	synchronized User session(String token) {
		Integer id = token == null ? null : sessions.get(token);
		return id == null ? null : users.get(id);
	}

	// ---------------------------------------------------------------- items

	synchronized Item newItem(String type, int userId, int roomId, int toUserId) {
		Item item = new Item();
		item.id = nextItemId++;
		item.type = type;
		item.userId = userId;
		item.roomId = roomId;
		item.toUserId = toUserId;
		item.created = now();
		items.put(item.id, item);
		return item;
	}

	synchronized Item postText(int userId, int roomId, int toUserId, String text) {
		Item item = newItem("ChatMessage", userId, roomId, toUserId);
		item.data = chatData(text);
		return item;
	}

	/** A chat message whose markup carries the uploaded file as a fileTransfer element. */
	synchronized Item postFile(int userId, int roomId, int toUserId, FileData file, String url) {
		Item item = newItem("ChatMessage", userId, roomId, toUserId);
		String name = file.name.replace("&", "&amp;").replace("\"", "&quot;");
		String image = file.width > 0 ? " isimage=\"true\" imageheight=\"" + file.height + "\" imagewidth=\"" + file.width + "\"" : " isimage=\"false\"";
		item.data = new JsonObject();
		item.data.addProperty("htmlText", "<xmsg><fileTransfer id=\"" + file.id + "\" file=\"" + name + "\" filelength=\""
				+ file.bytes.length + "\"" + image + ">" + url + "</fileTransfer></xmsg>");
		return item;
	}

	synchronized FileData addFile(String name, String type, byte[] bytes, int width, int height) {
		FileData file = new FileData();
		file.id = nextItemId++;
		file.name = name;
		file.type = type;
		file.bytes = bytes;
		file.width = width;
		file.height = height;
		files.put(file.id, file);
		return file;
	}

	/** Replaces the text of a room chat message; null when there is no such live item. */
	public synchronized Item editItem(int itemId, String text) {
		Item item = items.get(itemId);
		if (item == null || item.deleted || item.roomId == 0 || !"ChatMessage".equals(item.type)) {
			return null;
		}
		item.data = chatData(text);
		item.edited = true;
		return item;
	}

	/** Marks a room item deleted; null when there is no such live item. */
	public synchronized Item deleteItem(int itemId) {
		Item item = items.get(itemId);
		if (item == null || item.deleted || item.roomId == 0) {
			return null;
		}
		item.deleted = true;
		return item;
	}

	synchronized List<Item> roomItems(int roomId) {
		List<Item> result = new ArrayList<Item>();
		for (Item item : items.values()) {
			if (item.roomId == roomId && roomId != 0) {
				result.add(item);
			}
		}
		return result;
	}

	/** Private messages between the two users, oldest first. */
	synchronized List<Item> dialog(int userId, int otherId) {
		List<Item> result = new ArrayList<Item>();
		for (Item item : items.values()) {
			if (item.roomId == 0 && ((item.userId == userId && item.toUserId == otherId) || (item.userId == otherId && item.toUserId == userId))) {
				result.add(item);
			}
		}
		return result;
	}

	/** Unread: sent to the viewer by someone else, after the viewer's read mark for that dialog. */
	synchronized boolean isUnread(Item item, int viewerId) {
		if (item.roomId != 0 || item.toUserId != viewerId || item.deleted) {
			return false;
		}
		Integer mark = users.get(viewerId).lastRead.get(item.userId);
		return mark == null || item.id > mark;
	}

	/** The feed item as the client parses it, seen by the given user. */
	synchronized JsonObject itemJson(Item item, int viewerId) {
		JsonObject json = new JsonObject();
		json.addProperty("id", item.id);
		json.addProperty("itemType", item.type);
		json.addProperty("userId", item.userId);
		if (item.roomId == 0) {
			json.addProperty("interlocutorId", item.userId == viewerId ? item.toUserId : item.userId);
		}
		json.addProperty("createdDate", formatDate(item.created));
		JsonObject data = item.data.deepCopy();
		if ("ChatMessage".equals(item.type)) {
			if (item.deleted) {
				data.addProperty("htmlText", "");
			}
			data.addProperty("edited", item.edited);
			data.addProperty("isUnread", isUnread(item, viewerId));
		}
		data.addProperty("isDeleted", item.deleted);
		json.add("data", data);
		return json;
	}

	/** The plain words of an item, markup left out, for search. */
	static String plainText(Item item) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, JsonElement> entry : item.data.entrySet()) {
			if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) {
				text.append(entry.getValue().getAsString().replaceAll("<[^>]*>", " ")).append(' ');
			}
		}
		return text.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	// ---------------------------------------------------------------- rooms

	synchronized JsonObject roomJson(Room room) {
		JsonObject json = new JsonObject();
		json.addProperty("id", room.id);
		json.add("names", room.names);
		json.add("recommendedSearchQueries", room.queries);
		JsonObject links = new JsonObject();
		JsonArray children = new JsonArray();
		for (int child : room.children) {
			children.add(child);
		}
		links.add("children", children);
		json.add("links", links);
		return json;
	}

	/** Members of the room (users who added it) and users present in it. */
	synchronized Set<Integer> participants(int roomId) {
		Set<Integer> result = new LinkedHashSet<Integer>();
		for (User user : users.values()) {
			if (user.rooms.contains(roomId) || isOnline(user.id, roomId)) {
				result.add(user.id);
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- presence

	synchronized boolean isOnline(int userId, int roomId) {
		Set<Integer> present = presenceRooms.get(userId);
		return present != null && present.contains(roomId);
	}

	/**
	 * Records that the user is present in exactly these rooms from now on. Returns the changes to
	 * announce: the rooms he came to and the rooms he left.
	 */
	synchronized List<PresenceChange> presence(int userId, Set<Integer> roomIds) {
		List<PresenceChange> changes = new ArrayList<PresenceChange>();
		Set<Integer> before = presenceRooms.containsKey(userId) ? presenceRooms.get(userId) : new HashSet<Integer>();
		for (int roomId : roomIds) {
			if (!before.contains(roomId)) {
				PresenceChange change = new PresenceChange(roomId);
				change.online.add(userId);
				changes.add(change);
			}
		}
		for (int roomId : before) {
			if (!roomIds.contains(roomId)) {
				PresenceChange change = new PresenceChange(roomId);
				change.offline.add(userId);
				changes.add(change);
			}
		}
		presenceRooms.put(userId, new HashSet<Integer>(roomIds));
		presenceSeen.put(userId, now());
		return changes;
	}

	/** Drops users who have not posted presence in time; returns the rooms they left. */
	synchronized List<PresenceChange> expirePresence() {
		List<PresenceChange> changes = new ArrayList<PresenceChange>();
		long limit = now() - PRESENCE_TIMEOUT_MS;
		for (Integer userId : new ArrayList<Integer>(presenceSeen.keySet())) {
			if (presenceSeen.get(userId) < limit) {
				changes.addAll(presence(userId, new HashSet<Integer>()));
				presenceSeen.remove(userId);
				presenceRooms.remove(userId);
			}
		}
		return changes;
	}

	// ---------------------------------------------------------------- helpers

	/** The value of the key matched ignoring case, as a string; "" when missing or null. */
	static String string(JsonObject object, String key) {
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(key) && !entry.getValue().isJsonNull()) {
				return entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString();
			}
		}
		return "";
	}
}
