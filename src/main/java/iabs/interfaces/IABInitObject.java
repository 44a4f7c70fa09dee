/*
 * Carries the activity and the listener to call when store setup ends, taken either from a
 * controller object or passed in directly. Connectors receive it through init.
 */
package iabs.interfaces;

import android.app.Activity;

import iabs.IABControllerObject;

public abstract class IABInitObject
{
	private Activity					activity;
	private IABInitFinishedListener	initialisationListener;

	/**
	 * Reads both values once at construction, so later changes to the controller object are not
	 * seen here.
	 */
	public IABInitObject(IABControllerObject iabControllerObject)
	{
		activity = iabControllerObject.getActivity();
		initialisationListener = iabControllerObject.getInitialisationListener();
	}

	public IABInitObject(Activity aActivity, IABInitFinishedListener aInitialisationListener)
	{
		activity = aActivity;
		initialisationListener = aInitialisationListener;

	}

	public Activity getActivity()
	{
		return activity;
	}

	public IABInitFinishedListener getInitialisationListener()
	{
		return initialisationListener;
	}
}
