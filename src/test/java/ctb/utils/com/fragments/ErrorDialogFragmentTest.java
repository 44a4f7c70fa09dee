/*
 * Robolectric test that shows an ErrorDialogFragment holding a given Dialog in a running
 * FragmentActivity, then recreates the activity as a rotation does.
 */
package ctb.utils.com.fragments;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorDialogFragmentTest {

	@Test
	public void screenWithTheErrorDialogSurvivesRotation() {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		// As AbstractActivity shows the Play services error dialog.
		ErrorDialogFragment errorFragment = new ErrorDialogFragment();
		Dialog dialog = new Dialog(controller.get());
		errorFragment.setDialog(dialog);
		errorFragment.show(controller.get().getSupportFragmentManager(), "ERRORF");
		// show only commits a transaction; executing the pending ones makes the dialog appear
		// before isShowing is checked.
		controller.get().getSupportFragmentManager().executePendingTransactions();
		assertTrue(dialog.isShowing());

		// No assertion follows: the test passes as long as recreating the activity with the
		// fragment shown throws nothing.
		controller.recreate();
	}
}
