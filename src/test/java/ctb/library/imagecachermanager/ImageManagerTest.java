/*
 * Robolectric tests that drive ImageManager against a local HTTP server serving one red 64x32 PNG,
 * using TestView subclasses of AbstractView. Each test starts downloads through a view, then polls
 * with await until a callback fills the view's image or failure field. Together they cover
 * subsampling, reading from the cache after the server is gone, error states, chunked replies,
 * views made in code, queue overflow and open file descriptors.
 */
package ctb.library.imagecachermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import ctb.library.imagecachermanager.ImageManager.IMAGE_MANAGER_REQUEST_STATE;
import ctb.library.imagecachermanager.objects.CacheParams;
import ctb.library.imagecachermanager.objects.ThreadConnectionSettings;
import ctb.library.imagecachermanager.views.AbstractView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Bitmap compress, decode and getPixel work on real pixels, which the
 * size and colour checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest {

	private HttpServer server;
	private String base;
	private ImageManager manager;

	@Before
	public void setUp() throws Exception {
		Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] body = png.toByteArray();

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/pic.png") || path.equals("/chunked.png")) {
				// A length of 0 sends the reply chunked, with no Content-Length.
				exchange.sendResponseHeaders(200, path.equals("/pic.png") ? body.length : 0);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				// Any other path gets 404 with length -1, meaning no body, which the
				// missing-picture test relies on.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// As the app's MainActivity starts it.
		manager = ImageManager.onActivityStart(new CacheParams(RuntimeEnvironment.getApplication(), 10485760L, "pictures",
				new ThreadConnectionSettings(15), null));
	}

	@After
	public void tearDown() {
		ImageManager.onActivityStop();
		server.stop(0);
	}

	@Test
	public void fetchesIntoViewThenServesFromCacheWithServerClosed() throws Exception {
		TestView first = load(base + "/pic.png", 16);
		assertEquals(null, first.failure);
		assertNotNull(first.image);
		// Subsampled towards the view's 16 px: 64x32 by 2 gives 32x16.
		assertEquals(32, first.image.getWidth());
		assertEquals(16, first.image.getHeight());

		// With the server stopped, the second load can only succeed from what the first one
		// stored. At size 0 the full 64 px width is expected, so what was stored is the original
		// picture, not the 32x16 one shown first.
		server.stop(0);
		TestView second = load(base + "/pic.png", 0);
		assertEquals(null, second.failure);
		assertNotNull(second.image);
		assertEquals(64, second.image.getWidth());
		assertEquals(Color.RED, second.image.getPixel(10, 10));
	}

	@Test
	public void missingPictureAndBadLinkReachErrorCallback() throws Exception {
		// A 404 from a running server is expected as REQUEST_FAILED_NO_INTERNET, while a port with
		// no listener is expected as REQUEST_FAILED_BAD_URL.
		assertEquals(IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED_NO_INTERNET, load(base + "/missing.png", 0).failure);

		int closedPort;
		// Binding port 0 and closing the socket at once yields a port with no listener.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED_BAD_URL,
				load("http://127.0.0.1:" + closedPort + "/pic.png", 0).failure);
	}

	@Test
	public void chunkedPictureAndViewMadeInCodeLoad() throws Exception {
		// /chunked.png sends the same bytes with no Content-Length, so this checks that a reply of
		// unknown length still decodes.
		assertNotNull(load(base + "/chunked.png", 0).image);

		// A view made in code starts its download at its first draw.
		TestView view = new TestView(RuntimeEnvironment.getApplication());
		assertFalse(view.startDownloadImageThread(base + "/pic.png", true, null));
		view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		assertNotNull(await(view).image);
	}

	@Test
	public void newestPictureLoadsWhenMoreAreAskedForThanTheQueueHolds() throws Exception {
		manager.setWorkPaused(true);
		// 5 threads take the first 5 requests and the queue holds 15, so the last one overflows it.
		TestView[] views = new TestView[21];
		for (int i = 0; i < views.length; i++) {
			views[i] = new TestView(RuntimeEnvironment.getApplication(), 0);
			// Each link has its own query, so no two requests share a link.
			views[i].startDownloadImageThread(base + "/pic.png?n=" + i, true, null);
		}
		manager.setWorkPaused(false);
		assertNotNull(await(views[20]).image);
	}

	@Test
	public void downloadsThroughTheCacheLeaveNoFileOpen() throws Exception {
		load(base + "/pic.png?n=first", 0);
		// The count is taken after one load, so descriptors opened by a first download are already
		// in the baseline.
		int before = openFiles();
		for (int i = 0; i < 10; i++) {
			assertNotNull(load(base + "/pic.png?n=" + i, 0).image);
		}
		// A margin below 5 over ten downloads allows a few unrelated descriptors, yet still fails
		// if each download left one open.
		assertTrue(openFiles() - before < 5);
	}

	private static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	private TestView load(String link, int size) throws InterruptedException {
		TestView view = new TestView(RuntimeEnvironment.getApplication(), size);
		view.startDownloadImageThread(link, true, null);
		return await(view);
	}

	private static TestView await(TestView view) throws InterruptedException {
		// Runs up to 1000 rounds of idling the main looper and sleeping 10 ms, at least ten
		// seconds in all. On timeout the view comes back with both fields null, so the caller's
		// assertions fail.
		for (int i = 0; i < 1000 && view.image == null && view.failure == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return view;
	}

	/**
	 * Reports its size as both width and height, which the manager uses as the subsampling target,
	 * and keeps what the callbacks deliver.
	 */
	static class TestView extends AbstractView {
		final int size;
		Bitmap image;
		IMAGE_MANAGER_REQUEST_STATE failure;

		TestView(Context context, int size) {
			// The constructor with attributes lets the view start downloads.
			super(context, null);
			this.size = size;
		}

		TestView(Context context) {
			super(context);
			this.size = 0;
		}

		@Override
		public void imageDownloadSucced() {
			image = getDownloadThread().getImage();
		}

		@Override
		public void imageDownloadStarted() {
		}

		@Override
		public void imageDownloadFailed(IMAGE_MANAGER_REQUEST_STATE state) {
			super.imageDownloadFailed(state);
			failure = state;
		}

		@Override
		public int getImageWidth() {
			return size;
		}

		@Override
		public int getImageHeight() {
			return size;
		}
	}
}
