/*
 * Carries the start-up arguments for IABController.startIABController: the activity, the listener
 * told when initialisation ends, and the key handed to Google init.
 */
package iabs;

import android.app.Activity;

import iabs.interfaces.IABInitFinishedListener;

/**
 * It is holding all object needed to init TBI
 * @see IABController
 * @see IABController#startIABController(IABControllerObject)
 * 
 * 
 */
public class IABControllerObject {

	/**
	 * initialisation app activit
	 */
	private Activity				activity;

	/**
	 * listener of finished init
	 * @see {@link IABInitFinishedListener}
	 */
	private IABInitFinishedListener	initialisationListener;

	/**
	 * first part of key security (found i google market app setup)
	 */
	private String appKey;

	/**
	 * create object using {@link IABController]
	 * @see {@link IABControllerObject#activity}
	 * @see {@link IABControllerObject#initialisationListener}
	 * @see {@link IABControllerObject#appKey}
	 * @param activity
	 * @param initialisationListener
	 * @param appKey
	 */
	public IABControllerObject(Activity activity, IABInitFinishedListener initialisationListener, String appKey) {
		super();
		this.activity = activity;
		this.initialisationListener = initialisationListener;
		this.appKey = appKey;
	}

	/**
	 * @see {@link IABControllerObject#activity}
	 * @return
	 */
	public Activity getActivity() {
		// The controller keeps only this activity's application context, but hands the activity
		// itself to each connector's init object.
		return activity;
	}

	/**
	 * first part of key security (found i google market app setup)
	 * @return String
	 */
	public String getAppKey() {
		// Passed only to the Google init object; the Amazon path never reads it.
		return appKey;
	}

	/**
	 * @see {@link IABControllerObject#initialisationListener}
	 * @return
	 */
	public IABInitFinishedListener getInitialisationListener() {
		// Becomes the controller's listener on each start, replacing any earlier one.
		return initialisationListener;
	}
}
