/*
 * Single callback that delivers the InitialisationResult when initialisation finishes.
 */
package pro.obmetix.app.interfaces;

import iabs.objects.InitialisationResult;

public interface InitialisationListener {

	public void onFinishIabInitialisation(InitialisationResult result);
}
