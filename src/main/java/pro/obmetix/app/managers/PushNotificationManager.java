/*
 * Non-instantiable holder of two static push registration methods whose bodies are empty.
 */
package pro.obmetix.app.managers;

public class PushNotificationManager {

	private PushNotificationManager()
	{}
	
	public static void registerForPushNotifications()
	{
	}
	
	public static void unregisterForPushNotifications()
	{
	}
}
