package server;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * Backend replacement (stands in for the app's backend, which can't be had here): starts the HTTP
 * API on 127.0.0.1:8087 and the STOMP broker on 127.0.0.1:61613 with a fresh state from
 * stubs/server/seed.json (or the file that -Dserver.seed names). Run it as its own process with
 * main, or in-process with start() and stop(); both are idempotent.
 */
public final class Main {

	public static final String HOST = "127.0.0.1";
	public static final int HTTP_PORT = 8087;
	public static final int STOMP_PORT = 61613;
	public static final String BASE = "http://" + HOST + ":" + HTTP_PORT + "/";

	/** The Android versions that check_app_version reports; a test may raise them. */
	public static volatile String currentVersion = "1.0";
	public static volatile String minimumVersion = "1.0";

	private static final String KEEPER = "server-keeper";

	private static Store store;
	private static Broker broker;
	private static Api api;
	private static Keeper keeper;

	private Main() {
	}

	/**
	 * Expires presence every few seconds while the server runs. A server started by another class
	 * loader (another test sandbox) is found by this thread's name and stopped through interrupt.
	 */
	private static final class Keeper extends Thread {

		Keeper() {
			super(KEEPER);
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (Main.class) {
					if (store != null) {
						api.publishPresence(store.expirePresence());
					}
				}
			}
		}

		@Override
		public void interrupt() {
			Main.stop();
		}

		void end() {
			super.interrupt();
		}
	}

	public static synchronized void start() throws IOException {
		if (store != null) {
			return;
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(KEEPER)) {
				thread.interrupt();
			}
		}
		store = new Store(Paths.get(System.getProperty("server.seed", "stubs/server/seed.json")));
		try {
			broker = new Broker(store, STOMP_PORT);
			api = new Api(store, broker, HTTP_PORT);
		} catch (IOException e) {
			stop();
			throw e;
		}
		keeper = new Keeper();
		keeper.start();
	}

	public static synchronized void stop() {
		if (api != null) {
			api.close();
		}
		if (broker != null) {
			broker.close();
		}
		if (keeper != null) {
			keeper.end();
		}
		store = null;
		broker = null;
		api = null;
		keeper = null;
	}

	/** The state of the running server, null when stopped. */
	public static synchronized Store store() {
		return store;
	}

	/** Replaces the text of a room chat message and publishes FeedItem.Update; false if it can't. */
	public static synchronized boolean editItem(int itemId, String text) {
		Store.Item item = store.editItem(itemId, text);
		if (item != null) {
			api.publishRoom(item, "FeedItem.Update");
		}
		return item != null;
	}

	/** Deletes a room item and publishes FeedItem.Delete; false if it can't. */
	public static synchronized boolean deleteItem(int itemId) {
		Store.Item item = store.deleteItem(itemId);
		if (item != null) {
			api.publishRoom(item, "FeedItem.Delete");
		}
		return item != null;
	}

	/** Cuts the STOMP links of every client, as a lost network does; clients see them reset. */
	public static synchronized void dropStompConnections() {
		broker.dropConnections();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Backend replacement: HTTP " + BASE + ", STOMP " + HOST + ":" + STOMP_PORT);
		Thread.currentThread().join();
	}
}
