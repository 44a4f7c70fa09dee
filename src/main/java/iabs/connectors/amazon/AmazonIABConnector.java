/*
 * Connects the app's generic billing layer to the Amazon in-app purchasing SDK. Requests go out
 * through static PurchasingManager calls, and the answers come back later through
 * AmazonIABObserver, which calls the listener methods of this class. Each outgoing call stores its
 * listener in a field that the matching callback uses, so a newer request of the same kind
 * replaces the listener of an older one. The expected order is getInstance, then init, which
 * requests the user id; a successful login restores the stored purchases and reports
 * initialisation; getSKUList then fills the item cache and marks the connector ready, and buyItem
 * comes after that.
 */
package iabs.connectors.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import ctb.utils.com.exceptions.CryptOperationException;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonIABConnector extends AbstractIABConnector<AmazonIABPurchase> implements AmazonIABConnectorObserverListener
{

	/**
	 * Passed to every UtilsAPI.logI call in this class; with false, logging stays off.
	 */
	private boolean showLogs = false;

	/**
	 * Kept until dispose clears it, so repeated getInstance calls share one connector and register
	 * only one observer.
	 */
	private static AmazonIABConnector instance;

	private IABInitFinishedListener iabInitFinishedListener;

	private GetItemsListListener getItemsListener;

	private BuyListener buyListener;

	/**
	 * Filled only when an item response reports unavailable SKUs; it is null before that and after
	 * dispose.
	 */
	private Set<String> unavailableSKUS;

	/**
	 * Item data keyed by SKU and merged across item requests; getProductDetails reads from it.
	 */
	private Map<String, com.amazon.inapp.purchasing.Item> iabItems;

	/**
	 * Set to true by onLoginSucces and read by the timeout thread in startService; nothing here
	 * resets it to false.
	 */
	private boolean logedIN;

	/**
	 * Comes from the SDK through AmazonIABObserver.onSdkAvailable and setSandoBox.
	 */
	private boolean isSandBox;

	/**
	 * Becomes true only after item data arrives; init, startService and dispose set it back to
	 * false.
	 */
	private boolean iabReady;

	/**
	 * Registering the observer here is what sends every SDK callback back to this connector.
	 */
	private AmazonIABConnector(Context context)
	{
		super();
		AmazonIABObserver observer = new AmazonIABObserver(context);
		observer.setListener(this);
		PurchasingManager.registerObserver(observer);
	}

	/**
	 * The context is used only on the first call, when the connector is created.
	 */
	public static AmazonIABConnector getInstance(Context context)
	{
		if (instance == null)
			instance = new AmazonIABConnector(context);
		return instance;
	}

	@Override
	public void init(IABInitObject initObject) throws Exception
	{
		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "init"));
		iabReady = false;

		// Any other init object type fails with a plain Exception, before any listener or
		// controller is set.
		if (!(initObject instanceof AmazonIABInitObject))
		{
			UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "throw"));
			throw new Exception();
		}

		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "initObject is instance of Amazon"));

		// The controllers receive the application context, not the activity.
		Context context = initObject.getActivity().getApplicationContext();

		// Both controllers are created only once, so a repeated init keeps the ones that already
		// exist.
		if (unconsumedPurchasesController == null)
			unconsumedPurchasesController = new UnconsumedPurchasesController<AmazonIABPurchase>(context);

		if (unvalidatedOrdersController == null)
			unvalidatedOrdersController = new UnvalidatedOrdersController<AmazonIABPurchase>(context);

		// Held for the login callbacks, which report the end of initialisation.
		iabInitFinishedListener = initObject.getInitialisationListener();

		startService();
	}

	private void startService()
	{
		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "startService"));
		iabReady = false;
		// The answer arrives asynchronously in onLoginSucces or onLoginFailed.
		PurchasingManager.initiateGetUserIdRequest();
		// In sandbox mode, report a failed login if no user arrived within 3 seconds
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// The wait runs on its own low-priority thread, so the caller of init is not
				// blocked.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				if (isSandBox && !logedIN)
					onLoginFailed();

			}
		}).start();
	}

	@Override
	public void buyItem(Activity ctx, IABItem item, BuyListener iabListener)
	{
		// Replaces any earlier listener; the result arrives later in onBuySuccess or onBuyFailed.
		buyListener = iabListener;
		PurchasingManager.initiatePurchaseRequest(item.getSku());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T1 extends IABPurchase> void consumeItem(T1 item, ConsumeListener iabListener) throws Exception
	{
		// Any Amazon purchase is reported as success (-1) with the item attached; any other type
		// gets code 8.
		if (item instanceof AmazonIABPurchase)
		{
			iabListener.onConsumeFinish(new ConsumeItemResponse<T1>(-1, item));
		}
		else
			iabListener.onConsumeFinish(new ConsumeItemResponse<T1>(8, "RESULT_ERROR_CAN_NOT_CONSUME"));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T1 extends IABPurchase> void multiConsumeItem(List<T1> items, MultiConsumeListener iabListener)
	{
		if (items == null || items.isEmpty())
		{
			if (iabListener != null)
				iabListener.onMultipleConsumeFinish(null, AmazonIABPurchase.class);
		}
		else
		{
			List<ConsumeItemResponse<T1>> responses = new ArrayList<ConsumeItemResponse<T1>>();
			for (T1 item : items)
			{
				ConsumeItemResponse<T1> consumeItemResponse;
				if (item instanceof AmazonIABPurchase)
				{
					// Code -1 if the controller removed the purchase; code 4 if it did not.
					if (unconsumedPurchasesController.removePurchase((AmazonIABPurchase) item))
						consumeItemResponse = new ConsumeItemResponse<T1>(-1, item);
					else
						consumeItemResponse = new ConsumeItemResponse<T1>(4, "RESULT_ERROR_ITEM_NOT_OWNED");
				}
				else
					consumeItemResponse = new ConsumeItemResponse<T1>(8, "RESULT_ERROR_CAN_NOT_CONSUME");
				responses.add(consumeItemResponse);
			}

		}

	}

	@Override
	public String getMarketName()
	{
		return "android_amazon";
	}

	@Override
	public void dispose(IABDisposeFinishedListener disposeListener)
	{
		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "dispose"));
		super.dispose(disposeListener);

		iabReady = false;

		// With the singleton cleared, the next getInstance builds a new connector and registers a
		// new observer.
		instance = null;

		if (unavailableSKUS != null)
		{
			unavailableSKUS.clear();
			unavailableSKUS = null;
		}
		if (iabItems != null)
		{
			iabItems.clear();
			iabItems = null;
		}
		if (disposeListener != null)
			disposeListener.onDisposeIABFinished();
	}

	@Override
	public String getPrefixPart()
	{
		return ".android_amazon.";
	}

	@Override
	public IABItem getProductDetails(String googlePlayID)
	{
		// Returns null when the cache is empty or lacks the id; the containsKey check is
		// case-sensitive.
		if (iabItems == null || iabItems.size() == 0 || !iabItems.containsKey(googlePlayID))
			return null;

		for (Map.Entry<String, com.amazon.inapp.purchasing.Item> item : iabItems.entrySet())
			if (item.getKey().equalsIgnoreCase(googlePlayID))
			{
				com.amazon.inapp.purchasing.Item amazonItem = item.getValue();
				// The image id is -1 and " USD" is appended to the price, so "0.99" becomes "0.99
				// USD".
				return new AmazonIABItem(-1, amazonItem.getDescription(), amazonItem.getPrice().concat(" USD"),
						amazonItem.getSku(), amazonItem.getTitle(), amazonItem.getItemType(), amazonItem.getSmallIconUrl());
			}

		return super.getProductDetails(googlePlayID);
	}

	@Override
	public void getSKUList(List<String> skuList, GetItemsListListener getItemsListener)
	{
		this.getItemsListener = getItemsListener;
		// Copying into a set drops duplicate SKUs.
		Set<String> skuSet = new HashSet<String>();
		for (String sku : skuList)
			skuSet.add(sku);
		PurchasingManager.initiateItemDataRequest(skuSet);

	}

	@Override
	public List<AmazonIABPurchase> getUnconsumedPurchases(List<String> validIds)

	{
		// The updates response comes later; the list returned here is whatever is already stored.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		return super.getUnconsumedPurchases(validIds);
	}

	@Override
	public boolean isIABReady()
	{
		return iabReady;
	}

	@Override
	public void onLoginSucces(GetUserIdResponse response)
	{
		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "onLoginSucces " + response.getUserId()));
		logedIN = true;
		// Stored purchases are kept per user under the market name plus the user id, for example
		// "android_amazon" followed by the id.
		unconsumedPurchasesController.init(getMarketName().concat(response.getUserId()));
		String uncosumedPurchasesString = unconsumedPurchasesController.getUncosumedPurchasesString();
		if (uncosumedPurchasesString != null)
		{
			try
			{
				// Decodes with the controller's key, parses a JSON array, and adds each entry
				// under its IMAGE_ID.
				String decodedJSONString = CryptingManager.getInstace().decodeData(unconsumedPurchasesController.getKey(), uncosumedPurchasesString);

				JSONArray uPurchases = new JSONArray(decodedJSONString);
				int length = uPurchases.length();
				for (int i = 0; i < length; i++)
				{
					JSONObject jsonObject = uPurchases.getJSONObject(i);
					unconsumedPurchasesController.addPurchase(jsonObject.getInt("IMAGE_ID"), new AmazonIABPurchase(jsonObject));
				}
			}
			catch (CryptOperationException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		// Unlike the unconsumed store, this store is keyed by the market name only, not by the
		// user.
		unvalidatedOrdersController.init(getMarketName());
		uncosumedPurchasesString = unvalidatedOrdersController.getUnvalidatedPurchasesString();
		if (uncosumedPurchasesString != null)
		{
			try
			{
				String decodedJSONString = CryptingManager.getInstace().decodeData(unvalidatedOrdersController.getKey(), uncosumedPurchasesString);

				JSONArray uPurchases = new JSONArray(decodedJSONString);
				int length = uPurchases.length();
				for (int i = 0; i < length; i++)
				{
					JSONObject jsonObject = uPurchases.getJSONObject(i);
					unvalidatedOrdersController.addPurchase(jsonObject.getInt("IMAGE_ID"), new AmazonIABPurchase(jsonObject));
				}
			}
			catch (CryptOperationException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		// Success is reported even if restoring either store failed above.
		iabInitFinishedListener.onInitialiseIabFinished(new InitialisationResult(RESULT_SUCCES));
	}

	@Override
	public void onLoginFailed()
	{

		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "onLoginFailed"));
		iabInitFinishedListener.onInitialiseIabFinished(new InitialisationResult(RESULT_ERROR, "NO USER"));

	}

	@Override
	public void onGetItemsSucces(ItemDataResponse response)
	{
		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "onGetItemsSucces"));
		ItemDataResponse.ItemDataRequestStatus status = response.getItemDataRequestStatus();
		// The unavailable set is replaced only when the status says some SKUs were unavailable.
		if (status == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS)
		{
			unavailableSKUS = new HashSet<String>();
			for (String sku : response.getUnavailableSkus())
				unavailableSKUS.add(sku);
		}

		if (iabItems == null)
			iabItems = new HashMap<String, com.amazon.inapp.purchasing.Item>();

		// Merged into the cache; an existing SKU is overwritten by the new data.
		for (Map.Entry<String, com.amazon.inapp.purchasing.Item> item : response.getItemData().entrySet())
			iabItems.put(item.getKey(), item.getValue());

		// The listener is called before iabReady is set, so isIABReady still returns false inside
		// this callback.
		getItemsListener.onGetItemListFinished(new GetItemListResult(RESULT_SUCCES));

		iabReady = true;

	}

	@Override
	public void onGetItemsFailed()
	{

		getItemsListener.onGetItemListFinished(new GetItemListResult(RESULT_ERROR, ""));

	}

	@Override
	public void onBuySuccess(PurchaseResponse response)
	{
		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "onBuySuccess " + response.getRequestId()));
		Receipt receipt = response.getReceipt();
		// Builds the purchase from the receipt and the buyer's user id; -1 marks success.
		AmazonIABPurchase amazonIAPurchase = new AmazonIABPurchase(receipt.getSku(), receipt.getPurchaseToken(), receipt.getItemType(), response.getUserId());
		buyListener.onBuyItemFinished(new BuyItemResult(-1, amazonIAPurchase));

	}

	@Override
	public void onBuyFailed(PurchaseResponse.PurchaseRequestStatus status, String requestID)
	{
		// ALREADY_ENTITLED maps to 3, INVALID_SKU to 5 and any other status to 0; the status name
		// is passed as the message.
		int resultCode = 0;
		switch (status)
		{
		case ALREADY_ENTITLED:
			resultCode = 3;
			break;
		case INVALID_SKU:
			resultCode = 5;
			break;
		default:
			break;
		}
		buyListener.onBuyItemFinished(new BuyItemResult(resultCode, status.toString()));

	}

	@Override
	public String getMarketDeepLink()
	{
		return "amzn://apps/android?p=";
	}

	@Override
	public String getMarketAppName()
	{
		return "Amazon Appstore";
	}

	@Override
	public void setSandoBox(boolean value)
	{
		// Called by the observer once the SDK reports whether it runs in sandbox mode.
		isSandBox = value;

	}

}
