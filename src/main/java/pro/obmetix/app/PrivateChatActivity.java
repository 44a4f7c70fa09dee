/*
 * Hosts the private chat fragment built from the intent extras and lets it handle the back key
 * first; with no extras the app is restarted instead.
 */
package pro.obmetix.app;

import android.os.Bundle;

import pro.obmetix.app.fragments.FragmentChatPrivate;
import pro.obmetix.app.interfaces.AbstractActivity;
import pro.obmetix.app.util.Utils;

public class PrivateChatActivity extends AbstractActivity {

	FragmentChatPrivate fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extas = getIntent().getExtras();
		if(extas == null) {
			Utils.restartApp(instance);
		} else {
			setContentView(R.layout.activity_main);
			fragment = FragmentChatPrivate.newInstance(extas);
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, "Private Chat").commit();
		}
	}

	@Override
	public void onBackPressed() {
		// Default back handling runs only when the fragment reports it did not consume the press.
		if(!fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
