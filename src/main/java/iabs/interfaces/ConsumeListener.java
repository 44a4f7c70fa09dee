/*
 * Callback receiving the outcome of consuming one purchase.
 */
package iabs.interfaces;

import iabs.objects.ConsumeItemResponse;

public interface ConsumeListener
{
	public <T extends IABPurchase> void onConsumeFinish(final ConsumeItemResponse<T> aConsumingIABItem);
}
