/*
 * Picks one billing back end at start-up and then forwards every billing call to it.
 * startIABController stores the caller's listener and application context and, unless a connector
 * is already ready, runs InitControllerTask, which tries the Google connector first and the Amazon
 * connector when the Google path allows it. The background task blocks by polling waitResult while
 * each connector's init reports back through onInitialiseIabFinished, which moves state and clears
 * waitResult. Success reaches the caller's listener from that callback, and failure from
 * onPostExecute. All later calls depend on iabConnector having been set by that task.
 */
package iabs;

import static ctb.utils.com.utils.UtilsAPI.logI;
import static ctb.utils.com.utils.UtilsAPI.prepareLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import ctb.utils.com.managers.AsyncTask;

import iabs.connectors.amazon.AmazonIABConnector;
import iabs.connectors.amazon.AmazonIABInitObject;
import iabs.connectors.google.GoogleIABConnector;
import iabs.connectors.google.GoogleIABInitObject;
import iabs.interfaces.AbstractIABConnector;
import iabs.interfaces.BuyListener;
import iabs.interfaces.ConsumeListener;
import iabs.interfaces.GetItemsListListener;
import iabs.interfaces.IABDisposeFinishedListener;
import iabs.interfaces.IABInitFinishedListener;
import iabs.interfaces.IABItem;
import iabs.interfaces.IABPurchase;
import iabs.interfaces.MultiConsumeListener;
import iabs.objects.BuyItemResult;
import iabs.objects.InitialisationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class will controll connection to backed service betwen Google or Amazone
 */
public class IABController implements IABInitFinishedListener {

	/**
	 * Progress of the connection attempt. Both the init task and onInitialiseIabFinished write it,
	 * and it is read after each wait to decide whether Amazon is tried and whether failure is
	 * reported.
	 */
	private CONTROLLER_STATE	state						= CONTROLLER_STATE.START;
	/**
	 * True while the task waits for a connector's init callback; the polling loops end only when
	 * onInitialiseIabFinished or a thrown init clears it.
	 */
	private boolean				waitResult;
	private static final boolean	showLogs					= false;
	/**
	 * This object is used to connect to BS
	 */
	private AbstractIABConnector<?>							iabConnector;

	/**
	 * Created lazily by getInstance; the private constructor keeps this the only instance.
	 */
	private static IABController	instance;

	/**
	 * Replaced on every startIABController call, so a task that is already running reports to the
	 * most recent caller.
	 */
	private IABInitFinishedListener	mainInitialisationlistener;

	private Context					context;

	/**
	 * Kept so that a second start while this task is still running does not launch another one.
	 */
	private InitControllerTask		initTask;

	private IABController() {

	}

	/**
	 * get instance of this controller
	 * 
	 * @return instance
	 */
	public final static IABController getInstance() {
		if (instance == null) {
			instance = new IABController();
		}
		return instance;
	}

	/**
	 * CALL THIS METHOD AS FIRST !!!!!! This controller will decide wich back end service use for google or amazone, and will init connection with it.
	 * 
	 * @param initObject
	 *            {@link IABControllerObject} holding the activity, the {@link IABInitFinishedListener} and the b64 key for google service. Amazone will ignore the key.
	 */
	public final void startIABController(final IABControllerObject initObject) {
		// If a connector exists and is already ready, nothing is started and the listener is not
		// called again. A connector that is not ready is disposed first, and init runs only from
		// the dispose callback.
		logI(showLogs, prepareLog(getClass(), "startIABController "));
		this.mainInitialisationlistener = initObject.getInitialisationListener();
		this.context = initObject.getActivity().getApplicationContext();
		if (iabConnector != null) {
			logI(showLogs, prepareLog(getClass(), "iabConnector not null " + iabConnector.isIABReady()));
			if (!iabConnector.isIABReady()) {
				iabConnector.dispose(new IABDisposeFinishedListener() {

					@Override
					public void onDisposeIABFinished() {
						logI(showLogs, prepareLog(getClass(), "onDisposeIABFinished  "));
						initIABController(initObject);
					}
				});
			}
		} else {
			initIABController(initObject);
		}
	}

	/**
	 * will start connecting to backend service
	 * 
	 * @param initObject
	 *            {@link IABControllerObject}
	 */
	private final void initIABController(final IABControllerObject initObject) {
		// While the previous task is pending or running, this call does nothing.
		if (initTask == null || initTask.getStatus() == AsyncTask.Status.FINISHED) {
			initTask = new InitControllerTask();
			initTask.startTaskInParalell(initObject);
		}
	}

	/**
	 * buy item
	 * 
	 * @param activity
	 *            {@link Activity}
	 * @param item
	 *            {@link IABItem}
	 * @param buyListener
	 *            {@link BuyListener}
	 */
	public final void buyItem(final Activity activity, final IABItem item, final BuyListener buyListener) {
		// The caller's listener is wrapped and gets exactly the connector's result. Without a
		// connector it gets a failure result at once, on the calling thread.
		if (iabConnector != null) {
			iabConnector.buyItem(activity, item, new BuyListener() {

				@Override
				public void onBuyItemFinished(BuyItemResult result) {
					buyListener.onBuyItemFinished(result);
				}
			});
		} else {
			buyListener.onBuyItemFinished(new BuyItemResult(0, "conector null"));
		}
	}

	/**
	 * consume bought item
	 * 
	 * @param purchese
	 *            {@link IABPurchase}
	 * @param consumeListener
	 *            {@link ConsumeListener}
	 */
	public final <T extends IABPurchase> void consumeItem(T purchese, ConsumeListener consumeListener) {
		// Without a connector, or when the connector throws, the listener is never called and the
		// exception is only printed.
		try {
			if (iabConnector != null)
				iabConnector.consumeItem(purchese, consumeListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * There is no null check here, so startIABController must have set a connector before this is
	 * used.
	 */
	public final <T extends IABPurchase> void multiConsumeItem(List<T> purcheses, MultiConsumeListener consumeListener) {
		iabConnector.multiConsumeItem(purcheses, consumeListener);

	}

	/**
	 * will return recived informations to getone{@link GetItemsListListener} param
	 * 
	 * @param skuList
	 * @param listener
	 */
	public final void getSKUList(List<String> skuList, GetItemsListListener listener) {
		// While the connector is disconnecting or absent, the request is dropped and the listener
		// never hears back.
		if (iabConnector != null && !iabConnector.isDisconecting()) {
			iabConnector.getSKUList(skuList, listener);
		}
	}

	/**
	 * will return {@link IABItem} for given sku
	 * 
	 * @param id
	 *            sku
	 * @return {@link IABItem}
	 */
	public final IABItem getProductDetails(String id) {
		if (iabConnector != null)
			return iabConnector.getProductDetails(id);
		return null;
	}

	/**
	 * will return {@link java.util.List} of not consumed {@link IABPurchase}
	 * 
	 * @return
	 */
	public final List<? extends IABPurchase> getUnconsumedPurchases(List<String> onlyContacing) {
		// Returns a new empty list rather than null when there is no connector, unlike
		// getSavedUnconsumedPurchases, which returns null.
		return iabConnector != null ? iabConnector.getUnconsumedPurchases(onlyContacing) : new ArrayList<IABPurchase>();
	}

	/**
	 * 
	 * @return saved not consumed purchases or null when no connector
	 */
	public final Set<? extends IABPurchase> getSavedUnconsumedPurchases() {
		return iabConnector != null ? iabConnector.getSavedUnconsumedPurchases() : null;
	}

	/**
	 * is {@link IABController} redy ?
	 * 
	 * @return {@link Boolean}
	 */
	public final boolean isIABReady() {
		return iabConnector != null ? iabConnector.isIABReady() : false;
	}

	/**
	 * will return prefix used in connector
	 * 
	 * @return
	 */
	public final String getPrefixPart() {
		// Needs a connector; unlike the other getters it has no fallback value.
		return iabConnector.getPrefixPart();
	}

	/**
	 * DO NOT USE OBJECT AFTER CALLING THIS METHOD!!! WILL BE INITATED NEW ONE! very important to dispose !!!!
	 * 
	 * @param disposeListener
	 *            {@link IABDisposeFinishedListener}
	 */
	public final void dispose(IABDisposeFinishedListener disposeListener) {
		if (iabConnector != null) {
			iabConnector.dispose(disposeListener);
		}

	}

	/**
	 * The cast only narrows the runtime class of a field already typed as AbstractIABConnector, so
	 * it cannot fail. Null means no connector has been chosen yet.
	 */
	@SuppressWarnings("unchecked")
	public Class<? extends AbstractIABConnector<?>> getIabConnectorClass() {
		return iabConnector == null ? null : (Class<? extends AbstractIABConnector<?>>) iabConnector.getClass();
	}

	public void removeUnvalidated(int imageID) {
		if (iabConnector != null) {
			iabConnector.removeUnvalidated(imageID);
		}
	}

	/**
	 * Returns false when there is no connector, so callers cannot tell "no connector" apart from
	 * "no unvalidated order".
	 */
	public boolean isOrderUnvalidated(int imageID) {
		boolean result = false;
		if (iabConnector != null) {
			result = iabConnector.isOrderUnvalidated(imageID);
			logI(showLogs, prepareLog(getClass(), "isOrderUnvalidated  " + result));
		}
		return result;
	}

	public IABPurchase getUnvalidatedOrder(int imageID) {
		return iabConnector != null ? iabConnector.getUnvalidatedOrder(imageID) : null;
	}

	/**
	 * Returns false when no connector exists; otherwise the connector decides.
	 */
	public boolean handleRequestResult(int requestCode, int resultCode, Intent data) {
		return iabConnector == null ? false : iabConnector.handleRequestResult(requestCode, resultCode, data);
	}

	public String getMarketName() {
		return iabConnector == null ? "" : iabConnector.getMarketName();
	}

	/**
	 * Callbacks that arrive in any state other than the two TRY_TO_CONNECT states are ignored, so
	 * a late or repeated init result cannot change the outcome.
	 */
	@Override
	public void onInitialiseIabFinished(InitialisationResult result) {
		logI(showLogs, prepareLog(getClass(), "onInitialiseIabFinished  " + result.getResultCode() + " state " + state));
		if (state == CONTROLLER_STATE.GOOGLE_TRY_TO_CONNECT) {
			// Success is reported to the caller here, from the connector's callback, and not from
			// onPostExecute.
			if (result.getResultCode() == AbstractIABConnector.RESULT_SUCCES) {
				state = CONTROLLER_STATE.GOOGLE_OK;
				sendResultToInitialisationListener(result);
			} else {
				// Only GOOLGE_FAILED lets the task go on to the Amazon attempt; DONE stops it.
				if (canUseOtherMarket()) {
					state = CONTROLLER_STATE.GOOLGE_FAILED;
				} else {
					state = CONTROLLER_STATE.DONE;
				}
			}
			// Releases the background task's first polling loop.
			waitResult = false;
		} else if (state == CONTROLLER_STATE.AMAZON_TRY_TO_CONNECT) {
			if (result.getResultCode() == AbstractIABConnector.RESULT_SUCCES) {
				state = CONTROLLER_STATE.AMAZON_OK;
				sendResultToInitialisationListener(result);
			} else {
				// canUseOtherMarket returns true only in GOOLGE_FAILED, so in
				// AMAZON_TRY_TO_CONNECT this always chooses DONE.
				if (canUseOtherMarket()) {
					state = CONTROLLER_STATE.AMAZON_FAILED;
				} else {
					state = CONTROLLER_STATE.DONE;
				}
			}
			// Releases the background task's second polling loop.
			waitResult = false;
		}
	}

	/**
	 * after google failed, other market can be used only when app was not installed from google play and amazon store is present
	 */
	private boolean canUseOtherMarket() {
		// The result is true only when all three hold: the state is GOOLGE_FAILED, the installer
		// is not the Play Store package, and the Amazon store package is installed. A null
		// installer counts as "not from Play", because equalsIgnoreCase on the literal returns
		// false for null. getPackageInfo confirms the Amazon store by not throwing
		// NameNotFoundException.
		boolean result = false;
		PackageManager pManager = context.getPackageManager();
		if (state == CONTROLLER_STATE.GOOLGE_FAILED) {
			String installerPackageName = pManager.getInstallerPackageName(context.getPackageName());
			boolean fromPlay = "com.android.vending".equalsIgnoreCase(installerPackageName);
			if (!fromPlay) {
				try {
					pManager.getPackageInfo("com.amazon.venezia", PackageManager.GET_ACTIVITIES);
					result = true;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		if (state == CONTROLLER_STATE.AMAZON_FAILED) {
			// nothing to do
		}

		return result;
	}

	class InitControllerTask extends AsyncTask<IABControllerObject, Void, Boolean> {

		/**
		 * Clears the outcome of any earlier attempt, so the checks after each wait see only this
		 * run's states.
		 */
		@Override
		protected void onPreExecute() {
			state = CONTROLLER_STATE.START;
		}

		@Override
		protected Boolean doInBackground(IABControllerObject... params) {
			IABControllerObject initObject = params[0];
			int iabPresence = GooglePlayServicesUtil.isGooglePlayServicesAvailable(initObject.getActivity().getApplicationContext());
			// Installation through the Amazon store overrides Play Services availability: any
			// value other than ConnectionResult.SUCCESS skips the Google attempt.
			if ("com.amazon.venezia".equalsIgnoreCase(context.getPackageManager().getInstallerPackageName(context.getPackageName()))) {
				iabPresence = 3;
			}
			if (iabPresence == ConnectionResult.SUCCESS) {
				// init google
				state = CONTROLLER_STATE.GOOGLE_TRY_TO_CONNECT;
				iabConnector = GoogleIABConnector.getInstance();
				try {
					// Set before init so that a callback delivered during init, which clears the
					// flag, is not overwritten. Setting it afterwards could leave the loop below
					// waiting forever.
					waitResult = true;
					iabConnector.init(new GoogleIABInitObject(initObject.getActivity(), IABController.this, initObject.getAppKey()));

				} catch (Exception e) {
					e.printStackTrace();
					// A throwing init never calls back, so state and waitResult are set here.
					// GOOLGE_FAILED then leads to the Amazon attempt without any canUseOtherMarket
					// check.
					state = CONTROLLER_STATE.GOOLGE_FAILED;
					waitResult = false;
				}
			} else {
				// State must already be GOOLGE_FAILED, because canUseOtherMarket checks it. START
				// then falls through to the Amazon attempt, since it is neither GOOGLE_OK nor
				// DONE.
				state = CONTROLLER_STATE.GOOLGE_FAILED;
				if (canUseOtherMarket()) {
					state = CONTROLLER_STATE.START;
				} else {
					state = CONTROLLER_STATE.DONE;
				}
			}
			// Polls every half second until the callback or a failure clears waitResult; an
			// interruption is printed and the waiting goes on.
			while (waitResult) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// GOOGLE_OK and DONE stop here, and any other state tries Amazon. Example: Play
			// Services missing, app not from the Play Store, Amazon store installed gives START,
			// so Amazon is tried.
			if (state != CONTROLLER_STATE.GOOGLE_OK && state != CONTROLLER_STATE.DONE) {
				// The Amazon connector gets the application context and the activity, but no app
				// key.
				iabConnector = AmazonIABConnector.getInstance(initObject.getActivity().getApplicationContext());
				state = CONTROLLER_STATE.AMAZON_TRY_TO_CONNECT;

				waitResult = true;
				try {
					iabConnector.init(new AmazonIABInitObject(initObject.getActivity(), IABController.this));
				} catch (Exception e) {
					e.printStackTrace();
					state = CONTROLLER_STATE.AMAZON_FAILED;
					waitResult = false;
				}
				while (waitResult) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Both branches return true, so onPostExecute decides from state alone whether
				// failure is reported.
				if (state != CONTROLLER_STATE.AMAZON_OK && state != CONTROLLER_STATE.DONE) {
					return true;
				} else {
					logI(showLogs, prepareLog(getClass(), "return true state " + state));
					return true;
				}
			} else {
				logI(showLogs, prepareLog(getClass(), "return true state " + state));
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean informInitialisationFailed) {
			// Success was already sent from onInitialiseIabFinished, so only non-OK outcomes are
			// reported here, as RESULT_ERROR.
			if (state != CONTROLLER_STATE.AMAZON_OK && state != CONTROLLER_STATE.GOOGLE_OK) {
				logI(showLogs,
						prepareLog(getClass(), "informInitialisationFailed " + informInitialisationFailed + " iab "
								+ (iabConnector instanceof AmazonIABConnector)));
				if (informInitialisationFailed) {
					sendResultToInitialisationListener(new InitialisationResult(AbstractIABConnector.RESULT_ERROR, "EROORRRRR "));
				}
			}
		}

	}

	/**
	 * The application context from the last startIABController call; null before the first call.
	 */
	public Context getContext() {
		return context;
	}

	public String getMarketAppName() {
		return iabConnector != null ? iabConnector.getMarketAppName() : "Market";
	}

	public String getMarketDeepLink() {
		return iabConnector != null ? iabConnector.getMarketDeepLink() : null;
	}

	/**
	 * The result is dropped without notice when no listener was given.
	 */
	private void sendResultToInitialisationListener(InitialisationResult result) {
		logI(showLogs, prepareLog(IABController.class, "sendResult " + mainInitialisationlistener));
		if (mainInitialisationlistener != null) {
			mainInitialisationlistener.onInitialiseIabFinished(result);
		}
	}

	/**
	 * GOOGLE_OK and AMAZON_OK are the only successful outcomes; any other state left when the task
	 * ends is reported as failure.
	 */
	enum CONTROLLER_STATE {
		START, GOOGLE_TRY_TO_CONNECT, GOOGLE_OK, GOOLGE_FAILED, AMAZON_TRY_TO_CONNECT, AMAZON_OK, AMAZON_FAILED, DONE;
	}
}
