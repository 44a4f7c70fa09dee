package pro.obmetix.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import ctb.utils.com.interfaces.ThreadResponder;
import ctb.utils.com.managers.ConnectionManager;
import ctb.utils.com.managers.ErrorManager;
import ctb.utils.com.objects.APIObject;
import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.ErrorData;

import iabs.objects.InitialisationResult;

import javax.crypto.spec.SecretKeySpec;

import pro.obmetix.app.interfaces.AbstractActivity;
import pro.obmetix.app.interfaces.InitialisationListener;
import pro.obmetix.app.managers.AcivitiesLifeCycleHandler;
import pro.obmetix.app.managers.IABPaymentManager;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.AppConfiguration;
import pro.obmetix.app.objects.ChatDataBranch;
import pro.obmetix.app.objects.ChatDataPM;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.ShortUser;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerPMDialog;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;

/**
 * Aplication context object. There are containing data for using in all app.
 * 
 */
public class MainApplication extends Application {

	/** context for using in application. */
	private static Context appContext;

	/**
	 * User-Agent header that constructing from app name, version, brand, model,
	 * os version, language.
	 */
	public static String userAgent;

	/** Connection manager fore check internet connection and pooling changes. */
	public static ConnectionManager connectionManager;

	/** Object if api with settings and keys. */
	public static APIObject apiOBJ;

	/** Object for receiving Google Notification system push messages. */
	public String pushMessage;

	/** Used for get current user shortInfo after inout. */
	private static ShortUser currentUser;

	/**
	 * Contained message that we choose for replay or send bitmap attach to
	 * server
	 */
	private static ServerMessage chatMessageToView;

	/**
	 * RegistratioID saving here if GCM server register and give it if we not.
	 */
	public static String gcmRegId;

	/** Object for chatting if user open dialog with PM to private activity. */
	private static LeftDrawerPMDialog activePMDialog;

	/** Object for chatting if user open PM room in chat. */
	private static ChatDataPM activeChatPM;

	/** Object for chatting if user open room in chat. */
	private static ChatDataBranch activeChatRoom;

	/** Object for handling uncaught thread exception fore use his method. */
	Thread.UncaughtExceptionHandler defaultUEH;

	private static boolean deviceWithCamera;

	public static AppConfiguration appConfiguration;

	private static IABPaymentManager iabManager;

	private ErrorData errorData;

	public static String version;

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered before the rest of the setup so the handler sees every activity the app
		// starts.
		registerActivityLifecycleCallbacks(new AcivitiesLifeCycleHandler());
		// The static getters hand out this context, so getAppContext returns null until onCreate
		// has run.
		appContext = getApplicationContext();
		// Must come before the userAgent is built below, which reads StringManager.getInstance().
		StringManager.newInstance(appContext);
		connectionManager = new ConnectionManager(
				(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE), appContext,
				ConnectionManager.MOBILE_DATA_USE_CONFIG.ALWAYS);
		// Read once at startup; isDeviceWithCamera returns false until onCreate has run.
		deviceWithCamera = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		try {
			// If the package lookup fails, version is "-1", so callers never see null here.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			version = "-1";
		}
		// If any package lookup in this block throws, everything after it is skipped: userAgent,
		// apiOBJ and errorData stay null and the platform's crash handler stays in place.
		try {
			// Format is "<app name> <versionName> (<BRAND><MODEL>; <SDK_INT>; <RELEASE>;
			// <language>)". Brand and model are joined with no separator, so BRAND "samsung" and
			// MODEL "SM-G900F" give "samsungSM-G900F".
			userAgent = new StringBuilder(
					String.valueOf(StringManager.getInstance().getStringByResID(R.string.no_translate_main_app_name)))
					.append(" ")
					.append(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName)
					.append(" (").append(Build.BRAND).append(Build.MODEL).append("; ").append(Build.VERSION.SDK_INT)
					.append("; ").append(Build.VERSION.RELEASE).append("; ")
					.append(StringManager.getInstance().getCurrentLanguage()).append(")").toString();
			// The previous handler must be captured before it is replaced at the end of this
			// block, so the crash can still be passed on to it.
			defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
			// The key bytes come from a string resource, encoded with the platform default
			// charset. SecretKeySpec does not check the length, but an AES cipher accepts only 16,
			// 24 or 32 byte keys.
			apiOBJ = new APIObject(new SecretKeySpec(getResources().getString(R.string.no_translate_key_ctb_api)
					.getBytes(), "AES"), 175);
			errorData = new ErrorData(appContext, new ThreadResponder() {

				@Override
				public void onThreadDone(boolean succes, Thread thread, Throwable ex) {
					// Called whether or not the report succeeded, so the platform's own crash
					// handling always runs after ErrorData is done.
					defaultUEH.uncaughtException(thread, ex);
				}
			}, apiOBJ, userAgent, appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName, AppLogs.getInstance(Constants.MAX_APP_LOGS_LIST), getResources().getString(R.string.no_translate_error_link));
			// Installed last because ErrorManager needs the errorData built just above.
			Thread.setDefaultUncaughtExceptionHandler(new ErrorManager(errorData, "Crashed... fix will be soon"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method for set PMDialog on chat if user choice dialog on left drawer for
	 * replay.
	 */
	public static void setActivePMDialog(LeftDrawerPMDialog pmDialog) {
		activePMDialog = pmDialog;
	}

	/**
	 * Get choosed PM Dialog. Normal using if chat was opened from left drawer.
	 */
	public static LeftDrawerPMDialog getActivePMDialog() {
		return activePMDialog;
	}

	/**
	 * Set choosed PM Dialog in chat. Object was saved when user choice
	 * PM dialog in chat.
	 */
	public static void setActiveChatPM(ChatDataPM pmObject) {
		activeChatPM = pmObject;
	}

	/**
	 * Get choosed PM Dialog in chat. Object was saved when user choice PM
	 * dialog in chat.
	 */
	public static ChatDataPM getActiveChatPM() {
		return activeChatPM;
	}

	/**
	 * Setting current user object. Current user is user in charge now.
	 */
	public static void setCurrentUser(ShortUser user) {
		currentUser = user;
	}

	/**
	 * Getting current user object. Current user is user in charge now. If user
	 * null app was difficult broken. This is a contract.
	 */
	public static ShortUser getCurrentUser() {
		return currentUser;
	}

	/**
	 * Setting choosed room from chat rooms list.
	 */
	public static void setActiveChatRoom(ChatDataBranch chatRoom) {
		activeChatRoom = chatRoom;
	}

	/**
	 * Get choosed room from chat rooms list. Object was saving when user choice
	 * room in chat.
	 */
	public static ChatDataBranch getActiveChatRoom() {
		return activeChatRoom;
	}

	/**
	 * Get choosed room from chat rooms list if his id it room id. Object was
	 * saving when user choice room in chat.
	 */
	public static ChatDataBranch getRoomIfIsId(int id) {
		// Returns null both when no room is active and when the active room has a different id.
		return activeChatRoom != null && activeChatRoom.getRoom().getRoomID() == id ? activeChatRoom : null;
	}

	/**
	 * Setting choosed message for replay or sending to server attach file. This
	 * is only for compat with next activity.
	 */
	public static void setChatMessageToView(ServerMessage chatMessage) {
		chatMessageToView = chatMessage;
	}

	/**
	 * Getting choosed message for replay or sending to server attach file. This
	 * is only for compat with next activity.
	 */
	public static ServerMessage getChatMessageToView() {
		return chatMessageToView;
	}

	/**
	 * Getting app context there. To prevent leaking the Context.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Killing app from main thread, by OS. This is very ugly mothod.
	 */
	public static void killApp() {
		// Uses the application context, so it works without an activity.
		Utils.killApp(appContext);
	}

	/**
	 * Killing app and starting again from main thread.
	 * 
	 */
	public static void restartApp() {
		Utils.restartApp(appContext);
	}

	/**
	 * Starts in-app billing manager, or reuses the existing one depending on
	 * its prepare state. Returns true if the manager was already ready and the
	 * listener was notified at once.
	 */
	public static boolean initPayment(AbstractActivity instance, InitialisationListener listener) {
		// Returns false when a new manager is started or one is still preparing. In those cases
		// the result reaches the listener later.
		boolean sucseed = false;
		// On the first call the listener goes to the constructor, not to setListener.
		if (iabManager == null) {
			iabManager = new IABPaymentManager(listener);
			iabManager.startController(instance, appContext.getResources().getString(R.string.no_translate_iab_key));
		} else {
			switch (iabManager.getIabPrepareState()) {
				case NOT_READY:
				// A manager that failed, or that has no prices, is released and replaced with a
				// fresh one rather than retried.
				case READY_NO_PRICES: {
					iabManager.release();
					iabManager = new IABPaymentManager(listener);
					iabManager.startController(instance, appContext.getResources()
							.getString(R.string.no_translate_iab_key));
					break;
				}
				case PREAPARING: {
					// The listener is swapped only, so the pending result goes to the newest
					// caller and the previous listener gets nothing.
					iabManager.setListener(listener);
					break;
				}
				default: {
					iabManager.setListener(listener);
					// Already prepared: the listener is notified synchronously, before this method
					// returns true.
					listener.onFinishIabInitialisation(new InitialisationResult(-1));
					sucseed = true;
					break;
				}
			}
		}
		return sucseed;
	}

	public static boolean isDeviceWithCamera() {
		return deviceWithCamera;
	}

	/**
	 * Stays null until initPayment has been called once.
	 */
	public static IABPaymentManager getPaymentManager() {
		return iabManager;
	}
}
