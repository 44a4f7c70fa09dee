/*
 * Initialisation data whose type is the only init object the Amazon connector accepts.
 */
package iabs.connectors.amazon;

import android.app.Activity;

import iabs.interfaces.IABInitFinishedListener;
import iabs.interfaces.IABInitObject;

public class AmazonIABInitObject extends IABInitObject
{

	public AmazonIABInitObject(Activity activity, IABInitFinishedListener initialisationListener)
	{
		super(activity, initialisationListener);
	}

}
