/*
 * Shared base of the STOMP clients: subclasses supply transmit and disconnect, and the shared
 * frames here build their headers and hand them to transmit. The client's Receiver thread adds
 * errors while callers take them through nextError, so every access to the list locks on the list
 * itself.
 */
package pro.obmetix.app.objects.stomp;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import pro.obmetix.app.util.Command;

/**
 * Base of a STOMP client: the connected state, the errors reported by the server, and the frames
 * that only need a destination. Frames go out through transmit.
 */
public abstract class Stomp {

	/** Set when CONNECTED arrives, cleared when the connection ends. Read by other threads. */
	protected volatile boolean _connected;

	/**
	 * Guarded by its own lock, because the receiver thread adds to it while other threads take
	 * from it.
	 */
	private final LinkedList<String> _errors = new LinkedList<String>();

	public boolean isConnected() {
		return _connected;
	}

	/**
	 * Returns the oldest error not yet taken, or null when there is none.
	 */
	public String nextError() {
		synchronized (_errors) {
			// Errors are taken in the order they arrived, oldest first.
			return _errors.isEmpty() ? null : _errors.removeFirst();
		}
	}

	/**
	 * Errors are recorded by the Receiver of this client: ERROR frames and a failed read.
	 */
	void addError(String error) {
		synchronized (_errors) {
			_errors.add(error);
		}
	}

	/**
	 * A new connection starts with no errors, so one left from an earlier socket does not fail it.
	 */
	void clearErrors() {
		synchronized (_errors) {
			_errors.clear();
		}
	}

	public void subscribe(String destination) {
		// The frame carries only a destination header and no body.
		transmit(Command.SUBSCRIBE, destinationHeader(destination), null);
	}

	public void unsubscribe(String destination) {
		transmit(Command.UNSUBSCRIBE, destinationHeader(destination), null);
	}

	public void disconnect() {
		// A null header map sends no extra headers.
		disconnect(null);
	}

	@SuppressWarnings("rawtypes")
	public abstract void disconnect(Map header);

	@SuppressWarnings("rawtypes")
	protected abstract void transmit(Command command, Map headers, String body);

	private static Map<String, String> destinationHeader(String destination) {
		// A new map is made for every call, so frames share no header state.
		Map<String, String> header = new HashMap<String, String>();
		header.put("destination", destination);
		return header;
	}
}
