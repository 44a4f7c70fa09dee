package ctb.library.imagecachermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import ctb.library.imagecachermanager.ImageManager.IMAGE_MANAGER_REQUEST_STATE;
import ctb.library.imagecachermanager.objects.CacheParams;
import ctb.library.imagecachermanager.objects.ThreadConnectionSettings;
import ctb.library.imagecachermanager.views.AbstractView;

import java.io.ByteArrayOutputStream;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest {

	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] body = png.toByteArray();

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/pic.png")) {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// As the app's MainActivity starts it.
		ImageManager.onActivityStart(new CacheParams(RuntimeEnvironment.getApplication(), 10485760L, "pictures",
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

		server.stop(0);
		TestView second = load(base + "/pic.png", 0);
		assertEquals(null, second.failure);
		assertNotNull(second.image);
		assertEquals(64, second.image.getWidth());
		assertEquals(Color.RED, second.image.getPixel(10, 10));
	}

	@Test
	public void missingPictureAndBadLinkReachErrorCallback() throws Exception {
		assertEquals(IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED_NO_INTERNET, load(base + "/missing.png", 0).failure);

		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED_BAD_URL,
				load("http://127.0.0.1:" + closedPort + "/pic.png", 0).failure);
	}

	private TestView load(String link, int size) throws InterruptedException {
		TestView view = new TestView(RuntimeEnvironment.getApplication(), size);
		view.startDownloadImageThread(link, true, null);
		for (int i = 0; i < 1000 && view.image == null && view.failure == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return view;
	}

	static class TestView extends AbstractView {
		final int size;
		Bitmap image;
		IMAGE_MANAGER_REQUEST_STATE failure;

		TestView(Context context, int size) {
			// The constructor with attributes lets the view start downloads.
			super(context, null);
			this.size = size;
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
