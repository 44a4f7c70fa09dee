/*
 * Callback receiving the result of starting up a store connection.
 */
package iabs.interfaces;

import iabs.objects.InitialisationResult;

public interface IABInitFinishedListener
{
	public void onInitialiseIabFinished(final InitialisationResult aInitialisationResult);
}
