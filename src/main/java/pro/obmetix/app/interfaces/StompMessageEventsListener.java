/*
 * Callbacks for new, updated and deleted messages and for a lost STOMP connection.
 */
package pro.obmetix.app.interfaces;

import java.util.Map;

public interface StompMessageEventsListener {
    void onNewMessage(String message, Map<?, ?> headers);

    void onUpdateMessage(String message, Map<?, ?> headers);

    void onDeleteMessage(String message, Map<?, ?> headers);

    void connectionLost(Exception ex);
}
