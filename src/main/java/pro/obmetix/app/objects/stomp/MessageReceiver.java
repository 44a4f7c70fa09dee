/*
 * Callback contract through which incoming STOMP frames and socket state reach a client.
 */
package pro.obmetix.app.objects.stomp;

import java.util.Map;

import pro.obmetix.app.util.Command;

public interface MessageReceiver {
	public void receive(Command command, Map headers, String body);

	public boolean isClosed();

	public void disconnect();
}
