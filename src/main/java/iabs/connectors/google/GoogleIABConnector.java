/*
 * Connects the library to Google Play billing through a single shared instance that wraps an
 * IabHelper. init stores the activity and key and creates the two purchase controllers, then
 * startService runs a disconnect task followed by a connect task, which builds the helper, runs
 * its setup and reloads stored unconsumed and unvalidated purchases. Background tasks take turns
 * through workLockObject and the isWorking flag: each waits while the flag is set, sets it, works,
 * and clears it with desynchronise. getSKUList fills the cached inventory that getProductDetails,
 * getUnconsumedPurchases and isIABReady read and that the consume methods prune.
 */
package iabs.connectors.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ctb.utils.com.exceptions.CryptOperationException;
import ctb.utils.com.managers.AsyncTask;
import ctb.utils.com.managers.CryptingManager;
import ctb.utils.com.utils.UtilsAPI;

import iabs.UnconsumedPurchasesController;
import iabs.UnvalidatedOrdersController;
import iabs.interfaces.AbstractIABConnector;
import iabs.interfaces.BuyListener;
import iabs.interfaces.ConsumeListener;
import iabs.interfaces.GetItemsListListener;
import iabs.interfaces.IABDisposeFinishedListener;
import iabs.interfaces.IABInitFinishedListener;
import iabs.interfaces.IABInitObject;
import iabs.interfaces.IABItem;
import iabs.interfaces.IABPurchase;
import iabs.interfaces.MultiConsumeListener;
import iabs.objects.BuyItemResult;
import iabs.objects.ConsumeItemResponse;
import iabs.objects.GetItemListResult;
import iabs.objects.InitialisationResult;

import iabsutils.iab.IabHelper;
import iabsutils.iab.IabResult;
import iabsutils.iab.Inventory;
import iabsutils.iab.Purchase;
import iabsutils.iab.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class is a child of AbstractIABConnector,google play specific implementation.
 */
@SuppressLint("NewApi")
public class GoogleIABConnector extends AbstractIABConnector<GoogleIABPurchase> {

	/**
	 * Instance of this class. In singleton pattern this is the unique(stored) instance.
	 */
	private static GoogleIABConnector instance;

	/**
	 * In-app billing helper.
	 */
	private IabHelper iabHelper;

	/**
	 * The key passed to the billing helper.
	 */
	private String appKey;

	/**
	 * Variable used for synchronisation of thread. True when service is working.
	 */
	private boolean isWorking;

	/**
	 * Activity needed by market connector for various inits.
	 */
	private Activity activity;

	/**
	 * Special inventory for query results, products, purchases etc.
	 */
	private Inventory inventory;

	/**
	 * If set to true test logs are printed.
	 */
	private static final boolean showLogs = false;

	/**
	 * Variable used for synchronisation of thread.
	 */
	private Object workLockObject = new Object();

	/**
	 * True while service is disconnecting.
	 */
	private boolean isDisconecting = false;

	/**
	 * Avoiding constructor to be called, singleton pattern
	 */
	private GoogleIABConnector() {}

	/**
	 * Return stored,unique instance of this class.
	 * @return GoogleIABConnector instance.
	 */
	public static GoogleIABConnector getInstance() {
		// Created on the first call and reused afterwards, so every caller shares the same helper,
		// inventory, controllers and lock state.
		if (instance == null) {
			instance = new GoogleIABConnector();
		}
		return instance;
	}

	@Override
	public void init(IABInitObject initObject) throws Exception {
		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "init "));
		// Only GoogleIABInitObject carries the app key, so any other init object is rejected with
		// a bare Exception before any field is changed.
		if (!(initObject instanceof GoogleIABInitObject)) {
			UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "throw "));
			throw (new Exception());
		}
		Context context = initObject.getActivity().getApplicationContext();
		// Each controller is created once and kept across later init calls; both get the
		// application context rather than the activity.
		if (unconsumedPurchasesController == null) {
			unconsumedPurchasesController = new UnconsumedPurchasesController<GoogleIABPurchase>(context);
		}
		if(unvalidatedOrdersController == null) {
			unvalidatedOrdersController = new UnvalidatedOrdersController<GoogleIABPurchase>(context);
		}
		GoogleIABInitObject googleInitObject = (GoogleIABInitObject) initObject;

		// Both values must be stored before startService, because ConnectIABTask reads activity
		// and appKey when it builds the helper.
		activity = googleInitObject.getActivity();
		appKey = googleInitObject.getAppKey();

		startService(initObject.getInitialisationListener());
	}

	/**
	 * Shut down old connector instance and start new one,Task.
	 * @param initialisationListener - listener of initialisation process.
	 */
	private void startService(final IABInitFinishedListener initialisationListener) {
		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "startService "));
		// The connect task is created only inside the dispose callback, which runs from
		// DisconectIABTask.onPostExecute, so any old helper is disposed and set to null before a
		// new one is built.
		DisconectIABTask disconectTask = new DisconectIABTask(
				new IABDisposeFinishedListener() {
					@Override
					public void onDisposeIABFinished() {
						new ConnectIABTask(initialisationListener)
								.startTaskInParalell();
					}
				});
		disconectTask.startTaskInParalell();
	}

	@Override
	public void buyItem(final Activity activity, final IABItem iabItem,
			final BuyListener listener) {
		// buyResult is filled by the purchase callback and polled by doInBackground; it stays null
		// until that callback runs.
		new AsyncTask<Void, Void, BuyItemResult>() {
			BuyItemResult buyResult;

			@Override
			protected BuyItemResult doInBackground(Void... params) {
				// Waits on workLockObject while another job holds isWorking, then claims the flag;
				// an interrupt is only printed and the wait goes on.
				synchronized (workLockObject) {
					while (isWorking) { // waiting until the running job finishes
						try {
							workLockObject.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					isWorking = true;
					// Both early returns clear isWorking through desynchronise first, otherwise
					// the tasks waiting on workLockObject would stay blocked.
					if (iabItem == null) {
						desynchronise();
						return (new BuyItemResult(
								5,
								"NO ITEM"));
					} else {

						if (iabHelper == null) {
							desynchronise();
							return (new BuyItemResult(
									13,
									"No Market"));
						}
						// 1008 is passed as the request code; the purchase listener is reached
						// only once the activity result is forwarded to the helper through
						// handleRequestResult.
						iabHelper
								.launchPurchaseFlow(
										activity,
										iabItem.getSku(),
										1008,
										new IabHelper.OnIabPurchaseFinishedListener() {
											@Override
											public void onIabPurchaseFinished(
													IabResult result,
													Purchase info) {
												// On success the purchase is also recorded in
												// unvalidatedOrdersController under the item's ID;
												// -1 is the code this class uses for success.
												if (result.isSuccess()) {
													GoogleIABPurchase iabPurchase = new GoogleIABPurchase(
															info);
													BuyItemResult itemResult = new BuyItemResult(
															-1,
															iabPurchase);
													buyResult = itemResult;
													unvalidatedOrdersController
															.addPurchase(
																	iabItem.getItemID(),
																	iabPurchase);
												} else {
													int resultCode = 0;
													UtilsAPI.logD(true,
															"buy failed "
																	+ result.getResponse());
													// Helper responses are mapped to this library's
													// codes: 7 becomes 3, 4 becomes 5, 1 becomes 6, and
													// any other response stays 0. Example: response 4
													// yields a BuyItemResult with code 5 and the
													// helper's message.
													switch (result.getResponse()) {
													case (7): {
														resultCode = 3;
														break;
													}
													case (4): {
														resultCode = 5;
														break;
													}
													case (1): {
														resultCode = 6;
														break;
													}
													}

													BuyItemResult itemResult = new BuyItemResult(
															resultCode,
															result.getMessage());
													buyResult = itemResult;
												}

											}
										});
						// Polls once a second while still holding workLockObject, so other tasks
						// stay blocked until the purchase callback sets buyResult; the loop ends
						// only then.
						while (buyResult == null) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					desynchronise();
				}

				return (buyResult);
			}

			@Override
			protected void onPostExecute(BuyItemResult result) {
				// The listener is called directly, so buyItem needs a non-null listener.
				listener.onBuyItemFinished(result);
			}

		}.startTaskInParalell();
	}

	@Override
	public <T1 extends IABPurchase> void consumeItem(T1 iabPurchase,
			final ConsumeListener listener) throws Exception {
		// Sets isWorking without taking workLockObject; finishRequest in the consume callback
		// clears it again.
		isWorking = true;
		if (iabPurchase instanceof GoogleIABPurchase) {
			GoogleIABPurchase googleIABPurchase = (GoogleIABPurchase) iabPurchase;
			try {
				// Rebuilds the helper's Purchase from the stored item type, original JSON and
				// signature; if that JSON cannot be parsed the listener gets code 0 with the
				// exception message.
				Purchase googlePurchase = new Purchase(
						googleIABPurchase.getItemType(),
						googleIABPurchase.getOriginalJson(),
						googleIABPurchase.getSignature());
				iabHelper.consumeAsync(googlePurchase,
						new IabHelper.OnConsumeFinishedListener() {
							@Override
							public void onConsumeFinished(
									Purchase purchase, IabResult result) {
								// finishRequest runs before the result is built, so the helper's
								// async state and isWorking are released before the listener may
								// start another request.
								finishRequest();
								ConsumeItemResponse<GoogleIABPurchase> consumeResponse;
								if (result.isSuccess()) {
									// The consumed SKU is removed from the cached inventory, so
									// getUnconsumedPurchases stops returning it.
									if (inventory != null
										&& inventory.hasPurchase(purchase
											.getSku())) {
										inventory
											.erasePurchase(purchase
												.getSku());
									}
									GoogleIABPurchase iabPurchase = new GoogleIABPurchase(
										purchase);
									consumeResponse = new ConsumeItemResponse<GoogleIABPurchase>(
										-1,
										iabPurchase);
								} else {
									int resultCode = 0;
									// Failure responses map -1006 to 14, -1010 to 8 and 8 to 4;
									// any other response gives 0. Example: response -1010 gives a
									// ConsumeItemResponse with code 8.
									switch (result.getResponse()) {
										case (-1006): {
											resultCode = 14;
											break;
										}
										case (-1010): {
											resultCode = 8;
											break;
										}
										case (8): {
											resultCode = 4;
											break;
										}
									}
									consumeResponse = new ConsumeItemResponse<GoogleIABPurchase>(
										resultCode,
										result.getMessage());
								}

								if (listener != null) {
									listener.onConsumeFinish(consumeResponse);
								}
							}

						});
			} catch (JSONException e) {
				if (listener != null) {
					listener.onConsumeFinish(new ConsumeItemResponse<GoogleIABPurchase>(
							0,
							"Exception "
									+ e.getMessage()));
				}
			}
		} else {
			// A purchase from another connector is not passed to the helper; the listener gets
			// code 0 with both class names.
			if (listener != null) {
				listener.onConsumeFinish(new ConsumeItemResponse<GoogleIABPurchase>(
							0,
							"WrongClassException:\n " + iabPurchase.getClass() + " is not of type " +
							GoogleIABPurchase.class));
			}
		}
	}

	@Override
	public <T1 extends IABPurchase> void multiConsumeItem(
			List<T1> iabPurchaseList, final MultiConsumeListener listener) {
		isWorking = true;
		// A null or empty list is answered at once with a null result list, and isWorking is
		// cleared without calling the helper.
		if (iabPurchaseList == null || iabPurchaseList.isEmpty()) {
			finishRequest();
			if (listener != null) {
				listener.onMultipleConsumeFinish(null, GoogleIABPurchase.class);
			}
		} else {
			List<Purchase> googlePurchaseList = new ArrayList<Purchase>();
			// Purchases of another class, or whose JSON fails to parse, are skipped with only a
			// printed trace, so the helper may receive fewer purchases than were passed in.
			for (T1 iabPurchase : iabPurchaseList) {
				if (iabPurchase instanceof GoogleIABPurchase) {
					GoogleIABPurchase googleIABPurchase = (GoogleIABPurchase) iabPurchase;
					try {
						Purchase purchase = new Purchase(
								googleIABPurchase.getItemType(),
								googleIABPurchase.getOriginalJson(),
								googleIABPurchase.getSignature());
						googlePurchaseList.add(purchase);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			iabHelper.consumeAsync(googlePurchaseList,
					new IabHelper.OnConsumeMultiFinishedListener() {
						@Override
						public void onConsumeMultiFinished(
								List<Purchase> purchases,
								List<IabResult> results) {
							finishRequest();
							// Result i is paired with purchase i by index. A success with no
							// purchase at that index goes to the failure branch. Example: 3
							// results and 2 purchases, the third result is mapped by its response
							// code even if it succeeded.
							int resultSize = results.size();
							List<ConsumeItemResponse<GoogleIABPurchase>> consumeResponseList = new ArrayList<ConsumeItemResponse<GoogleIABPurchase>>();
							for (int i = 0; i < resultSize; i++) {
								IabResult result = results.get(i);
								ConsumeItemResponse<GoogleIABPurchase> consumeResponse;
								if (result.isSuccess()
										&& i < purchases.size()) {
									Purchase purchase = purchases.get(i);
									if (inventory != null
									&& inventory.hasPurchase(purchase.getSku())) {
										inventory.erasePurchase(purchase.getSku());
									}
									GoogleIABPurchase iabPurchase = new GoogleIABPurchase(
										purchase);
									consumeResponse = new ConsumeItemResponse<GoogleIABPurchase>(
										-1,
										iabPurchase);
								} else {
									int resultCode = 0;
									// Same mapping as consumeItem: -1006 to 14, -1010 to 8, 8 to
									// 4, anything else 0.
									switch (result.getResponse()) {
										case(-1006): {
											resultCode = 14;
											break;
										}
										case(-1010): {
											resultCode = 8;
											break;
										}
										case(8): {
											resultCode = 4;
											break;
										}
									}
									consumeResponse = new ConsumeItemResponse<GoogleIABPurchase>(
										resultCode,
										result.getMessage());
								}
								// The response list keeps the order and length of the helper's
								// results list.
								consumeResponseList.add(consumeResponse);
							}
							if (listener != null) {
								listener.onMultipleConsumeFinish(consumeResponseList,GoogleIABPurchase.class);
							}
						}
					});
		}
	}

	@Override
	public void getSKUList(List<String> keyList,
			final GetItemsListListener listener) {
		// Without a helper, before setup or after dispose, the listener is called at once with
		// RESULT_ERROR, so it must not be null on this path.
		if (iabHelper == null) {
			listener.onGetItemListFinished(new GetItemListResult(
					RESULT_ERROR, "NULL"));
		} else {
			// The true argument asks the helper to fetch SKU details for keyList as well, which
			// getProductDetails later reads from the inventory.
			iabHelper.queryInventoryAsync(true, keyList,
					new IabHelper.QueryInventoryFinishedListener() {

						@Override
						public void onQueryInventoryFinished(IabResult result,
								Inventory inv) {
							// The cached inventory is replaced on every callback, whether the
							// query succeeded or not, before the result is reported.
							inventory = inv;
							GetItemListResult getItemResult;
							if (result.isSuccess()) {
								getItemResult = new GetItemListResult(
										RESULT_SUCCES);
							} else {
								getItemResult = new GetItemListResult(
										RESULT_ERROR,
										result.getMessage());
							}
							if (listener != null) {
								listener.onGetItemListFinished(getItemResult);
							}
						}
					});
		}
	}

	@Override
	public IABItem getProductDetails(String iabSKU) {
		// Returns null until getSKUList has filled the inventory, or when the SKU has no details;
		// the SKU is passed for two of the item's fields.
		GoogleIABItem item = null;
		if (inventory != null) {
			SkuDetails detailes = inventory.getSkuDetails(iabSKU);
			if (detailes != null) {
				item = new GoogleIABItem(-1,detailes.getDescription(),
										 detailes.getPrice(), detailes.getSku(),
										 detailes.getSku(), detailes.getType());
			}
		}
		return (item);
	}

	@Override
	public List<GoogleIABPurchase> getUnconsumedPurchases(List<String> keyList) {
		// Never returns null: a missing inventory or a null keyList gives an empty list, and keys
		// with no purchase in the inventory are skipped.
		List<GoogleIABPurchase> purchases = new ArrayList<GoogleIABPurchase>();
		if (inventory != null && keyList != null) {
			for (String stringID : keyList) {
				Purchase purchase = inventory
						.getPurchase(stringID);
				if (purchase != null) {
					GoogleIABPurchase googleIABPurchase = new GoogleIABPurchase(
							purchase);
					purchases.add(googleIABPurchase);
				}
			}
		}
		return (purchases);
	}

	/**
	 * Ends the async operation of the helper and clears isWorking flag.
	 */
	private void finishRequest() {
		// flagEndAsync lets the helper accept its next async operation; with no helper only the
		// flag is cleared.
		if (iabHelper != null) {
			iabHelper.flagEndAsync();
		}
		isWorking = false;
	}

	/**
	 * Clearing isWorking flag and waking up waiting tasks.
	 */
	private synchronized void desynchronise() {
		// Every caller here holds workLockObject, which notifyAll requires; all tasks waiting for
		// isWorking to clear are woken and check the flag again.
		isWorking = false;
		workLockObject.notifyAll();
	}

	@Override
	public boolean handleRequestResult(int requestCode, int resultCode,
			Intent data) {

		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(),
				"handleRequestResult " + requestCode + " " + resultCode + " "
						+ data + " iabH " + iabHelper));
		// Returns false when no helper exists; otherwise the helper decides whether the request
		// belongs to it.
		return iabHelper != null ? iabHelper.handleActivityResult(requestCode,
				resultCode, data) : false;
	}

	@Override
	public String getPrefixPart() {
		return ".android_googleplay.";
	}

	@Override
	public boolean isIABReady() {
		// Needs both a finished helper setup and an inventory from getSKUList, so it stays false
		// after init until a SKU query has run.
		return iabHelper != null && iabHelper.isSetupDone()
				&& inventory != null;
	}

	/**
	 * Stop working and process of this connector.
	 */
	@Override
	public void dispose(IABDisposeFinishedListener disposeListener) {
		super.dispose(disposeListener);
		// With no helper there is nothing to disconnect, so the listener is told at once.
		if (iabHelper != null) {
			// With a helper, the disconnect task disposes it and then calls disposeListener from
			// its onPostExecute.
			new DisconectIABTask(disposeListener).execute();
		} else if (disposeListener != null) {
			disposeListener.onDisposeIABFinished();
		}
	}

	@Override
	public String getMarketName() {
		return ("android_googleplay");
	}

	@Override
	public boolean isDisconecting() {
		return (isDisconecting);
	}

	@Override
	public String getMarketAppName() {
		return ("Google Play");
	}

	@Override
	public String getMarketDeepLink() {
		return ("market://details?id=");
	}

	/**
	 * This class is responsible for initialisation of the Google Play connector.
	 */
	private class ConnectIABTask extends
			AsyncTask<Void, Void, InitialisationResult> {

		/**
		 * The result of this Task. Null while not finished.
		 */
		InitialisationResult initResult = null;

		/**
		 * The listener of this Task.
		 */
		private final IABInitFinishedListener initialisationListener;

		/**
		 * Constructor of this class.
		 * @param initialisationListener - listener of this task
		 */
		public ConnectIABTask(IABInitFinishedListener initialisationListener){
			super();
			this.initialisationListener = initialisationListener;
		}

		@Override
		protected InitialisationResult doInBackground(Void... params) {
			UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(),
					"ConnectIABTask doInBackground"));
			// workLockObject is held for the whole setup, including the wait for its callback, so
			// buy and disconnect tasks cannot start meanwhile.
			synchronized (workLockObject) {
				while (isWorking) { // waiting until the running job finishes
					try {
						workLockObject.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				isWorking = true;
				// Create the helper, passing it our context and the public key
				// to verify signatures with
				iabHelper = new IabHelper(activity.getApplicationContext(),
						appKey);
				iabHelper.enableDebugLogging(false);
				// Start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				iabHelper
						.startSetup(new IabHelper.OnIabSetupFinishedListener() {
							@Override
							public void onIabSetupFinished(IabResult result) {
								// Before success is reported both stored lists are restored: each
								// controller is initialised with the market name, its stored
								// string is decoded with the controller's key, parsed as a JSON
								// array, and every element is added back under its IMAGE_ID as a
								// GoogleIABPurchase.
								if (result.isSuccess()) {
									unconsumedPurchasesController
											.init(getMarketName());
									String encodedData = unconsumedPurchasesController
											.getUncosumedPurchasesString();
									// A null stored string means nothing is saved. A decode or
									// parse error is only printed: loading of that list stops at
									// the failing element, and init still reports success.
									if (encodedData != null) {
										try {
											String json = CryptingManager
													.getInstace()
													.decodeData(
															unconsumedPurchasesController
																	.getKey(),
															encodedData);
											JSONArray jsArray = new JSONArray(
													json);
											int length = jsArray.length();
											for (int i = 0; i < length; i++) {
												JSONObject js = jsArray.getJSONObject(i);
												unconsumedPurchasesController
														.addPurchase(
																js.getInt("IMAGE_ID"),
																new GoogleIABPurchase(js));
											}
										} catch (CryptOperationException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									
									unvalidatedOrdersController.init(getMarketName());
									encodedData = unvalidatedOrdersController.getUnvalidatedPurchasesString();
									UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(),
											"data " + encodedData));
									if (encodedData != null) {
										try {
											String json = CryptingManager
													.getInstace()
													.decodeData(
															unvalidatedOrdersController
																	.getKey(),
															encodedData);
											UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(),
													"json " + json));
											
											JSONArray jsArray = new JSONArray(
													json);
											int length = jsArray.length();
											for (int i = 0; i < length; i++) {
												JSONObject js = jsArray.getJSONObject(i);
												unvalidatedOrdersController
														.addPurchase(
																js.getInt("IMAGE_ID"),
																new GoogleIABPurchase(js));
											}
										} catch (CryptOperationException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(),
											"unvalidated " + unvalidatedOrdersController.toString()));
									// Setting initResult is what ends the polling loop in
									// doInBackground.
									initResult = new InitialisationResult(
											RESULT_SUCCES, "google");
								} else {
									int resultCode = RESULT_ERROR;
									// Setup failures map response 3 to RESULT_ERROR_NO_MARKET and
									// 5 to RESULT_ERROR_DEVELOPER; any other response keeps
									// RESULT_ERROR.
									switch (result.getResponse()) {
									case (3): {
										resultCode = RESULT_ERROR_NO_MARKET;
										break;
									}
									case (5): {
										resultCode = RESULT_ERROR_DEVELOPER;
										break;
									}
									}
									initResult = new InitialisationResult(
											resultCode, result.getMessage());
								}
							}
						});
				// Polls every 500 ms until the setup callback sets initResult, then releases
				// isWorking while still holding the lock.
				while (initResult == null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				desynchronise();
			}
			return (initResult);
		}

		@Override
		protected void onPostExecute(InitialisationResult result) {
			// The listener is optional here; a null listener just drops the result.
			if (initialisationListener != null) {
				initialisationListener.onInitialiseIabFinished(result);
			}
		}
	}

	/**
	 * This class is responsible for disposing of the already existing Google Play connector.
	 */
	private class DisconectIABTask extends AsyncTask<Void, Void, Short> {

		/**
		 * Listener of this Task.
		 */
		private IABDisposeFinishedListener disposeListener;

		/**
		 * Constructor of this class.
		 * @param disposeListener - listener of this task
		 */
		public DisconectIABTask(IABDisposeFinishedListener disposeListener){
			this.disposeListener = disposeListener;
		}

		@Override
		protected void onPreExecute() {
			// isDisconecting stays true from before the background work until onPostExecute, and
			// isDisconecting() reports it.
			isDisconecting = true;
		}

		@Override
		protected Short doInBackground(Void... params) {
			UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(),
					"DisconectIABTask doInBackground"));
			synchronized (workLockObject) {
				// Waits for any running buy or connect job to release isWorking before touching
				// the helper.
				while (isWorking) {
					try {
						workLockObject.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				isWorking = true;
				// dispose is called only once setup has finished, but the helper is set to null
				// either way, so getSKUList and handleRequestResult then see no helper.
				if (iabHelper != null) {
					if(iabHelper.isSetupDone()) {
						iabHelper.dispose();
					}
					iabHelper = null;
				}
				desynchronise();
			}
			// The returned value is always 1.
			return ((short) 1);
		}

		@Override
		protected void onPostExecute(Short result) {
			UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(),
					"DisconectIABTask onPostExecute"));
			// Cleared before the listener runs, so a connect task started from the listener sees
			// the disconnect as finished.
			isDisconecting = false;
			if (disposeListener != null) {
				disposeListener.onDisposeIABFinished();
			}
		}
	}


}
