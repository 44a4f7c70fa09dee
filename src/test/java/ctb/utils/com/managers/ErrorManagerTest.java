package ctb.utils.com.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.content.Context;
import ctb.utils.com.interfaces.ThreadResponder;
import ctb.utils.com.objects.APIObject;
import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.ErrorData;
import ctb.utils.com.utils.UtilsAPI;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorManagerTest {

	@Test
	public void crashIsSavedAndKeptUnsentWhenTheHostDoesNotAnswer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] success = { true };
		final Throwable[] handed = new Throwable[1];
		ErrorData data = new ErrorData(context, new ThreadResponder() {
			@Override
			public void onThreadDone(boolean succes, Thread thread, Throwable ex) {
				success[0] = succes;
				handed[0] = ex;
				done.countDown();
			}
		}, new APIObject(new SecretKeySpec("placeholderkey16".getBytes(), "AES"), 175), "agent", "1.0",
				AppLogs.getInstance(25), "http://127.0.0.1:" + port + "/");
		RuntimeException crash = new RuntimeException("boom");

		new ErrorManager(data, null).uncaughtException(Thread.currentThread(), crash);

		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertFalse(success[0]);
		assertSame(crash, handed[0]);
		JSONArray saved = new JSONArray(UtilsAPI.readFromFile(context, "error.ctb"));
		assertEquals(1, saved.length());
		JSONObject report = saved.getJSONObject(0);
		assertFalse(report.getBoolean("sent"));
		assertTrue(report.getString("name").contains("boom"));
	}
}
