/*
 * Runs the app's entry screen: a splash phase fetches the app configuration and server strings,
 * then a login screen hands over to the chat screen once a login succeeds. A background splash
 * thread drives the order of steps. It posts messages to uiHandler, which issues the HTTP requests
 * on the main thread, and it blocks on the shared waiting flag until the configuration handler or
 * an update dialog clears it. Login, configuration, strings, stomp-config and push handlers are
 * built once in init() and reused for every request. currentFragment records which screen is
 * active and decides how each callback continues.
 */
package pro.obmetix.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.impl.RequestParams;
import com.loopj.android.http.interfaces.IRequestHandle;
import com.mobileapptracker.MobileAppTracker;

import ctb.library.imagecachermanager.ImageManager;
import ctb.library.imagecachermanager.interfaces.ImageManagerListener;
import ctb.library.imagecachermanager.objects.CacheParams;
import ctb.library.imagecachermanager.objects.ThreadConnectionSettings;
import ctb.utils.com.managers.AsyncTask;
import ctb.utils.com.objects.LogObject;
import ctb.utils.com.utils.StringUtils;

import iabs.objects.InitialisationResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.exceptions.UserLoginException;
import pro.obmetix.app.fragments.FragmentChatMain;
import pro.obmetix.app.fragments.FragmentLogin;
import pro.obmetix.app.interfaces.AbstractActivity;
import pro.obmetix.app.interfaces.AbstractFragment;
import pro.obmetix.app.interfaces.InitialisationListener;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.managers.SettingsManager;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.AppClient;
import pro.obmetix.app.objects.AppConfiguration;
import pro.obmetix.app.objects.AppStompConfig;
import pro.obmetix.app.objects.SavedStringsObject;
import pro.obmetix.app.objects.StringsConfiguration;
import pro.obmetix.app.objects.messagedata.WebQuotedText;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.RegularExpresionsManager;
import pro.obmetix.app.util.TestConstants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomTextView;

/**
 * Acts as host for both the login and chat fragments, and swaps them in one container under the
 * tags "login" and "main".
 */
public class MainActivity extends AbstractActivity implements FragmentLogin.LoginFragmentInteraction, FragmentChatMain.MainFragmentInteraction {
    /**
     * An intent extra which, when true, makes onNewIntent finish the activity instead of passing
     * the extras on.
     */
    public static final String CLOSE_APP_ARGUMENT = "closeApp";
    private MAJsonAsyncResponseHandler<AppClient> loginHandler;
    private MAJsonAsyncResponseHandler<AppConfiguration> appConfigHandler;
    private MAJsonAsyncResponseHandler<Boolean> updateStringsHandler;
    private AbstractFragment currentFragment;
    private AppClient client;
    private Handler uiHandler;
    private RelativeLayout splashScreen;
    private Thread splashThread;
    /**
     * Set true by the splash thread and cleared by the configuration callbacks or update dialogs;
     * the splash thread sleeps in 500 ms steps until it becomes false.
     */
    private boolean waiting;
    /**
     * Intent extras kept until the chat fragment is created, or passed to it as a notification if
     * it already exists.
     */
    private Bundle extrasForChatFragment;
    /**
     * Static, so one Play-services task is shared by every instance of this activity; a new one
     * starts only when it is null or finished.
     */
    private static AsyncTask<Void, Void, Boolean> playServiceTask;
    private MAJsonAsyncResponseHandler<Boolean> unregisterFromPushNotifications;
    /**
     * Holds the registration id read before re-registering; it is compared against the new id and
     * cleared once unregistration succeeds.
     */
    private String pushToUnregister;
    private CustomTextView textViewProjectVersion;
    private MobileAppTracker mobileAppTracker;
    /**
     * The in-flight stomp-config request, kept so getStompConfig does not start a second one while
     * it is still running.
     */
    private IRequestHandle requestHandle;
    /**
     * The last credentials used, kept so that a retry or relogin can resend the same login.
     */
    private String email;
    private String password;
    private MAJsonAsyncResponseHandler<AppStompConfig> getStompConfigHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before anything else so the first chat fragment built after login can receive
        // the launch extras.
        extrasForChatFragment = getIntent().getExtras();

        setContentView(R.layout.activity_main);

        RegularExpresionsManager.getInstance();

        // Starts the image cache with a 10485760-byte (10 × 1024 × 1024) budget under "pictures";
        // if the cache cannot be created, canContinue is still set so image loading is not
        // blocked.
        ImageManager.onActivityStart(new CacheParams(getApplicationContext(), 10485760L, "pictures", new ThreadConnectionSettings(15), new ImageManagerListener() {

            @Override
            public void onCannotInitCache(long availableSize) {
                ImageManager.canContinue = true;
            }

        }));

        // Must run before the branch below, because both the splash path and the direct path use
        // uiHandler and the request handlers that init creates.
        init();
        // After the system recreates the activity, the chat fragment is found again by the "main"
        // tag that the login success path gave it.
        currentFragment = (AbstractFragment) fragmentManager.findFragmentByTag("main");
        MobileAppTracker.init(getApplicationContext(), stringManager.getStringByResID(R.string.mat_advertise_id), stringManager.getStringByResID(R.string.mat_conversion_key));
        mobileAppTracker = MobileAppTracker.getInstance();
        // The splash path runs only on a fresh start: no restored fragment and no NO_SPLASH extra
        // set to true.
        if (currentFragment == null && (getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("NO_SPLASH", false))) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Runs on its own thread, because the advertising-id lookup blocks and
                        // must not run on the main thread.
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
                        // When the advertising id cannot be read, including a null Info, the
                        // tracker gets the device ANDROID_ID instead.
                        mobileAppTracker.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                }
            }).start();
            showSplash();
        } else {
            // Without a splash, the configuration-done message is sent at once; it adds the login
            // fragment only when no fragment was restored.
            uiHandler.obtainMessage(Constants.HANDLER_CONFIGURATION_DONE).sendToTarget();
            // A chat screen that the system restored has no session: it logs in again with the
            // saved account.
            if (currentFragment instanceof FragmentChatMain) {
                email = sManager.getSavedLogin();
                password = sManager.getSavedPassowrd();
                relogin();
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onNewIntent"));
        // The new extras replace the stored ones in every case, so a later chat fragment sees the
        // latest notification.
        extrasForChatFragment = intent.getExtras();
        // A launch with closeApp=true only closes this activity; its other extras are ignored.
        if (extrasForChatFragment != null && extrasForChatFragment.getBoolean(CLOSE_APP_ARGUMENT, false)) {
            finish();
        } else {
            // An existing chat screen handles the notification directly; otherwise the extras wait
            // for the chat fragment to be created.
            if (currentFragment instanceof FragmentChatMain) {
                ((FragmentChatMain) currentFragment).onNewNotification(extrasForChatFragment);
            } else {
                extrasForChatFragment = intent.getExtras();
            }
            // Updates getIntent() so later reads, such as a recreated onCreate, see this intent
            // rather than the first one.
            setIntent(intent);
        }
    }

    /**
     * Inflates the splash stub, shows the version text and starts the thread that orders
     * configuration, string update and the Play-services wait.
     */
    private void showSplash() {
        splashScreen = (RelativeLayout) ((ViewStub) findViewById(R.id.splashViewStub)).inflate();
        splashScreen.setVisibility(View.VISIBLE);
        this.textViewProjectVersion = splashScreen.findViewById(R.id.Project_Version);
        stringManager.setTextToView(textViewProjectVersion, "v %1$s", MainApplication.version);
        // The thread body runs in this order: request config, wait for the waiting flag, request
        // strings, then wait for the Play-services task before moving past the splash.
        splashThread = new Thread(new Runnable() {

            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // Set before the request is posted, so a fast callback that clears it cannot
                    // be overwritten afterwards.
                    waiting = true;
                    getAppConfig();
                    // With -1 the wait has no timeout; it ends only when a configuration callback
                    // or update dialog clears waiting.
                    sleepThread(-1);
                    // Reads MainApplication.appConfiguration, which the configuration success
                    // callback stored before clearing waiting.
                    updateStrings();
                    // Polls every 500 ms until GCM registration finishes; skipSplashScreen
                    // interrupts this thread and ends the wait early through the catch below.
                    if (playServiceTask != null) {
                        while (playServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
                            Thread.sleep(500L);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The configuration-done message is skipped when a restart alert is showing or the
                // activity is closing, so no login fragment is added then.
                if (curentAlertType != AlertObjectUtils.ALERT_TYPE.NEED_RESTART && !isFinishing()) {
                    uiHandler.obtainMessage(Constants.HANDLER_CONFIGURATION_DONE).sendToTarget();
                }
            }

            // Polls the waiting flag every 500 ms; with waitTime of 0 or more, each poll after the
            // timer passes it also sends configuration-done, e.g. waitTime 1000 sends on the 1500
            // ms poll and on every poll after that.
            private void sleepThread(int waitTime) throws InterruptedException {
                int timer = 0;
                while (waiting) {
                    Thread.sleep(500L);
                    timer = timer + 500;
                    if (waitTime > -1 && timer > waitTime) {
                        uiHandler.obtainMessage(Constants.HANDLER_CONFIGURATION_DONE).sendToTarget();
                    }
                }
            }
        });
        splashThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A chat screen without a client is logging in again; reinit would cancel that login and
        // the chat's requests.
        if (client == null && !(currentFragment instanceof FragmentChatMain)) {
            MAHttpClientManager.reinit();
        }

        initPlayData(null, false);
        mobileAppTracker.setReferralSources(this);
        mobileAppTracker.measureSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            // The fragment may consume Back first; the chat screen otherwise sends the app to the
            // background instead of closing the activity.
            if (currentFragment.onBackPressed()) {
                return;
            }
            if (currentFragment instanceof FragmentChatMain) {
                moveTaskToBack(true);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Builds all request handlers and uiHandler; each handler is created once and passed to every
     * later request of its kind.
     */
    private void init() {
        this.loginHandler = new MAJsonAsyncResponseHandler<AppClient>(mainHandler, "UTF-8") {

            @Override
            protected AppClient parseResponse(InputStream rawJsonData) throws Throwable {
                // The login reply is decoded as UTF-8 and parsed by the AppClient constructor; a
                // parse error is thrown to the handler.
                return new AppClient(new InputStreamReader(rawJsonData, "UTF-8"));
            }

            @Override
            public void onTaskStart() {
                // While the splash is visible, its own progress view stands in for the full-screen
                // freezer.
                if (splashScreen != null && splashScreen.getVisibility() == View.VISIBLE) {
                    splashScreen.findViewById(R.id.splashProgress).setVisibility(View.VISIBLE);
                } else {
                    mainHandler.showUIFreezer();
                }
            }

            @Override
            public void onTaskFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, AppClient response) {
                // Only a 200 reply from a live activity is accepted; other success codes are
                // ignored.
                if (!MainActivity.this.isFinishing() && statusCode == 200) {
                    client = response;
                    logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "client " + client.toString()));
                    // The client is registered with the HTTP manager, which later requests use.
                    MAHttpClientManager.setAppClient(client);
                    // A relogin from the chat screen keeps that fragment and only refreshes the
                    // stomp config; a first login replaces the current screen with a new chat
                    // fragment.
                    if (currentFragment instanceof FragmentChatMain) {
                        getStompConfig();
                    } else {
                        mainHandler.showUIFreezer();
                        currentFragment = FragmentChatMain.newInstance(extrasForChatFragment);
                        // Tagged "main" so onCreate can find the fragment after recreation; the
                        // state-loss commit allows the swap even after onSaveInstanceState.
                        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, currentFragment, "main").commitAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                mainHandler.dismissUIFreezer();
                logger.writeLog(new LogObject(MainActivity.class, throwable, true, LogObject.LOG_MODE.ERROR, "Failure " + failureMessage + " " + statusCode));
                // A rejected login shows its status message on the login screen; if the chat
                // screen was active, the saved password is cleared and the login screen comes
                // back.
                if (throwable instanceof UserLoginException) {
                    UserLoginException ex = (UserLoginException) throwable;
                    if (currentFragment instanceof FragmentLogin) {
                        ((FragmentLogin) currentFragment).setErrorMessage(ex.getStatus().getStringResID());
                        disableSplash();
                    } else {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                        sManager.savePassword(null);
                        // Reuses a login fragment still held by the fragment manager before
                        // building a new one.
                        currentFragment = (AbstractFragment) fragmentManager.findFragmentByTag("login");
                        if (currentFragment == null) {
                            currentFragment = new FragmentLogin();

                        }
                        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, currentFragment, "login").commitAllowingStateLoss();
                        ((FragmentLogin) currentFragment).setErrorMessage(ex.getStatus().getStringResID());
                    }
                } else {
                    AlertDialogObject dialogObject;
                    // A socket error offers a retry dialog; any other error shows a request-error
                    // dialog with Close. Both use loginFailDialogButtons, so Retry resends the
                    // login and Close ends the app.
                    if (throwable instanceof SocketException) {
                        dialogObject = AlertObjectUtils.getObjectOfRetry(loginFailDialogButtons);
                    } else {
                        dialogObject = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, loginFailDialogButtons));
                    }
                    mainHandler.showAlert(dialogObject);
                }

            }
        };

        this.appConfigHandler = new MAJsonAsyncResponseHandler<AppConfiguration>(mainHandler) {

            @Override
            protected AppConfiguration parseResponse(InputStream rawJsonData) throws Throwable {
                JsonReader reader = null;
                AppConfiguration configration = null;
                try {
                    reader = Utils.openReaderSafe(rawJsonData);
                    configration = new AppConfiguration(reader);
                } catch (UnsupportedEncodingException ignored) {
                } finally {
                    Utils.closeJsonReaderSafe(reader);
                }
                return configration;
            }

            @Override
            public void onTaskStart() {
                // do nothing
            }

            @Override
            public void onTaskFinish() {
                // do nothing
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, AppConfiguration response) {
                // Stored globally even when null; a null configuration skips the switch, and
                // waiting then stays set.
                MainApplication.appConfiguration = response;
                if (MainApplication.appConfiguration != null) {
                    final AppConfiguration.APP_VERSION_STATUS status = response.getAppVersions().needUpdate();
                    // A forced update offers only the store button; an optional update can be
                    // cancelled, which lets the splash continue; any other status continues at
                    // once.
                    switch (status) {
                    case FORCE_UPDATE:
                        mainHandler.showAlert(AlertObjectUtils.getObjectOfUpdate(getApplicationContext(), status, getUpdatePositiveButton()));
                        break;
                    case NEED_UPDATE:
                        mainHandler.showAlert(AlertObjectUtils.getObjectOfUpdate(getApplicationContext(), status, getUpdatePositiveButton(), new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                waiting = false;
                            }
                        })));
                        break;

                    default:
                        waiting = false;
                        break;
                    }
                }
            }

            // Clears waiting, opens the store page for this package, then kills the app, so the
            // splash never goes on after this choice.
            private AlertButtonObject getUpdatePositiveButton() {
                return new AlertButtonObject(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        waiting = false;
                        Utils.goToMarket(getApplicationContext(), "pro.obmetix.app");
                        MainApplication.killApp();
                    }
                });
            }

            // On failure, waiting is not cleared, so the splash thread keeps waiting until Retry
            // posts a new request or Close ends the app.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                AlertDialogObject dialogObject;
                if (throwable instanceof SocketException) {
                    dialogObject = AlertObjectUtils.getObjectOfRetry(getAppConfigFailButtons);
                } else {
                    dialogObject = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, getAppConfigFailButtons));
                }
                mainHandler.showAlert(dialogObject);
                logger.writeLog(new LogObject(MainActivity.class, true, "appConfigHandler onFailure " + failureMessage));
            }
        };
        this.updateStringsHandler = new MAJsonAsyncResponseHandler<Boolean>(mainHandler) {

            @Override
            protected Boolean parseResponse(InputStream rawJsonData) throws Throwable {
                JsonReader reader = null;
                boolean rezult = false;
                try {
                    SavedStringsObject sso = stringManager.getSavedStrings();
                    reader = Utils.openReaderSafe(rawJsonData);
                    reader.beginObject();
                    while (reader.hasNext()) {
                        sso.addKeyValueString(reader.nextName(), reader.nextString());
                    }
                    reader.endObject();
                    rezult = true;
                } catch (UnsupportedEncodingException ignored) {} finally {
                    Utils.closeJsonReaderSafe(reader);
                }
                return rezult;
            }

            @Override
            public void onTaskStart() {
                // do nothing
            }

            @Override
            public void onTaskFinish() {
                // Runs after success or failure and interrupts the splash thread, which ends its
                // wait on the Play-services task.
                skipSplashScreen();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, Boolean response) {
                logger.writeLog(new LogObject(MainActivity.class, true, "updateString onSucces "));
                // Marks the saved strings with the version given for the current language in the
                // stored configuration, then saves them.
                stringManager.getSavedStrings().setVersion(MainApplication.appConfiguration.getStringsConfig().getConfigByLanguage(stringManager.getCurrentLanguage()).getVersion());
                stringManager.saveServerStrings();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                logger.writeLog(new LogObject(MainActivity.class, throwable, true, LogObject.LOG_MODE.ERROR, "updateString  " + failureMessage));
            }
        };

        // Unregistration handler: a failure retries with the same id while it is not blank, and
        // success clears it.
        this.unregisterFromPushNotifications = new MAJsonAsyncResponseHandler<Boolean>(mainHandler) {

            @Override
            protected Boolean parseResponse(InputStream rawJsonData) throws Throwable {
                return null;
            }

            @Override
            public void onTaskStart() {
                // do nothing

            }

            @Override
            public void onTaskFinish() {
                // do nothing

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, Boolean response) {
                pushToUnregister = null;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                if (StringUtils.isNotBlank(pushToUnregister)) {
                    Utils.unregisterPushNotification(unregisterFromPushNotifications, pushToUnregister);
                }
            }
        };

        // Parses the stomp connection settings for the session that login just opened.
        this.getStompConfigHandler = new MAJsonAsyncResponseHandler<AppStompConfig>(mainHandler) {

            @Override
            protected AppStompConfig parseResponse(InputStream rawJsonData) throws Throwable {
                JsonReader reader = null;
                try {
                    reader = Utils.openReaderSafe(rawJsonData);
                    return new AppStompConfig(reader);
                } finally {
                    Utils.closeJsonReaderSafe(reader);
                }
            }

            @Override
            public void onTaskStart() {
                // do nothing
            }

            @Override
            public void onTaskFinish() {
                // do nothing
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, AppStompConfig response) {
                mainHandler.dismissUIFreezer();
                // The chat then connects with this config and the new session.
                AppStompConfig stompConfig = MainApplication.appConfiguration.getAppStompConfig();
                // The reply is copied into the configuration object that MainApplication holds, so
                // every reader of that object sees the new link, namespace and host.
                stompConfig.setLink(response.getLink());
                stompConfig.setNameSpace(response.getNameSpace());
                stompConfig.setHost(response.getHost());
                if (currentFragment instanceof FragmentChatMain) {
                    ((FragmentChatMain) currentFragment).checkStompAndReconnect();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                mainHandler.dismissUIFreezer();
                logger.writeLog(new LogObject(MainActivity.class, throwable, true, LogObject.LOG_MODE.ERROR, "getStompConfig " + failureMessage));
                // Retry logs in again, which asks for the config again.
                if (throwable instanceof SocketException) {
                    mainHandler.showAlert(AlertObjectUtils.getObjectOfRetry(loginFailDialogButtons));
                } else {
                    mainHandler.showAlert(AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, loginFailDialogButtons)));
                }
            }
        };

        // Runs on the main looper, so requests that the splash thread asks for are always sent
        // from the main thread.
        this.uiHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case Constants.HANDLER_CONFIGURATION_DONE:
                    // Adds a login fragment only when no screen exists yet, so a restored or
                    // already-shown fragment is kept.
                    if (currentFragment == null) {
                        currentFragment = new FragmentLogin();
                        fragmentManager.beginTransaction().add(R.id.fragmentContainer, currentFragment).commitAllowingStateLoss();
                    }
                    break;
                case Constants.HANDLER_GET_APP_CONFIG:
                    MAHttpClientManager.doGetAsync(R.string.no_translate_check_app_version, null, appConfigHandler, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
                    break;
                case Constants.HANDLER_UPDATE_STRINGS:
                    logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "will update " + stringManager.getSavedStrings().getVersion()));
                    // msg.obj holds the strings URL for the current language that updateStrings
                    // chose.
                    MAHttpClientManager.doGetAsync((String) msg.obj, null, updateStringsHandler, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2, HeadersManager.ADDITION_HEADER.X_MOBILE_APP_VERSION);
                    break;
                }
            }

        };

    }

    /**
     * Starts GCM registration and then payment initialisation in the background; listener, which
     * may be null, gets the payment result; showDialog shows the freezer while this runs.
     */
    private void initPlayData(final InitialisationListener listener, boolean showDialog) {
        if (playServiceTask == null || playServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (showDialog) {
                mainHandler.showUIFreezer();
            }
            playServiceTask = new AsyncTask<Void, Void, Boolean>() {

                private boolean waitResult;

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Registration runs only when Play services are available and no id is held in
                    // memory yet; the task returns true only in that case.
                    if (Utils.servicesConnected(instance)) {
                        if (StringUtils.isBlank(MainApplication.gcmRegId)) {
                            // The previously stored id is read first so it can be compared with
                            // the id that registration returns.
                            pushToUnregister = Utils.getRegistrationId(instance);
                            logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "##################REG " + MainApplication.gcmRegId));
                            checkRegId();
                            while (waitResult) {
                                try {
                                    Thread.sleep(500L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        }
                    }
                    return false;
                }

                // Repeats registration once a second until no IOException occurs, then decides
                // from the old and new ids whether the wait flag may be cleared.
                private void checkRegId() {
                    waitResult = true;
                    // retry every second until registration succeeds
                    while (isRegisterToGCMFails()) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // When no id was stored before, there is nothing to compare, and the wait ends
                    // at once.
                    if (StringUtils.isBlank(pushToUnregister)) {
                        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "########blank regID"));
                        waitResult = false;
                    } else if (!pushToUnregister.equalsIgnoreCase(MainApplication.gcmRegId)) {
                        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "ID need to update"));
                        unregisterFromGCM();
                    } else {
                        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "same ID no need to update"));
                        waitResult = false;
                    }
                }

                private void unregisterFromGCM() {
                    waitResult = false;
                }

                // On success, the app version and the new id are saved together; an IOException
                // reports failure and causes another attempt.
                private boolean isRegisterToGCMFails() {
                    boolean failed = false;
                    try {
                        registerToGCM();
                        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, pushToUnregister + "/" + MainApplication.gcmRegId));
                        sManager.saveAppVersion(Utils.getAppVersion(instance));
                        sManager.saveGCMRegID(MainApplication.gcmRegId);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                    return failed;
                }

                private void registerToGCM() throws IOException {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(instance);
                    MainApplication.gcmRegId = gcm.register(stringManager.getStringByResID(R.string.no_transalte_api_key));
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    MainApplication.initPayment(instance, new InitialisationListener() {

                        @Override
                        public void onFinishIabInitialisation(InitialisationResult result) {
                            logger.writeLog(new LogObject(MainActivity.class, true, LogObject.LOG_MODE.INFO, "result " + (result == null ? "NO REZ" : result.getMessage())));
                            if (listener != null) {
                                listener.onFinishIabInitialisation(result);
                            }
                        }
                    });
                }
            };
            playServiceTask.startTaskInParalell();
        }
    }

    /**
     * Interrupts the splash thread, which ends its current sleep or its wait on the Play-services
     * task.
     */
    private void skipSplashScreen() {
        if (splashThread != null) {
            splashThread.interrupt();
        }
    }

    /**
     * Used by the login and stomp-config error dialogs: the positive button closes all dialogs and
     * resends the stored credentials; any other button kills the app.
     */
    private DialogInterface.OnClickListener loginFailDialogButtons = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                mainHandler.dismissAll();
                sendLogin();
                break;
            default:
                MainApplication.killApp();
                break;
            }
        }
    };
    /**
     * Used by the configuration error dialogs: retry requests the configuration again while the
     * splash thread keeps waiting; any other button interrupts the splash thread and kills the
     * app.
     */
    private DialogInterface.OnClickListener getAppConfigFailButtons = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                mainHandler.dismissAll();
                getAppConfig();
                break;
            default:
                skipSplashScreen();
                MainApplication.killApp();
                break;
            }
        }
    };

    @Override
    public void disableSplash() {
        if (splashScreen != null) {
            splashScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Posted to uiHandler rather than sent directly, because it is also called from the splash
     * thread.
     */
    protected void getAppConfig() {
        uiHandler.obtainMessage(Constants.HANDLER_GET_APP_CONFIG).sendToTarget();
    }

    /**
     * Requests the strings URL for the current language only when the configuration has one;
     * otherwise the splash thread is interrupted at once.
     */
    protected void updateStrings() {
        StringsConfiguration strConfig = MainApplication.appConfiguration.getStringsConfig();
        if (strConfig != null && strConfig.getConfigByLanguage(stringManager.getCurrentLanguage()) != null) {
            uiHandler.obtainMessage(Constants.HANDLER_UPDATE_STRINGS, strConfig.getConfigByLanguage(stringManager.getCurrentLanguage()).getUrl()).sendToTarget();
        } else {
            skipSplashScreen();
        }

    }

    @Override
    public void onLoginClicked(String email, String password) {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onLogedIn " + email));
        this.email = email;
        this.password = password;
        sendLogin();
    }

    /**
     * The credentials are saved before sending, so a relogin after recreation reads them back from
     * settings.
     */
    private void sendLogin() {
        RequestParams params = new RequestParams();
        SettingsManager.getInstance(this.getApplicationContext()).saveLogin(email);
        SettingsManager.getInstance(this.getApplicationContext()).savePassword(password);
        params.put("email", email);
        params.put("password", password);
        // Asks for a long-term session and no short-term session.
        params.put("longTerm", String.valueOf(true));
        params.put("shortTerm", String.valueOf(false));
        // The credentials go as a form body, which sets its own content type.
        MAHttpClientManager.doPostAsync(res.getString(R.string.no_translate_login), params, loginHandler, HeadersManager.ADDITION_HEADER.NO_CONTENT_TYPE);
    }

    @Override
    public void onRegisterClicked() {
        startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
    }

    @Override
    public void onRestorePasswordClicked() {
        startActivity(new Intent(getApplicationContext(), RestorePasswordActivity.class));
    }

    /**
     * Writes the text that WebQuotedText draws from TestConstants.MESSAGES_JSON to the log.
     */
    protected void checkRequest() {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "data " + new WebQuotedText(new ArrayList<>(), TestConstants.MESSAGES_JSON).getTextToDraw()));
    }

    /**
     * The freezer shows on every call, but a new request starts only when no earlier one is still
     * running; the handler callbacks dismiss the freezer.
     */
    public void getStompConfig() {
        mainHandler.showUIFreezer();
        if (requestHandle == null || requestHandle.isFinished() || requestHandle.isCancelled()) {
            requestHandle = MAHttpClientManager.doGetAsync(res.getString(R.string.no_translate_config), null, getStompConfigHandler, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
        }
    }

    /**
     * Clears the client first, so onResume treats the session as absent until this login succeeds.
     */
    @Override
    public void relogin() {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "relogin "));
        client = null;
        sendLogin();
    }

    /**
     * Null before the first successful login and during a relogin.
     */
    @Override
    public AppClient getClient() {
        return this.client;
    }

    /**
     * Opens the profile screen with the user JSON as a string; myProfile is not used, and sending
     * messages is always allowed.
     */
    @Override
    public void showProfile(JSONObject userJSON, boolean myProfile) {
        Intent in = new Intent(getApplicationContext(), ProfileActivity.class);
        in.putExtra(ProfileActivity.USER_PARAM_DATA, userJSON.toString());
        in.putExtra(ProfileActivity.USER_CAN_SEND_MESSAGE, true);
        startActivity(in);
    }

    @Override
    public void showBranches() {
    }

}
