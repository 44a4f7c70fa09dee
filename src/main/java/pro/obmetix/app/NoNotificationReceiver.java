/*
 * Consumes an incoming ordered broadcast so later receivers do not get it, then writes its
 * "message" extra to the shared app log.
 */
package pro.obmetix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

public class NoNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		abortBroadcast();
		AppLogs.getInstance(15).writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "data " + intent.getExtras().getString("message")));
	}
}
