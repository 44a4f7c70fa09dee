/*
 * Each received broadcast makes the shared connection manager in MainApplication refresh its
 * network data.
 */
package pro.obmetix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MainApplication.connectionManager.refreshData();
	}
}
