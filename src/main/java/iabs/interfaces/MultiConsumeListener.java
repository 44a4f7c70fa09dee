/*
 * Callback receiving one consume response for each item of a multi-consume request, plus the class
 * of those purchases.
 */
package iabs.interfaces;

import iabs.objects.ConsumeItemResponse;

import java.util.List;

public interface MultiConsumeListener
{
	public <T extends IABPurchase> void onMultipleConsumeFinish(final List<ConsumeItemResponse<T>> aConsumingIABItems, final Class<? extends IABPurchase> itemsClass);
}
