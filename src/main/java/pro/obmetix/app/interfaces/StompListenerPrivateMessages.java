/*
 * Callback for private STOMP messages, on top of the shared message events.
 */
package pro.obmetix.app.interfaces;

import java.util.Map;

public interface StompListenerPrivateMessages extends StompMessageEventsListener {
    void onMessageReceived(String message, Map<?, ?> headers);
}
