/*
 * Checks the map picker opened from the registration form. The tick stays disabled until a point
 * is chosen, and a click on the map puts the marker at the camera target. The tick then returns
 * that point to the form as comma-separated text, with Screens.pick running the picker and handing
 * its result back.
 */
package pro.obmetix.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static pro.obmetix.app.account.Screens.pick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import android.support.v4.app.FragmentActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.RegisterActivity;

@RunWith(RobolectricTestRunner.class)
public class MapPickTest {

	@Test
	public void aClickOnTheMapSetsTheMarkerAndTheTickReturnsItToTheForm() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.Register_PointOnMap).performClick();
		pick(register, picker -> {
			GoogleMap map = ((SupportMapFragment) ((FragmentActivity) picker).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// No point has been chosen yet, so confirming is not possible.
			assertFalse(picker.findViewById(R.id.tickBtn).isEnabled());
			// This waits until the camera has left latitude 0, meaning the map has got its start
			// position.
			Screens.until(() -> map.getCameraPosition().target.latitude != 0);
			picker.findViewById(R.id.map).performClick();
			LatLng marker = map.getMarkers().get(0).getPosition();
			// The click puts the marker on the camera target.
			assertEquals(map.getCameraPosition().target, marker);
			picker.findViewById(R.id.tickBtn).performClick();
		});
		// The form holds the returned point as latitude and longitude joined by a comma.
		assertEquals("55.75,37.6167", register.getRegistrationObject().getCoordinates());
	}
}
