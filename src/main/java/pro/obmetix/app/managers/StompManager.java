/*
 * Keeps one STOMP connection per login and password pair and routes its frames to two optional
 * listeners: a main chat listener and a private-message listener. newInstance creates or replaces
 * the shared instance. run then connects, the first time building the client with listeners for
 * FeedItem, Presence, PrivateMessage, Error and connection events. The outcome goes to the chat
 * listener's onStompConnected. Room and private-message destinations are filled with the namespace
 * read in run, so subscribing depends on run having finished. endThread unsubscribes, disconnects
 * and clears the instance.
 */
package pro.obmetix.app.managers;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;

import javax.security.auth.login.LoginException;

import net.ser1.stomp.Listener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.interfaces.StompConnectionListener;
import pro.obmetix.app.interfaces.StompListenerMain;
import pro.obmetix.app.interfaces.StompListenerPrivateMessages;
import pro.obmetix.app.objects.ChatDataBranch;
import pro.obmetix.app.objects.ShortUser;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerRoom;
import pro.obmetix.app.objects.stomp.CustomStompClient;
import pro.obmetix.app.util.Utils;

public class StompManager implements Runnable {

	private static final int STOMP_SERVER_PORT = 61613;
	private String host;
	private JSONObject login;
	private JSONObject password;
	private String serverLink;
	private CustomStompClient stompClient;
	private String nameSpace;
	private StompListenerMain chatListener;
	private StompListenerPrivateMessages pmListener;

	private Listener errorListener;
	private Listener feedItemsListener;
	private Listener presenceListener;
	private Listener privateMessageListener;
	private StompConnectionListener connectionListener;

	/**
	 * Filled with the namespace and a room id. For namespace "ns" and room 7 it gives
	 * "/exchange/ns.chat.rooms.7/Presence".
	 */
	private static final String PRESENCE_DESTINATION = "/exchange/%1$s.chat.rooms.%2$d/Presence";
	private static final String ROOM_DESTINATION = "/exchange/%1$s.chat.rooms.%2$d/FeedItem.#";
	/**
	 * The second argument is a user id. For "ns" and user 12 it gives
	 * "/exchange/ns.private.12/PrivateMessage.#".
	 */
	private static final String PM_DESTINATION = "/exchange/%1$s.private.%2$d/PrivateMessage.#";

	private static StompManager instance;

	/**
	 * An instance is kept for the same login and session until endThread clears it. Another login
	 * or session ends the kept instance and builds a new one.
	 */
	public static StompManager newInstance(JSONObject loginObject, JSONObject passwordObject, String serverLink, String host) {
		// Login and password are compared by their JSON text. On a mismatch endThread sets
		// instance to null, so the next check builds a fresh instance.
		if (instance != null && !(instance.login.toString().equals(loginObject.toString()) && instance.password.toString().equals(passwordObject.toString()))) {
			instance.endThread(null, null);
		}
		if (instance == null) {
			instance = new StompManager(loginObject, passwordObject, serverLink, host);
		}
		return instance;
	}

	public static StompManager getInstance() {
		if (instance == null) {
			// Thrown when newInstance has not run yet or endThread has cleared the instance.
			throw new NullPointerException("call newInstace first");
		}
		return instance;
	}

	private StompManager(JSONObject login, JSONObject password, String serverLink, String host) {
		this.login = login;
		this.password = password;
		this.serverLink = serverLink;
		this.host = host;

		errorListener = new Listener() {

			@Override
			public void message(Map headers, String body) {
				if (chatListener != null) {
					chatListener.onErrorReceived(body, headers);
				}
			}
		};
		feedItemsListener = new Listener() {

			@Override
			public void message(Map headers, String body) {
				if (chatListener != null) {
					chatListener.onMessageReceived(body, headers);
				}
			}
		};
		presenceListener = new Listener() {

			@Override
			public void message(Map headers, String body) {
				if (chatListener != null) {
					chatListener.onPresenceChanged(body, headers);
				}
			}
		};
		connectionListener = new StompConnectionListener() {

			@Override
			public void message(Map headers, String body) {
			}
			
			@Override
			public void onConnectionLost(Exception e) {
				if (chatListener != null) {
					chatListener.connectionLost(e);
				}
				if (pmListener != null){
					pmListener.connectionLost(e);
				}
				
			}
		};
		privateMessageListener = new Listener() {

			@Override
			public void message(Map headers, String body) {
				// Only frames whose x-type is PrivateMessage.New also reach the chat listener. The
				// pm listener gets every private frame.
				String xType = StompManager.getXTypeValue(headers);
				Utils.logD(true, "private  " + body);
				switch (xType) {
				case "PrivateMessage.New":
					if (chatListener != null) {
						chatListener.onPrivateMessageReceived(body, headers);
					}
					break;

				default:
					break;
				}
				if (pmListener != null) {
					pmListener.onMessageReceived(body, headers);
				}

			}
		};
	}

	@Override
	public void run() {
		Exception newEx = null;
		try {
			URI serverUri = URI.create(serverLink);
			// The client and its listeners are built once, after the namespace has been read. Later
			// runs only reconnect the same client.
			if (stompClient == null) {
				JSONArray namespaceArray = login.getJSONArray("namespaces");
				// Each pass overwrites nameSpace, so with several entries the last one is used,
				// and an empty array leaves it null.
				for (int i = 0; i < namespaceArray.length(); i++) {
					nameSpace = namespaceArray.getString(i);
				}
				// Login and password reach the client as JSON text. Only the host part of
				// serverLink is used, with the fixed port 61613.
				stompClient = new CustomStompClient(serverUri.getHost(), STOMP_SERVER_PORT, login.toString(), password.toString(), host);
				stompClient.addListener("FeedItem", feedItemsListener);
				stompClient.addListener("Presence", presenceListener);
				stompClient.addListener("PrivateMessage", privateMessageListener);
				stompClient.addListener("Error", errorListener);
				stompClient.addListener("CONNECTION", connectionListener);
			}
			stompClient.connect();
		}
		catch (LoginException e) {
			newEx = e;
		}
		catch (UnknownHostException e) {
			newEx = e;
		}
		catch (IOException e) {
			newEx = e;
		}
		catch (JSONException e) {
			newEx = e;
		}
		catch (RuntimeException e) {
			newEx = e;
		}
		finally {
			postResult(newEx);
		}
	}

	private void postResult(Exception e) {
		if (e != null) {
			e.printStackTrace();
		}
		// The chat listener is called without a null check, so setChatListener must come before
		// run. It receives null when no exception was thrown, otherwise the caught exception.
		chatListener.onStompConnected(e);
	}

	/**
	 * Always clears the instance; only a connected client is also unsubscribed and disconnected.
	 */
	public void endThread(ChatDataBranch currentBranch, ShortUser startingUser) {
		if (stompClient == null || !stompClient.isConnected()) {
			instance = null;
			return;
		}
		if (currentBranch != null) {
			LeftDrawerRoom room = currentBranch.getRoom();
			if (room != null) {
				unSubScribeRoom(room.getRoomID());
			}
		}
		if (startingUser != null) {
			unsubscribePM(startingUser.getUserID());
		}
		stompClient.disconnect();
		instance = null;
	}

	public boolean isConnected() {
		// Reports connected only while the client's checker thread is also running.
		return stompClient != null && stompClient.isConnected() && stompClient.isCheckerThreadRunning();
	}

	public boolean isConnecting() {
		return stompClient != null && stompClient.isConnecting();
	}

	public void setChatListener(StompListenerMain chatListener) {
		this.chatListener = chatListener;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	/**
	 * Subscribes the room's feed and presence together. unSubScribeRoom drops both.
	 */
	public void subscribeRoom(int roomId) {
		Utils.logD(true, "subscribe " + String.format(ROOM_DESTINATION, nameSpace, roomId));
		stompClient.subscribe(String.format(ROOM_DESTINATION, nameSpace, roomId));
		stompClient.subscribe(String.format(PRESENCE_DESTINATION, nameSpace, roomId));
	}

	public void unSubScribeRoom(int roomId) {
		stompClient.unsubscribe(String.format(ROOM_DESTINATION, nameSpace, roomId));
		stompClient.unsubscribe(String.format(PRESENCE_DESTINATION, nameSpace, roomId));
	}

	public void subscribePM(int userId) {
		stompClient.subscribe(String.format(PM_DESTINATION, nameSpace, userId));
	}

	public void setPmListener(StompListenerPrivateMessages pmListener) {
		this.pmListener = pmListener;
	}

	/**
	 * This also clears pmListener, so after a new subscribePM the listener must be set again to
	 * receive private frames.
	 */
	public void unsubscribePM(int userId) {
		pmListener = null;
		stompClient.unsubscribe(String.format(PM_DESTINATION, nameSpace, userId));
	}

	public static String getXTypeValue(Map<?, ?> headers) {
		return (String) headers.get("x-type");
	}
}
