/*
 * Marker interface with no callback methods declared at all.
 */
package iabs.interfaces;

public interface GetPurchasesListener
{
}
