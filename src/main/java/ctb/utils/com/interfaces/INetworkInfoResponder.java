/*
 * Callback through which a listener receives a changed connection status.
 */
package ctb.utils.com.interfaces;

import ctb.utils.com.managers.ConnectionManager;

public interface INetworkInfoResponder
{
	public void onNetworkChanged(ConnectionManager.CONNECTION_STATUS status);
}
