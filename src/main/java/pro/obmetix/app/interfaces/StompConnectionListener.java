/*
 * Extends the STOMP library's Listener with a callback that receives the exception when the
 * connection is lost.
 */
package pro.obmetix.app.interfaces;

import net.ser1.stomp.Listener;

public interface StompConnectionListener extends Listener {

	public void onConnectionLost(Exception e);

}
