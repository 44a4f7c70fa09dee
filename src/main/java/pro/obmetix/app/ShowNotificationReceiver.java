/*
 * Turns a broadcast carrying "alert" and "extra" strings into a notification that opens
 * MainActivity. The extra is parsed as JSON to build a per-target key from notificationTarget's
 * lowercased type plus its id. A counter stored under that key in SettingsManager is incremented,
 * saved and shown as the notification number. The raw extra is forwarded to MainActivity as
 * "data".
 */
package pro.obmetix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.managers.SettingsManager;
import pro.obmetix.app.managers.StringManager;

public class ShowNotificationReceiver extends BroadcastReceiver {

    private static final String TOKEN_EXTRA = "extra";
    private static final String TOKEN_ALERT = "alert";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                AppLogs.getInstance(14).writeLog(new LogObject(ShowNotificationReceiver.this.getClass(), true, LogObject.LOG_MODE.INFO, "onReceive called"));

                int icon = R.drawable.icon;
                long when = System.currentTimeMillis();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String title = context.getString(R.string.no_translate_main_app_name);
                Intent notificationIntent = new Intent(context, MainActivity.class);

                // A missing extra gets a default rather than null, so the JSON parse below still
                // runs and fails into the catch.
                String extra = bundle.getString(TOKEN_EXTRA, new String());

                String preferencesKey = null;
                int numberOfNotifications = 0;

                SettingsManager settingsManager = SettingsManager.getInstance( context);

                try{
                    JSONObject json = new JSONObject(extra).getJSONObject("notificationTarget");
                    String notifType = json.getString("type").toLowerCase();
                    // Key example: type "Room" with id 42 becomes "room42", so each target keeps
                    // its own counter.
                    preferencesKey = notifType.concat(String.valueOf(json.getInt("id")));
                    numberOfNotifications = settingsManager.getNotifNumber(preferencesKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Incremented whether or not parsing succeeded.
                numberOfNotifications++;

                String notificationStirng = bundle.getString(TOKEN_ALERT);

                // Saved before the notification is built, so the next broadcast for the same
                // target starts from it: a stored 2 is shown as 3.
                settingsManager.saveNotifNumber(preferencesKey, numberOfNotifications);

                // The original extra string is forwarded as is, so MainActivity can read the
                // target itself.
                notificationIntent.putExtra("data", bundle.getString(TOKEN_EXTRA));

                // The request code and the notification id both come from the key's hash. A newer
                // broadcast for the same target therefore replaces its notification, and its
                // extras, rather than adding one. All unparseable broadcasts share id 0.
                PendingIntent pIntent = PendingIntent.getActivity(context, (preferencesKey==null? 0 : preferencesKey.hashCode()), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder mNotBuilder = new NotificationCompat.Builder(context);
                // Auto-cancel removes the notification when it is tapped, and the default
                // notification sound plays.
                mNotBuilder.setSmallIcon(icon)
                        .setWhen(when)
                        .setNumber(numberOfNotifications)
                        .setAutoCancel(true)
                        .setContentIntent(pIntent)
                        .setContentTitle(title)
                        .setContentText(notificationStirng)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                // The expanded style repeats the app name as title and shows the full alert text,
                // which the collapsed line may truncate.
                NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
                notiStyle.setBigContentTitle(StringManager.getInstance().getStringByResID(R.string.no_translate_main_app_name));
                notiStyle.bigText(notificationStirng);
                mNotBuilder.setStyle(notiStyle);
                Notification notification = mNotBuilder.build();
                // Applied to the built notification, because the builder sets no lights.
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notificationManager.notify((preferencesKey == null ? 0 : preferencesKey.hashCode()), notification);
            }
        }
    }
}
