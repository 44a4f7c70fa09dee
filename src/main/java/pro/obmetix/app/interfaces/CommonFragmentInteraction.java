/*
 * Host callbacks for fragments: show a JSON profile marked as own or another's, and supply the
 * client.
 */
package pro.obmetix.app.interfaces;

import org.json.JSONObject;

import pro.obmetix.app.objects.AppClient;

public interface CommonFragmentInteraction {
	void showProfile(JSONObject profile, boolean isSelf);

	AppClient getClient();
}
