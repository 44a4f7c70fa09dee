/*
 * Serves HTTP requests, routing each by method and slash-separated path: route answers
 * getTimestamp and crash reports itself and passes api/ paths to api, where the later branches
 * need an X-Session header that Store maps to a user. A thrown Failure becomes a JSON error with
 * its status, any other runtime exception a 500. Several calls lock the Store object around reads
 * and writes of users' rooms, push settings and files; new posts and presence changes also go out
 * through the Broker. Pictures and files are sent inside api, which then returns null so sendJson
 * adds nothing.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Backend replacement (stands in for the app's HTTP API, which can't be had here): serves every
 * link of src/main/res/values/links.xml below http://127.0.0.1:8087/, answering in the JSON shapes
 * the client's parsers read, plus the pictures it links to and the crash-report endpoints of the
 * error host. Calls that need a session check the X-Session header and answer 401 without one.
 */
final class Api implements HttpHandler {

	static final int MAX_UPLOAD = 5 * 1024 * 1024;

	/** A request that ends in an error answer. */
	static final class Failure extends RuntimeException {
		final int status;
		final JsonObject body;

		Failure(int status, String message) {
			super(message);
			this.status = status;
			body = new JsonObject();
			body.addProperty("status", "error");
			body.addProperty("message", message);
		}
	}

	private static final class Request {
		HttpExchange exchange;
		String method;
		String[] path;
		Map<String, String> query = new HashMap<String, String>();
		byte[] body;

		boolean is(String method, String pattern) {
			String[] parts = pattern.split("/");
			if (!this.method.equals(method) || parts.length != path.length) {
				return false;
			}
			for (int i = 0; i < parts.length; i++) {
				if (!parts[i].equals("*") && !parts[i].equals(path[i])) {
					return false;
				}
			}
			return true;
		}

		JsonObject json() {
			try {
				JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
				if (element.isJsonObject()) {
					return element.getAsJsonObject();
				}
			} catch (RuntimeException e) {
				// answered below
			}
			throw new Failure(400, "The body is not a JSON object");
		}
	}

	private final Store store;
	private final Broker broker;
	private final HttpServer server;
	private final ExecutorService executor;

	Api(Store store, Broker broker, int port) throws IOException {
		this.store = store;
		this.broker = broker;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(Main.HOST), port), 0);
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "http");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.start();
	}

	void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request();
			request.exchange = exchange;
			request.method = exchange.getRequestMethod();
			request.body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath().substring(1);
			request.path = path.split("/");
			parseForm(exchange.getRequestURI().getRawQuery(), request.query);
			route(request, path);
		} catch (Failure failure) {
			sendJson(exchange, failure.status, failure.body);
		} catch (RuntimeException e) {
			e.printStackTrace();
			sendJson(exchange, 500, new Failure(500, String.valueOf(e)).body);
		}
	}

	private void route(Request r, String path) throws IOException {
		if (r.is("GET", "getTimestamp")) {
			send(r.exchange, 200, "text/plain", String.valueOf(Store.now() / 1000).getBytes(StandardCharsets.UTF_8));
		} else if (r.method.equals("POST") && path.matches("[0-9A-Fa-f]+") && r.query.containsKey("app_id")) {
			crashReport(r, path);
		} else if (r.path.length < 2 || !r.path[0].equals("api")) {
			throw new Failure(404, "No such link " + path);
		} else {
			r.path = path.substring(4).split("/");
			sendJson(r.exchange, 200, api(r));
		}
	}

	/** The answer of an API call; pictures and files are sent here directly and give null. */
	private JsonObject api(Request r) throws IOException {
		if (r.is("GET", "app/version")) {
			JsonObject android = new JsonObject();
			android.addProperty("current", Main.currentVersion);
			android.addProperty("minimum", Main.minimumVersion);
			JsonObject versions = new JsonObject();
			versions.add("Android", android);
			JsonObject result = new JsonObject();
			result.add("versions", versions);
			result.add("amqp", amqp());
			result.add("locales", store.locales);
			return result;
		} else if (r.is("GET", "strings/*")) {
			JsonObject strings = store.strings.getAsJsonObject(r.path[1]);
			if (strings == null) {
				throw new Failure(404, "No strings for " + r.path[1]);
			}
			return strings;
		} else if (r.is("GET", "config")) {
			return amqp();
		} else if (r.is("POST", "login")) {
			return login(r);
		} else if (r.is("POST", "register")) {
			JsonObject body = r.json();
			body.remove("id");
			if (Store.string(body, "email").isEmpty() || Store.string(body, "password").isEmpty()) {
				throw new Failure(400, "E-mail and password are required");
			}
			Store.User user = store.register(body);
			if (user == null) {
				throw new Failure(409, "MailAlreadyRegistered");
			}
			return status("ok", "id", user.id);
		} else if (r.is("POST", "restore_password")) {
			String email = Store.string(r.json(), "Email");
			if (store.findByEmail(email) == null) {
				return status("NoAccount", null, 0);
			}
			synchronized (store) {
				store.restoreRequests.add(email);
			}
			return status("ok", null, 0);
		} else if (r.is("GET", "countries")) {
			JsonArray countries = new JsonArray();
			for (JsonElement element : store.countries) {
				JsonObject country = new JsonObject();
				country.add("isoCode", element.getAsJsonObject().get("isoCode"));
				country.add("name", element.getAsJsonObject().get("name"));
				countries.add(country);
			}
			JsonObject result = status("ok", null, 0);
			result.add("countries", countries);
			return result;
		} else if (r.is("GET", "cities")) {
			return cities(r.query.get("countryCode"));
		} else if (r.is("POST", "search")) {
			return search(r);
		} else if (r.is("GET", "profiles/*/avatar")) {
			Store.User user = user(r.path[1], null);
			if (user.avatar == null) {
				send(r.exchange, 200, "image/png", Media.placeholder(user.id));
			} else {
				send(r.exchange, 200, user.avatarType, user.avatar);
			}
			return null;
		} else if (r.is("GET", "files/*/preview")) {
			Store.FileData file = file(r.path[1]);
			BufferedImage image = Media.read(file.bytes);
			if (image == null) {
				throw new Failure(404, "The file is no picture");
			}
			send(r.exchange, 200, "image/jpeg", Media.preview(image));
			return null;
		} else if (r.is("GET", "files/*/*")) {
			Store.FileData file = file(r.path[1]);
			send(r.exchange, 200, file.type, file.bytes);
			return null;
		}
		Store.User me = store.session(r.exchange.getRequestHeaders().getFirst("X-Session"));
		if (me == null) {
			throw new Failure(401, "A valid X-Session header is required");
		}
		if (r.is("POST", "profiles/*/avatar")) {
			if (user(r.path[1], me) != me) {
				throw new Failure(403, "Only the own avatar can be changed");
			}
			Media.Part part = upload(r);
			synchronized (store) {
				me.avatar = part.bytes;
				me.avatarType = part.type;
				me.avatarVersion++;
			}
			return status("ok", "avatarUrl", avatarUrl(me));
		} else if (r.is("POST", "profiles/batch")) {
			JsonArray results = new JsonArray();
			for (String id : Store.string(r.json(), "UserIds").split(",")) {
				Store.User user = id.trim().matches("\\d+") ? store.users.get(Integer.parseInt(id.trim())) : null;
				if (user != null) {
					results.add(profile(user));
				}
			}
			JsonObject result = new JsonObject();
			result.add("results", results);
			return result;
		} else if (r.is("GET", "profiles/*")) {
			return profile(user(r.path[1], me));
		} else if (r.is("PATCH", "profiles/*")) {
			if (user(r.path[1], me) != me) {
				throw new Failure(403, "Only the own profile can be changed");
			}
			store.updateProfile(me, r.json());
			return status("ok", null, 0);
		} else if (r.is("GET", "profiles/*/rooms")) {
			return roomIds(user(r.path[1], me));
		} else if (r.is("GET", "rooms/paid")) {
			return roomIds(me);
		} else if (r.is("POST", "rooms/free") || r.is("POST", "rooms/paid")) {
			return addRoom(me, r.path[1].equals("free"), room(Store.string(r.json(), "id")));
		} else if (r.is("GET", "rooms/paid/info")) {
			JsonArray rooms = new JsonArray();
			synchronized (store) {
				for (int id : me.rooms) {
					JsonObject entry = new JsonObject();
					entry.add("info", store.roomJson(store.rooms.get(id)));
					entry.addProperty("enablePushNotifications", !Boolean.FALSE.equals(me.push.get(id)));
					rooms.add(entry);
				}
			}
			return single("rooms", rooms);
		} else if (r.is("GET", "rooms/root")) {
			return single("room", store.roomJson(room("0")));
		} else if (r.is("POST", "rooms/batch")) {
			JsonArray rooms = new JsonArray();
			JsonElement ids = r.json().get("ids");
			for (JsonElement id : ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
				Store.Room room = store.rooms.get(id.getAsInt());
				if (room != null) {
					rooms.add(store.roomJson(room));
				}
			}
			return single("rooms", rooms);
		} else if (r.is("GET", "rooms/*/participants")) {
			int roomId = room(r.path[1]).id;
			JsonArray online = new JsonArray();
			JsonArray offline = new JsonArray();
			// The asker has the room open: his first presence post races this call, so he counts as online.
			for (int id : store.participants(roomId)) {
				(id == me.id || store.isOnline(id, roomId) ? online : offline).add(single("userId", id));
			}
			JsonObject embedded = new JsonObject();
			embedded.add("online", online);
			embedded.add("offline", offline);
			return single("_embedded", embedded);
		} else if (r.is("GET", "rooms/*/messages")) {
			List<Store.Item> items = store.roomItems(room(r.path[1]).id);
			return embedded(items.subList(Math.max(0, items.size() - count(r)), items.size()), me);
		} else if (r.is("POST", "rooms/*/post")) {
			Store.Item item = store.postText(me.id, room(r.path[1]).id, 0, text(r));
			publishRoom(item, "FeedItem.New");
			return single("id", item.id);
		} else if (r.is("GET", "rooms/*/history")) {
			List<Store.Item> items = new ArrayList<Store.Item>();
			long from = utc(r.query.get("from"), Long.MIN_VALUE);
			long to = utc(r.query.get("to"), Long.MAX_VALUE);
			for (Store.Item item : store.roomItems(room(r.path[1]).id)) {
				if (item.created >= from && item.created <= to) {
					items.add(item);
				}
			}
			return embedded(page(r, order(r, items)), me);
		} else if (r.is("POST", "push/config")) {
			JsonElement rooms = r.json().get("rooms");
			synchronized (store) {
				for (JsonElement element : rooms != null && rooms.isJsonArray() ? rooms.getAsJsonArray() : new JsonArray()) {
					int id = element.getAsJsonObject().get("id").getAsInt();
					if (me.rooms.contains(id)) {
						me.push.put(id, Boolean.valueOf(Store.string(element.getAsJsonObject(), "enablePushNotifications")));
					}
				}
			}
			return status("ok", null, 0);
		} else if (r.is("GET", "push/config")) {
			JsonArray rooms = new JsonArray();
			synchronized (store) {
				for (int id : me.rooms) {
					JsonObject entry = single("id", id);
					entry.addProperty("enablePushNotifications", !Boolean.FALSE.equals(me.push.get(id)));
					rooms.add(entry);
				}
			}
			return single("rooms", rooms);
		} else if (r.is("PUT", "push/*/*")) {
			synchronized (store) {
				me.pushIds.add(r.path[1] + ":" + r.path[2]);
			}
			return status("ok", null, 0);
		} else if (r.is("DELETE", "push/*/*")) {
			synchronized (store) {
				me.pushIds.remove(r.path[1] + ":" + r.path[2]);
			}
			return status("ok", null, 0);
		} else if (r.is("POST", "presence/*")) {
			if (store.findByClientId(r.path[1]) != me) {
				throw new Failure(403, "Not the client of this session");
			}
			Set<Integer> roomIds = new LinkedHashSet<Integer>();
			JsonElement ids = r.json().get("roomIds");
			for (JsonElement id : ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
				roomIds.add(room(id.getAsString()).id);
			}
			publishPresence(store.presence(me.id, roomIds));
			return status("ok", null, 0);
		} else if (r.is("GET", "contacts")) {
			return contacts(me);
		} else if (r.is("POST", "private/read")) {
			JsonObject body = r.json();
			int other = user(Store.string(body, "UserId"), me).id;
			List<Store.Item> dialog = store.dialog(me.id, other);
			String last = Store.string(body, "LastKnownMessageId");
			int mark = last.isEmpty() ? (dialog.isEmpty() ? 0 : dialog.get(dialog.size() - 1).id) : number(last);
			synchronized (store) {
				me.lastRead.put(other, Math.max(mark, me.lastRead.containsKey(other) ? me.lastRead.get(other) : 0));
			}
			return status("ok", null, 0);
		} else if (r.is("GET", "private/*")) {
			List<Store.Item> items = store.dialog(me.id, user(r.path[1], me).id);
			return messages(items.subList(Math.max(0, items.size() - count(r)), items.size()), me);
		} else if (r.is("POST", "private/*/send")) {
			Store.Item item = store.postText(me.id, 0, user(r.path[1], me).id, text(r));
			publishPrivate(item);
			return single("id", item.id);
		} else if (r.is("GET", "private/*/history")) {
			List<Store.Item> items = new ArrayList<Store.Item>();
			long from = r.query.containsKey("from") ? number(r.query.get("from")) * 1000L : Long.MIN_VALUE;
			long to = r.query.containsKey("to") ? number(r.query.get("to")) * 1000L + 999 : Long.MAX_VALUE;
			for (Store.Item item : store.dialog(me.id, user(r.path[1], me).id)) {
				if (item.created >= from && item.created <= to) {
					items.add(item);
				}
			}
			return messages(page(r, order(r, items)), me);
		} else if (r.is("POST", "files/*/*/*")) {
			return fileTransfer(r, me);
		}
		throw new Failure(404, "No such link " + r.method + " " + String.join("/", r.path));
	}

	// ---------------------------------------------------------------- calls

	/** The credentials come as a url-encoded form body. */
	private JsonObject login(Request r) {
		Map<String, String> form = new HashMap<String, String>();
		parseForm(new String(r.body, StandardCharsets.UTF_8), form);
		Store.User user = store.findByEmail(String.valueOf(form.get("email")));
		JsonObject result = new JsonObject();
		if (user == null) {
			result.addProperty("Status", "NoAccount");
		} else if (!user.password.equals(form.get("password"))) {
			result.addProperty("Status", "InvalidPassword");
		} else {
			result.addProperty("ServerTime", Store.now());
			result.addProperty("IsModerator", false);
			result.addProperty("SessionToken", store.newSession(user));
			result.addProperty("UserId", user.id);
			result.addProperty("Status", "ok");
		}
		return result;
	}

	private JsonObject cities(String countryCode) {
		for (JsonElement element : store.countries) {
			JsonObject country = element.getAsJsonObject();
			if (country.get("isoCode").getAsString().equalsIgnoreCase(String.valueOf(countryCode))) {
				JsonArray cities = new JsonArray();
				for (JsonElement city : country.getAsJsonArray("cities")) {
					cities.add(single("name", city.getAsString()));
				}
				JsonObject result = status("ok", null, 0);
				result.add("cities", cities);
				return result;
			}
		}
		JsonObject result = status("error", null, 0);
		result.addProperty("message", "Unknown country code " + countryCode);
		return result;
	}

	/**
	 * Providers FeedItems (RoomId), PrivateMessages (UserId: the dialog with that user) and
	 * Companies; filters ContainsAnyText (any of the words) or ContainsText, SortById.
	 */
	private JsonObject search(Request r) {
		JsonObject body = r.json();
		String provider = Store.string(body, "Provider");
		Map<String, JsonElement> filters = new HashMap<String, JsonElement>();
		JsonElement query = body.get("Query");
		if (query != null && query.isJsonObject() && query.getAsJsonObject().get("Filters") != null) {
			for (JsonElement filter : query.getAsJsonObject().getAsJsonArray("Filters")) {
				filters.put(Store.string(filter.getAsJsonObject(), "Name").toLowerCase(Locale.ROOT), filter.getAsJsonObject().get("Data"));
			}
		}
		boolean descending = !filters.containsKey("sortbyid") || !Store.string(filters.get("sortbyid").getAsJsonObject(), "IsDescending").matches("false|0");
		if (provider.equals("Companies")) {
			String text = filters.containsKey("containstext") ? filters.get("containstext").getAsString().toLowerCase(Locale.ROOT) : "";
			Set<String> names = new LinkedHashSet<String>();
			synchronized (store) {
				names.addAll(store.companies);
				for (Store.User user : store.users.values()) {
					names.add(user.profile.get("company"));
				}
			}
			List<String> found = new ArrayList<String>();
			for (String name : names) {
				if (!name.isEmpty() && name.toLowerCase(Locale.ROOT).contains(text)) {
					found.add(name);
				}
			}
			JsonArray items = new JsonArray();
			for (String name : page(r, found)) {
				items.add(single("Company", single("FullName", name)));
			}
			JsonObject result = status("ok", null, 0);
			result.add("_embedded", single("items", items));
			return result;
		}
		Store.User me = store.session(r.exchange.getRequestHeaders().getFirst("X-Session"));
		if (me == null) {
			throw new Failure(401, "A valid X-Session header is required");
		}
		List<Store.Item> source;
		if (provider.equals("FeedItems") && filters.containsKey("roomid")) {
			source = store.roomItems(room(filters.get("roomid").getAsString()).id);
		} else if (provider.equals("PrivateMessages") && filters.containsKey("userid")) {
			source = store.dialog(me.id, user(filters.get("userid").getAsString(), me).id);
		} else {
			throw new Failure(400, "Unknown search " + provider);
		}
		String[] words = filters.containsKey("containsanytext") ? filters.get("containsanytext").getAsString().toLowerCase(Locale.ROOT).trim().split("\\s+") : new String[] {""};
		List<Store.Item> found = new ArrayList<Store.Item>();
		for (Store.Item item : source) {
			String text = Store.plainText(item).toLowerCase(Locale.ROOT);
			for (String word : words) {
				if (!item.deleted && text.contains(word)) {
					found.add(item);
					break;
				}
			}
		}
		if (descending) {
			Collections.reverse(found);
		}
		return embedded(page(r, found), me);
	}

	private JsonObject addRoom(Store.User me, boolean free, Store.Room room) {
		synchronized (store) {
			if (free && !me.rooms.isEmpty()) {
				throw new Failure(403, "The free room is already taken");
			}
			if (me.rooms.contains(room.id)) {
				throw new Failure(409, "The room is already added");
			}
			me.rooms.add(room.id);
			me.push.put(room.id, true);
		}
		return status("ok", null, 0);
	}

	private JsonObject contacts(Store.User me) {
		Map<Integer, Store.Item> last = new LinkedHashMap<Integer, Store.Item>();
		synchronized (store) {
			for (Store.Item item : store.items.values()) {
				if (item.roomId == 0 && (item.userId == me.id || item.toUserId == me.id)) {
					int other = item.userId == me.id ? item.toUserId : item.userId;
					last.remove(other);
					last.put(other, item);
				}
			}
		}
		List<Integer> others = new ArrayList<Integer>(last.keySet());
		Collections.reverse(others);
		JsonArray contacts = new JsonArray();
		for (int other : others) {
			int unread = 0;
			for (Store.Item item : store.dialog(me.id, other)) {
				unread += store.isUnread(item, me.id) ? 1 : 0;
			}
			JsonObject contact = single("profile", profile(store.users.get(other)));
			contact.addProperty("unreadMessageCount", unread);
			contacts.add(contact);
		}
		return single("contacts", contacts);
	}

	private JsonObject fileTransfer(Request r, Store.User me) throws IOException {
		boolean room = r.path[1].equalsIgnoreCase("Room");
		if (!room && !r.path[1].equalsIgnoreCase("Private")) {
			throw new Failure(404, "Unknown target " + r.path[1]);
		}
		int target = room ? room(r.path[2]).id : user(r.path[2], me).id;
		Media.Part part = upload(r);
		String name = part.fileName.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
		BufferedImage image = Media.read(part.bytes);
		if (!name.contains(".")) {
			name = name + (image != null ? ".jpg" : ".bin");
		}
		Store.FileData file = store.addFile(name, part.type, part.bytes, image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight());
		String url = Main.BASE + "api/files/" + file.id + "/" + name;
		Store.Item item = store.postFile(me.id, room ? target : 0, room ? 0 : target, file, url);
		if (room) {
			publishRoom(item, "FeedItem.New");
		} else {
			publishPrivate(item);
		}
		return single("messageId", item.id);
	}

	private void crashReport(Request r, String path) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		parseForm(new String(r.body, StandardCharsets.UTF_8), form);
		if (!form.containsKey("data")) {
			throw new Failure(400, "No data");
		}
		JsonObject report = new JsonObject();
		report.addProperty("path", path);
		report.addProperty("appId", r.query.get("app_id"));
		report.addProperty("userAgent", String.valueOf(r.exchange.getRequestHeaders().getFirst("User-Agent")));
		report.addProperty("received", Store.formatDate(Store.now()));
		report.addProperty("data", form.get("data"));
		synchronized (store) {
			store.crashReports.add(report);
		}
		sendJson(r.exchange, 200, status("ok", null, 0));
	}

	// ---------------------------------------------------------------- STOMP publishing

	void publishRoom(Store.Item item, String xType) {
		String body = xType.equals("FeedItem.Delete") ? single("id", item.id).toString() : store.itemJson(item, 0).toString();
		broker.publish(store.namespace + ".chat.rooms." + item.roomId, xType, xType, body);
	}

	void publishPrivate(Store.Item item) {
		for (int userId : new int[] {item.userId, item.toUserId}) {
			broker.publish(store.namespace + ".private." + userId, "PrivateMessage.New", "PrivateMessage.New", store.itemJson(item, userId).toString());
		}
	}

	void publishPresence(List<Store.PresenceChange> changes) {
		for (Store.PresenceChange change : changes) {
			JsonArray online = new JsonArray();
			JsonArray offline = new JsonArray();
			change.online.forEach(online::add);
			change.offline.forEach(offline::add);
			JsonObject body = single("online", online);
			body.add("offline", offline);
			broker.publish(store.namespace + ".chat.rooms." + change.roomId, "Presence", "Presence", body.toString());
		}
	}

	// ---------------------------------------------------------------- shapes

	private JsonObject amqp() {
		JsonObject amqp = new JsonObject();
		amqp.addProperty("stomp", "stomp://" + Main.HOST + ":" + Main.STOMP_PORT);
		amqp.addProperty("namespace", store.namespace);
		amqp.addProperty("virtualHost", "/");
		return amqp;
	}

	/** The full profile; the short-profile keys first. */
	private JsonObject profile(Store.User user) {
		synchronized (store) {
			JsonObject json = new JsonObject();
			json.addProperty("id", user.id);
			json.addProperty("userId", user.id);
			json.addProperty("clientId", user.clientId);
			for (Map.Entry<String, String> field : user.profile.entrySet()) {
				json.addProperty(field.getKey(), field.getValue());
			}
			json.addProperty("avatarUrl", avatarUrl(user));
			json.add("ratings", user.ratings.deepCopy());
			return json;
		}
	}

	private static String avatarUrl(Store.User user) {
		return Main.BASE + "api/profiles/" + user.id + "/avatar?v=" + user.avatarVersion;
	}

	private JsonObject roomIds(Store.User user) {
		JsonArray ids = new JsonArray();
		synchronized (store) {
			user.rooms.forEach(ids::add);
		}
		return single("rooms", ids);
	}

	private JsonObject embedded(List<Store.Item> items, Store.User me) {
		return single("_embedded", single("items", messages(items, me).get("messages")));
	}

	private JsonObject messages(List<Store.Item> items, Store.User me) {
		JsonArray array = new JsonArray();
		for (Store.Item item : items) {
			array.add(store.itemJson(item, me.id));
		}
		return single("messages", array);
	}

	private static JsonObject single(String key, Object value) {
		JsonObject json = new JsonObject();
		if (value instanceof JsonElement) {
			json.add(key, (JsonElement) value);
		} else if (value instanceof Number) {
			json.addProperty(key, (Number) value);
		} else {
			json.addProperty(key, String.valueOf(value));
		}
		return json;
	}

	private static JsonObject status(String status, String key, Object value) {
		JsonObject json = single("status", status);
		if (key != null) {
			json.add(key, single(key, value).get(key));
		}
		return json;
	}

	// ---------------------------------------------------------------- request parts

	/** A user by id, or the session's user for "my"; 404 when unknown. */
	private Store.User user(String id, Store.User me) {
		Store.User user = id.equals("my") ? me : store.users.get(number(id));
		if (user == null) {
			throw new Failure(404, "No such user " + id);
		}
		return user;
	}

	private Store.Room room(String id) {
		Store.Room room = store.rooms.get(number(id));
		if (room == null) {
			throw new Failure(404, "No such room " + id);
		}
		return room;
	}

	private Store.FileData file(String id) {
		Store.FileData file;
		synchronized (store) {
			file = store.files.get(number(id));
		}
		if (file == null) {
			throw new Failure(404, "No such file " + id);
		}
		return file;
	}

	private static int number(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new Failure(400, "Not a number: " + value);
		}
	}

	private static String text(Request r) {
		String text = Store.string(r.json(), "text");
		if (text.trim().isEmpty()) {
			throw new Failure(400, "The text is empty");
		}
		return text;
	}

	private static int count(Request r) {
		return r.query.containsKey("count") ? number(r.query.get("count")) : 50;
	}

	private static Media.Part upload(Request r) {
		if (r.body.length > MAX_UPLOAD) {
			throw new Failure(413, "The file is too big");
		}
		Media.Part part = Media.filePart(r.exchange.getRequestHeaders().getFirst("Content-Type"), r.body);
		if (part == null || part.bytes.length == 0) {
			throw new Failure(400, "No file part");
		}
		return part;
	}

	/** Newest first unless the query asks for order=ascending. */
	private static List<Store.Item> order(Request r, List<Store.Item> items) {
		if (!"ascending".equalsIgnoreCase(r.query.get("order"))) {
			Collections.reverse(items);
		}
		return items;
	}

	/** The slice that the Range header (items=N-M, both inclusive) asks for; all without one. */
	private static <T> List<T> page(Request r, List<T> list) {
		String range = r.exchange.getRequestHeaders().getFirst("Range");
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("items=(\\d+)-(\\d+)").matcher(range == null ? "" : range);
		if (!matcher.find()) {
			return list;
		}
		int from = Math.min(list.size(), Integer.parseInt(matcher.group(1)));
		int to = Math.min(list.size(), Math.max(from, Integer.parseInt(matcher.group(2)) + 1));
		if (to > from) {
			r.exchange.getResponseHeaders().set("Content-Range", "items " + from + "-" + (to - 1) + "/" + list.size());
		}
		return list.subList(from, to);
	}

	private static long utc(String date, long fallback) {
		if (date == null) {
			return fallback;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(date).getTime() + (fallback == Long.MAX_VALUE ? 999 : 0);
		} catch (ParseException e) {
			throw new Failure(400, "Bad date " + date);
		}
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------- answers

	private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
		if (json != null) {
			send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A whole answer with its Content-Length, never compressed. */
	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
