/*
 * Callback told when a buy request ends, with its result.
 */
package iabs.interfaces;

import iabs.objects.BuyItemResult;

public interface BuyListener
{
	public void onBuyItemFinished(final BuyItemResult aBuyItemResponse);
}
