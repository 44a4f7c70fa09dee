/*
 * Robolectric tests for ErrorManager's crash reporting: a crash is stored in error.ctb, sent to a
 * backend when one answers, and then handed on to the handler installed before it. report() drives
 * one ErrorManager directly and waits on a latch for its ThreadResponder callback. The second test
 * lets MainApplication install its handler, then reads what the local server received and decodes
 * it with the same AES key.
 */
package ctb.utils.com.managers;

import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import com.google.gson.JsonObject;
import ctb.utils.com.interfaces.ThreadResponder;
import ctb.utils.com.objects.APIObject;
import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.ErrorData;
import ctb.utils.com.utils.UtilsAPI;
import pro.obmetix.app.MainApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorManagerTest {

	/**
	 * The same key builds the APIObject used for sending and decodes what the server receives, so
	 * both sides must share it.
	 */
	private static final SecretKeySpec KEY = new SecretKeySpec("placeholderkey16".getBytes(), "AES");

	/** The crashes that reached the handler in place before the app started. */
	private static final List<Throwable> passedOn = new CopyOnWriteArrayList<Throwable>();

	@BeforeClass
	public static void recordPlatformHandler() {
		// stands for the platform's crash handler, which MainApplication keeps and passes each crash on to
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
	}

	@After
	public void stopServer() {
		server.Main.stop();
	}

	@Test
	public void crashIsSavedOnceAndKeptUnsentWhenTheHostDoesNotAnswer() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		RuntimeException crash = new RuntimeException("boom");

		// Nothing listens on the closed port, so both attempts fail to send and return false.
		assertFalse(report("http://127.0.0.1:" + port + "/", crash));
		// the same crash again is not stored a second time
		assertFalse(report("http://127.0.0.1:" + port + "/", crash));

		// savedReport asserts exactly one stored entry, which is what shows the repeated crash was
		// not added.
		JSONObject report = savedReport();
		assertFalse(report.getBoolean("sent"));
		assertTrue(report.getString("name").contains("boom"));
	}

	@Test
	@Config(application = MainApplication.class)
	public void crashOfAnAppThreadIsSentEncryptedToTheBackendThenPassedOn() throws Exception {
		server.Main.start();
		final RuntimeException crash = new RuntimeException("boom");
		Thread thread = new Thread(() -> {
			throw crash;
		});
		thread.start();
		thread.join();
		// The crash escapes the thread and goes to the default handler MainApplication installed;
		// the wait ends once it reaches passedOn, after at most 20 seconds.
		assertTrue(waitFor(() -> !passedOn.isEmpty(), 20000));

		assertEquals(Collections.singletonList(crash), passedOn);
		// The stored copy must be marked sent, and the server must hold exactly one report whose
		// path and data both decode with KEY.
		assertTrue(savedReport().getBoolean("sent"));
		List<JsonObject> received = server.Main.store().crashReports;
		assertEquals(1, received.size());
		CryptingManager crypting = CryptingManager.getInstace();
		// The path is encrypted too; only its start is checked.
		assertTrue(crypting.decodeData(KEY, received.get(0).get("path").getAsString()).startsWith("createErrors?ts="));
		JSONArray sent = new JSONArray(crypting.decodeData(KEY, received.get(0).get("data").getAsString()));
		assertEquals(1, sent.length());
		assertTrue(sent.getJSONObject(0).getString("name").contains("boom"));
		assertEquals("1.0", sent.getJSONObject(0).getString("version"));
	}

	/** Hands the crash to the ErrorManager that reports to host; tells whether it was sent. */
	private static boolean report(String host, final Throwable crash) throws Exception {
		// The callback runs on another thread. The arrays carry its results out, and counting down
		// after writing them makes those writes visible here once await returns.
		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] success = new boolean[1];
		final Throwable[] handed = new Throwable[1];
		ErrorData data = new ErrorData(RuntimeEnvironment.getApplication(), new ThreadResponder() {
			@Override
			public void onThreadDone(boolean succes, Thread thread, Throwable ex) {
				success[0] = succes;
				handed[0] = ex;
				done.countDown();
			}
		}, new APIObject(KEY, 175), "agent", "1.0", AppLogs.getInstance(25), host);

		// uncaughtException is called directly on the test thread, so no thread actually dies.
		new ErrorManager(data, null).uncaughtException(Thread.currentThread(), crash);

		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertSame(crash, handed[0]);
		return success[0];
	}

	private static JSONObject savedReport() throws Exception {
		// Both tests expect a single entry here, which catches a crash stored twice.
		JSONArray saved = new JSONArray(UtilsAPI.readFromFile(RuntimeEnvironment.getApplication(), "error.ctb"));
		assertEquals(1, saved.length());
		return saved.getJSONObject(0);
	}
}
