/*
 * A STOMP client on a plain socket: connect opens the socket, starts a Receiver thread on its
 * input with this client as the MessageReceiver, sends CONNECT and polls until receive sets the
 * connected flag or nextError returns one. receive routes MESSAGE frames to listeners keyed by the
 * x-type prefix, starts or refreshes a StompConnectionManager on CONNECTED, and hands ERROR frames
 * and send failures to the ERROR listener. Listeners are registered with addListener, and
 * disconnect and isSockectAlive release the socket and state that connect and receive set up.
 */
package pro.obmetix.app.objects.stomp;

import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import net.ser1.stomp.Listener;

import pro.obmetix.app.interfaces.StompConnectionListener;
import pro.obmetix.app.managers.StompConnectionManager;
import pro.obmetix.app.util.Command;

public class CustomStompClient extends Stomp implements MessageReceiver {

	/**
	 * These are both x-type prefixes and listener keys; the .New, .Update and .Delete forms below
	 * all reach the listener registered under their prefix.
	 */
	public static final String FeedItem = "FeedItem";
	public static final String PrivateMessage = "PrivateMessage";
	public static final String PRESENCE = "Presence";
	public static final String CONNECTION = "CONNECTION";
	public static final String ERROR = "Error";
	public static final String FeedItemNew = FeedItem + ".New";
	public static final String FeedItemUpdate = FeedItem + ".Update";
	public static final String FeedItemDelete = FeedItem + ".Delete";
	public static final String PrivateMessageNew = PrivateMessage + ".New";
	public static final String PrivateMessageUpdate = PrivateMessage + ".Update";
	public static final String PrivateMessageDelete = PrivateMessage + ".Delete";
	public static final String HEADER_X_TYPE = "x-type";

	private InputStream _input;
	private OutputStream _output;
	private String server;
	private int port;
	private String login;
	private String pass;
	private String host;
	private Socket _socket;
	private Thread _listener;
	private List<String> _receipts = new ArrayList<String>();
	/**
	 * Listeners by key; getListener falls back to the one under ERROR for any key with none
	 * registered.
	 */
	private HashMap<String, Listener> stompListeners = new HashMap<String, Listener>();
	private StompConnectionManager manager;

	public CustomStompClient(String server, int port, String login, String pass, String host) {
		this.server = server;
		this.port = port;
		this.login = login;
		this.pass = pass;
		this.host = host;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void connect()
			throws UnknownHostException, IOException, LoginException {
		_socket = new Socket(server, port);
		_input = _socket.getInputStream();
		_output = _socket.getOutputStream();
		// A receiver left over from an earlier connect is interrupted so that only the new
		// socket's input is read.
		if (_listener != null)
			_listener.interrupt();
		_listener = new Receiver(this, _input);
		_listener.start();
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("login", login);
		header.put("passcode", pass);
		header.put("host", host);
		// Blocks until receive sees CONNECTED or nextError returns an error, polling every 100 ms.
		// Nothing else ends the loop except an interrupt, which fails the connect as an error does.
		transmit(Command.CONNECT, header, null);
		// wait for confirmation that we're connected or an error
		String error = null;
		try {
			while (true) {
				if (isConnected()) {
					break;
				} else {
					error = nextError();
					if (error != null)
						break;
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException e) {
			error = "Interrupted while waiting for CONNECTED";
		}
		if (error != null) {
			// The refused connection's receiver and socket end here, as disconnect would end them.
			_listener.interrupt();
			try {
				_socket.close();
			} catch (IOException e) {
			}
			throw new LoginException(error);
		}
	}

	public boolean isClosed() {
		return _socket.isClosed();
	}

	/**
	 * Does nothing unless connected. After sending DISCONNECT it interrupts the receiver and
	 * closes input, output and socket, ignoring close failures so every step still runs, then
	 * clears the flag and ends the manager thread.
	 */
	public void disconnect(Map header) {
		if (isConnected()) {
			transmit(Command.DISCONNECT, header, null);
			_listener.interrupt();
			Thread.yield();
			try {
				_input.close();
			} catch (IOException e) {
			}
			try {
				_output.close();
			} catch (IOException e) {
			}
			try {
				_socket.close();
			} catch (IOException e) {
			}
			_connected = false;
			manager.endThread();
		}
	}

	@Override
	public void transmit(Command command, Map headers, String body) {
		try {
			// A failure here is not thrown; it becomes an ERROR receive with null headers and the
			// exception message as body, which reaches the ERROR listener.
			Transmitter.transmit(command, headers, body, _output);
		} catch (Exception e) {
			receive(Command.ERROR, null, e.getMessage());
		}
	}

	@Override
	public void receive(Command command, Map headers, String body) {
		if (command == Command.MESSAGE) {
            StringBuilder builder = new StringBuilder();
            for(Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) headers.entrySet()){
                builder.append(entry.getKey()).append(":").append(entry.getValue()).append('\n');
            }
            AppLogs.getInstance(15).writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "builder " + builder.toString()));
            // A MESSAGE without x-type is only logged. Otherwise only the part before the first
            // dot picks the listener, so an x-type of FeedItem.Update goes to the FeedItem
            // listener.
            if (headers.containsKey(HEADER_X_TYPE)) {
				String xType = (String) headers.get(HEADER_X_TYPE);
				if (xType.contains(".")) {
					xType = xType.substring(0, xType.indexOf("."));
				}
				getListener(xType).message(headers, body);
			}
		} else if (command == Command.CONNECTED) {
			// Setting the flag ends the polling loop in connect. A manager thread that is still
			// alive only gets resetHB; otherwise a new one is started, so a reconnect reuses a
			// running manager.
			_connected = true;
			if (manager != null && manager.isAlive()) {
				manager.resetHB();
			} else {
				manager = new StompConnectionManager(this);
				manager.start();
			}
		} else if (command == Command.RECEIPT) {
			// Records the receipt id and wakes one thread waiting on the list's monitor.
			_receipts.add((String) headers.get("receipt-id"));
			synchronized (_receipts) {
				_receipts.notify();
			}
		} else if (command == Command.ERROR) {
			getListener(ERROR).message(headers, body);
		}
	}
	
	/**
	 * Returns false at once when not connected or the socket is closed. If the newline write
	 * fails, the flag is cleared, the socket closed, and the CONNECTION listener, cast to
	 * StompConnectionListener, gets onConnectionLost with the write error.
	 */
	public boolean isSockectAlive(){
		 if ( !isConnected() || isClosed() ) {
                 return false;
         }
         try {
                 // needs to write at least 1 byte (and detect RST) for Socket to detect it's no longer connected
                 _output.write("\n".getBytes());
                 return true;
         } catch ( IOException e ) {
                 e.printStackTrace();
                _connected = false;
                 try {
					this._socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
                 ((StompConnectionListener)getListener(CONNECTION)).onConnectionLost(e);
                 return false;
         }
	}

	public void addListener(String key, Listener listener) {
		stompListeners.put(key, listener);
	}

	public Listener getListener(String key) {
		Listener listener = stompListeners.get(key);
		if(listener==null){
			listener = stompListeners.get(ERROR);
		}
		return listener;
	}

	public boolean isCheckerThreadRunning(){
		return manager!=null && manager.isAlive();
	}
	
	public boolean isConnecting() {
		return false;
	}
	
}
