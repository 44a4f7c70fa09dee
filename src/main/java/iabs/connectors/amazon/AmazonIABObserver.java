/*
 * Receives Amazon SDK responses and passes them to one AmazonIABConnectorObserverListener
 * according to their request status. Successful statuses go to the success callbacks and every
 * other status goes to the matching failure callback. Item data with some unavailable SKUs still
 * counts as success. Only onSdkAvailable checks for a missing listener, so setListener must run
 * before any request is sent. The connector does this in its constructor, before it registers the
 * observer.
 */
package iabs.connectors.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;

import ctb.utils.com.utils.UtilsAPI;

public class AmazonIABObserver extends BasePurchasingObserver
{

	/**
	 * Set once by the connector; the response handlers call it without a null check.
	 */
	private AmazonIABConnectorObserverListener listener;

	private static final boolean showLogs = false;

	public AmazonIABObserver(Context context)
	{
		super(context);
	}

	public void setListener(AmazonIABConnectorObserverListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response)
	{
		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "onGetUserIdResponse " + response.getUserIdRequestStatus()));
		// Only SUCCESSFUL counts as login; any other status, including ones added to the SDK
		// later, is reported as a failure.
		switch (response.getUserIdRequestStatus())
		{
		case SUCCESSFUL:
			listener.onLoginSucces(response);
			break;

		default:
			listener.onLoginFailed();
			break;
		}

	}

	@Override
	public void onItemDataResponse(ItemDataResponse response)
	{
		ItemDataResponse.ItemDataRequestStatus status = response.getItemDataRequestStatus();
		// Both successful statuses reach onGetItemsSucces, which checks the status again to
		// collect the unavailable SKUs.
		switch (status)
		{
		case SUCCESSFUL:
		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			listener.onGetItemsSucces(response);
			break;
		default:
			listener.onGetItemsFailed();
			break;
		}

	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{

		switch (response.getPurchaseRequestStatus())
		{
		case SUCCESSFUL:
			listener.onBuySuccess(response);
			break;
		default:
			// Passes the raw status on so the connector can map it to a result code.
			listener.onBuyFailed(response.getPurchaseRequestStatus(), response.getRequestId());
			break;
		}

	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		// Purchase updates are not processed
		switch (response.getPurchaseUpdatesRequestStatus())
		{
		case SUCCESSFUL:

			break;
		case FAILED:
			break;

		default:
			break;
		}
	}

	@Override
	public void onSdkAvailable(boolean isSandBox)
	{
		UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(getClass(), "onSdkAvailable " + isSandBox));
		// Ignored if no listener has been set yet.
		if (listener != null)
			listener.setSandoBox(isSandBox);
	}
}
