/*
 * Callback receiving the product list requested for a SKU list.
 */
package iabs.interfaces;

import iabs.objects.GetItemListResult;

public interface GetItemsListListener
{
	public void onGetItemListFinished(final GetItemListResult aItemResponse);
}
