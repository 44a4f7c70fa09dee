package iabs.interfaces;

import android.app.Activity;
import android.content.Intent;

import iabs.UnconsumedPurchasesController;
import iabs.UnvalidatedOrdersController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Base for market connectors; each market operation here does nothing or returns a default until a
 * subclass overrides it. Success is -1, so it never collides with the error codes 0 to 15.
 */
public abstract class AbstractIABConnector<T extends IABPurchase>
{
	/** No error occurred. */
	public static final int	RESULT_SUCCES							= -1;
	/** Connection problems, check the internet connection. */
	public static final int	RESULT_ERROR								= 0;

	// ############# ERROR CODES for market ##########
	/** No market installed on the device. */
	public static final int	RESULT_ERROR_NO_MARKET				= 1;
	/** Problems with the Developer Account. */
	public static final int	RESULT_ERROR_DEVELOPER				= 2;
	/** The item is already purchased. */
	public static final int	RESULT_ERROR_ITEM_OWNED				= 3;
	/** The item is not purchased. */
	public static final int	RESULT_ERROR_ITEM_NOT_OWNED		= 4;
	/** The item does not exists. */
	public static final int	RESULT_ERROR_NO_SUCH_ITEM			= 5;
	/** The buying process was canceled by user. */
	public static final int	RESULT_ERROR_CANCELED				= 6;
	/** The response from the market was not as expected . */
	public static final int	RESULT_ERROR_BAD_RESPONSE			= 7;
	/** Trying to consume an Item that can not be consumed. */
	public static final int	RESULT_ERROR_CAN_NOT_CONSUME		= 8;
	/**
	 * Trying to consume/check an Item that does not have token - e.g. purchase
	 * was not successfully executed.
	 */
	public static final int	RESULT_ERROR_NO_TOKEN				= 9;
	/** The market does not response in good time, remote Exception. */
	public static final int	RESULT_ERROR_REMOTE_EXCEPTION					= 10;
	/** The 'intent' to start a new activity does not start the activity. */
	public static final int	RESULT_ERROR_CAN_NOT_SEND_INTENT					= 11;
	/** Market does not support subscriptions. */
	public static final int	RESULT_ERROR_CAN_NOT_INITIATE_SUBSCRIPTION			= 12;
	/** General error for market, use this if the exact error is unclear. */
	public static final int	RESULT_ERROR_GENERAL				= 13;
	/** RESULT_ERROR_CAN_NOT_READ_RESPONSE - Error when reading response from service. */
	public static final int	RESULT_ERROR_CAN_NOT_READ_RESPONSE			= 14;
	/** CAN_NOT_VALIDATE - Items can not be validated on local device. */
	public static final int	RESULT_ERROR_CAN_NOT_VALIDATE			= 15;
	
	/**
	 * Left null here and assigned by a subclass; dispose and getSavedUnconsumedPurchases both
	 * tolerate null.
	 */
	protected UnconsumedPurchasesController<T>	unconsumedPurchasesController;
	/**
	 * Left null here; the unvalidated-order methods below dereference it, so a subclass must set
	 * it before they are called.
	 */
	protected UnvalidatedOrdersController<T>	unvalidatedOrdersController;

	public AbstractIABConnector()
	{

	}

	public void init(IABInitObject iabInitObject) throws Exception
	{
	}

	/**
	 * Persists whichever controllers exist. The listener is not called here, so an overriding
	 * subclass should call super to keep the save.
	 */
	public void dispose(IABDisposeFinishedListener disposeFinishedListener)
	{
		if(unconsumedPurchasesController != null)
			unconsumedPurchasesController.savePurchases();
		if(unvalidatedOrdersController != null)
			unvalidatedOrdersController.savePurchases();
	}

	/**
	 * 1.1 buyItem - Purchase new item on the market.
	 */
	public void buyItem(Activity activity, IABItem item, BuyListener buyFinishedListener)
	{
		// this will be done by subclasses
	}

	/**
	 * 1.2 consumeItem - Consume an item- purchased item will be consumed so it
	 * can be used again.
	 */
	public <T1 extends IABPurchase> void consumeItem(T1 toBeConsumedIABPurchance, final ConsumeListener consumeListener)
			throws Exception
	{
		// this will be done by subclasses
	}

	/**
	 * 1.3 multiConsumeItem - Consume multiple items together.
	 */
	public <T1 extends IABPurchase> void multiConsumeItem(List<T1> toBeConsumedIABPurchances,
			final MultiConsumeListener multiConsumeListener)
	{
		// this will be done by subclasses
	}

	/**
	 * 1.4 getSKUList - get the details(prices, title, description) of all the
	 * items.
	 */
	public void getSKUList(List<String> SKUList, final GetItemsListListener getPurchasesListener)
	{
		// this will be done by subclasses
	}

	/**
	 * 1.5 getProductDetails - get the details of a single item.
	 */
	public IABItem getProductDetails(final String SKU)
	{
		// this will be done by subclasses
		return null;
	}

	/**
	 * 1.6 isIABReady - check weather this IAB is ready - weather all
	 * initialisation was done.
	 */
	public boolean isIABReady()
	{
		// this will be done by subclasses
		return false;
	}

	/**
	 * 1.7 getPrefixPart.
	 */
	public String getPrefixPart()
	{
		// this will be done by subclasses
		return null;
	}

	/**
	 * 1.8 handleRequestResult - could be needed if the request to the market
	 * are done via activities.
	 */
	public boolean handleRequestResult(int requestCode, int resultCode, Intent data)
	{
		// this will be done by subclasses
		return false;
	}

	/**
	 * 1.9 getMarketName.
	 */
	public String getMarketName()
	{
		return null; // this will be done by subclasses
	}

	/**
	 * 1.10 getMarketAppName.
	 */
	public String getMarketAppName()
	{
		return null; // this will be done by subclasses
	}

	/**
	 * 1.11 getMarketDeepLink - for guiding the user to the current item in the
	 * market.
	 * 
	 */
	public String getMarketDeepLink()
	{
		return null; // this will be done by subclasses
	}

	/**
	 * Default returns a new empty list, never null, unlike getSavedUnconsumedPurchases.
	 */
	public List<T> getUnconsumedPurchases(List<String> aSKUList)
	{
		return new ArrayList<T>();
	}

	/**
	 * 
	 * getSavedUnconsumedPurchases - return all saved unconsumed purchases, or
	 * null if there is no controller.
	 * 
	 */
	public final Set<T> getSavedUnconsumedPurchases()
	{
		// Returns null, not an empty set, when no controller exists, so callers must check.
		if(unconsumedPurchasesController != null)
			return unconsumedPurchasesController.getPurchaseMaping();

		return null;
	}

	// ###### Unvalidated orders #######
	public final void removeUnvalidated(final int aRequestCode)
	{
		// Orders are keyed by request code; requires unvalidatedOrdersController to be set.
		unvalidatedOrdersController.removePurchase(aRequestCode);
	}

	public final boolean isOrderUnvalidated(final int aRequestCode)
	{
		// Same precondition as removeUnvalidated: the controller must be set.
		return unvalidatedOrdersController.hasOrder(aRequestCode);
	}

	public final T getUnvalidatedOrder(final int aRequestCode)
	{
		// Same precondition; the value comes straight from the controller.
		return unvalidatedOrdersController.getPurchase(aRequestCode);
	}

	// ###### Unvalidated End #######
	public boolean isDisconecting()
	{
		return false;
	}

}
