/*
 * Callbacks for the main STOMP feed, adding chat, presence, private message, error and connection
 * events to the message events.
 */
package pro.obmetix.app.interfaces;

import java.util.Map;

public interface StompListenerMain extends StompMessageEventsListener {
    void onMessageReceived(String message,Map<?,?> headers);
    void onPresenceChanged(String message,Map<?,?> headers);
    void onStompConnected(Exception ex);
    void onPrivateMessageReceived(String message,Map<?,?> headers);
    void onErrorReceived(String message,Map<?,?> headers);
}
