/*
 * Hosts the full-message view: with no extras it finishes at once, otherwise it adds
 * FragmentViewFullMessage, passing the CAN_SEND_MESSAGE flag, which defaults to false.
 */
package pro.obmetix.app;

import android.os.Bundle;

import pro.obmetix.app.fragments.FragmentViewFullMessage;
import pro.obmetix.app.interfaces.AbstractActivity;

public class FullMessageActivity extends AbstractActivity{

	public static final String CAN_SEND_MESSAGE = "argument1";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_message);
		if (getIntent().getExtras()==null) {
			finish();
		}else{
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, FragmentViewFullMessage.newInstance(getIntent().getExtras().getBoolean(CAN_SEND_MESSAGE, false)), "fullMessage").commit();
		}
	}
}
