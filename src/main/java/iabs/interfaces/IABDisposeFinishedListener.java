/*
 * Callback with no arguments, signalling that disposal has finished.
 */
package iabs.interfaces;

public interface IABDisposeFinishedListener
{
	public void onDisposeIABFinished();
}
