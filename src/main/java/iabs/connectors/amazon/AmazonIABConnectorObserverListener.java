/*
 * Callbacks that AmazonIABObserver calls after sorting SDK responses by status, one pair for each
 * request kind, plus the sandbox flag; AmazonIABConnector implements them.
 */
package iabs.connectors.amazon;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;

public interface AmazonIABConnectorObserverListener
{
	public void onLoginSucces(GetUserIdResponse response);

	public void onLoginFailed();

	public void onGetItemsSucces(ItemDataResponse response);

	public void onGetItemsFailed();

	public void onBuySuccess(PurchaseResponse response);

	public void onBuyFailed(PurchaseResponse.PurchaseRequestStatus status, String requestID);

	public void setSandoBox(boolean value);
}
