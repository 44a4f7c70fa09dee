package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Backend replacement (stands in for the app's message broker, which can't be had here): a small
 * STOMP 1.0 broker in the RabbitMQ style. Clients SUBSCRIBE to /exchange/&lt;exchange&gt;/&lt;routing
 * key pattern&gt; with the topic wildcards * (one word) and # (any words); the server publishes to
 * an exchange with a routing key and an x-type header. CONNECT is checked against the HTTP
 * sessions: the login header is {"namespaces":[ns],"userId":id}, the passcode {"session":token}.
 */
final class Broker implements Runnable {

	private final Store store;
	private final ServerSocket serverSocket;
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private final AtomicLong messageIds = new AtomicLong();

	Broker(Store store, int port) throws IOException {
		this.store = store;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName(Main.HOST), port));
		Thread thread = new Thread(this, "stomp-accept");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Connection connection = new Connection(serverSocket.accept());
				connections.add(connection);
				Thread thread = new Thread(connection, "stomp-connection");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	void close() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
		for (Connection connection : connections) {
			connection.close();
		}
	}

	/** Cuts every client link at once, as a lost network does: each socket is reset, not closed in order. */
	void dropConnections() {
		for (Connection connection : connections) {
			try {
				connection.socket.setSoLinger(true, 0);
			} catch (IOException e) {
				// already closed
			}
			connection.close();
		}
	}

	/** Sends the body to every subscription whose exchange is this one and whose pattern matches the key. */
	void publish(String exchange, String routingKey, String xType, String body) {
		for (Connection connection : connections) {
			connection.deliver(exchange, routingKey, xType, body);
		}
	}

	/** Topic matching: words split at dots, * is one word, # is zero or more words. */
	static boolean matches(String pattern, String key) {
		return matches(pattern.split("\\."), 0, key.split("\\."), 0);
	}

	private static boolean matches(String[] pattern, int p, String[] key, int k) {
		if (p == pattern.length) {
			return k == key.length;
		}
		if (pattern[p].equals("#")) {
			for (int i = k; i <= key.length; i++) {
				if (matches(pattern, p + 1, key, i)) {
					return true;
				}
			}
			return false;
		}
		return k < key.length && (pattern[p].equals("*") || pattern[p].equals(key[k])) && matches(pattern, p + 1, key, k + 1);
	}

	private final class Connection implements Runnable {

		private final Socket socket;
		private final InputStream in;
		private final OutputStream out;
		/** Subscription id to its destination; the destination is the id when none is given. */
		private final Map<String, String> subscriptions = new LinkedHashMap<String, String>();
		private int userId = -1;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				while (true) {
					String command = readLine(true);
					Map<String, String> headers = new LinkedHashMap<String, String>();
					String line;
					while (!(line = readLine(false)).isEmpty()) {
						int colon = line.indexOf(':');
						if (colon > 0 && !headers.containsKey(line.substring(0, colon))) {
							headers.put(line.substring(0, colon), line.substring(colon + 1));
						}
					}
					readBody(headers.get("content-length"));
					if (!handle(command, headers)) {
						break;
					}
				}
			} catch (IOException e) {
				// the client went away
			}
			close();
		}

		/** Handles one frame; false ends the connection. */
		private boolean handle(String command, Map<String, String> headers) throws IOException {
			// Credentials are checked against the HTTP sessions of the store, not against broker
			// users as in RabbitMQ. The CONNECTED reply carries no version or heart-beat header,
			// and this stub never sends heart-beats.
			if (command.equals("CONNECT") || command.equals("STOMP")) {
				try {
					JsonObject login = JsonParser.parseString(headers.get("login")).getAsJsonObject();
					JsonObject passcode = JsonParser.parseString(headers.get("passcode")).getAsJsonObject();
					Store.User user = store.session(passcode.get("session").getAsString());
					if (user != null && user.id == login.get("userId").getAsInt()) {
						userId = user.id;
						send("CONNECTED", "session:" + passcode.get("session").getAsString() + "\n", "");
						return true;
					}
				} catch (RuntimeException e) {
					// bad credentials
				}
				error("Authentication failed");
				return false;
			}
			if (userId < 0) {
				error("Not connected");
				return false;
			}
			String destination = headers.get("destination");
			String id = headers.containsKey("id") ? headers.get("id") : destination;
			if (command.equals("SUBSCRIBE")) {
				String[] parts = destination == null ? new String[0] : destination.split("/", 4);
				// Only /exchange/ destinations with a routing pattern are accepted here, while
				// RabbitMQ also takes /queue/, /topic/, /amq/queue/ and /temp-queue/ destinations.
				if (parts.length != 4 || !parts[1].equals("exchange")) {
					error("Unknown destination " + destination);
					return false;
				}
				String privatePrefix = store.namespace + ".private.";
				if (parts[2].startsWith(privatePrefix) && !parts[2].equals(privatePrefix + userId)) {
					error("Forbidden destination " + destination);
					return false;
				}
				synchronized (subscriptions) {
					// The ack header is ignored, so every subscription is auto-acknowledged;
					// unlike RabbitMQ, this stub has no ACK or NACK handling.
					subscriptions.put(id, destination);
				}
			} else if (command.equals("UNSUBSCRIBE")) {
				synchronized (subscriptions) {
					subscriptions.remove(id);
				}
			} else if (command.equals("DISCONNECT")) {
				if (headers.containsKey("receipt")) {
					send("RECEIPT", "receipt-id:" + headers.get("receipt") + "\n", "");
				}
				return false;
			} else {
				error("Unsupported frame " + command);
				return false;
			}
			if (headers.containsKey("receipt")) {
				send("RECEIPT", "receipt-id:" + headers.get("receipt") + "\n", "");
			}
			return true;
		}

		void deliver(String exchange, String routingKey, String xType, String body) {
			List<String> matched = new ArrayList<String>();
			synchronized (subscriptions) {
				for (Map.Entry<String, String> subscription : subscriptions.entrySet()) {
					String[] parts = subscription.getValue().split("/", 4);
					// Every exchange routes as a topic exchange here, whatever its type, while in
					// RabbitMQ a fanout exchange ignores the key and a direct one matches it
					// exactly.
					if (parts[2].equals(exchange) && matches(parts[3], routingKey)) {
						matched.add(subscription.getKey());
					}
				}
			}
			for (String id : matched) {
				String headers = "destination:/exchange/" + exchange + "/" + routingKey + "\nsubscription:" + id + "\nmessage-id:"
						+ messageIds.incrementAndGet() + "\nx-type:" + xType + "\ncontent-type:application/json\ncontent-length:"
						+ body.getBytes(StandardCharsets.UTF_8).length + "\n";
				try {
					send("MESSAGE", headers, body);
				} catch (IOException e) {
					close();
				}
			}
		}

		private void error(String message) throws IOException {
			send("ERROR", "message:" + message + "\n", message);
		}

		private void send(String command, String headers, String body) throws IOException {
			byte[] frame = (command + "\n" + headers + "\n" + body + "\0").getBytes(StandardCharsets.UTF_8);
			synchronized (out) {
				out.write(frame);
				out.flush();
			}
		}

		/** One line without its end of line; with skipEmpty the bare newlines before it are skipped. */
		private String readLine(boolean skipEmpty) throws IOException {
			String line;
			do {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != '\n') {
					if (b < 0) {
						throw new IOException("closed");
					}
					bytes.write(b);
				}
				line = bytes.toString("UTF-8");
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
			} while (skipEmpty && line.isEmpty());
			return line;
		}

		/** Reads the body up to its NUL: content-length bytes when given, else up to the first NUL. */
		private void readBody(String contentLength) throws IOException {
			int length = contentLength == null ? -1 : Integer.parseInt(contentLength.trim());
			for (int i = 0; length < 0 || i <= length; i++) {
				int b = in.read();
				if (b < 0) {
					throw new IOException("closed");
				}
				if (b == 0 && (length < 0 || i >= length)) {
					return;
				}
			}
		}

		void close() {
			connections.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
