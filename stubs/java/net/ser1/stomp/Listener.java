// Stand-in for the Gozirra STOMP client's net.ser1.stomp.Listener: what receives a STOMP frame's
// headers and body.
package net.ser1.stomp;

import java.util.Map;

public interface Listener {
	void message(Map headers, String body);
}
