/*
 * Writes three frames with Transmitter into one byte buffer, separated by stray line breaks, then
 * reads the buffer back through Receiver into a client that records every frame. The test checks
 * that each frame arrives whole, that the error body waits in the client's queue for nextError,
 * and that the end of the stream disconnects the client.
 */
package pro.obmetix.app.objects.stomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pro.obmetix.app.util.Command;

@RunWith(RobolectricTestRunner.class)
public class StompFramesTest {

	/** Collects what the Receiver hands on, as CustomStompClient would get it. */
	static class Client extends Stomp implements MessageReceiver {
		/**
		 * Each entry holds command, headers and body in that order, which are the indices the
		 * assertions read.
		 */
		final List<Object[]> frames = new ArrayList<Object[]>();
		boolean disconnected;

		@Override
		public void receive(Command command, Map headers, String body) {
			frames.add(new Object[] { command, headers, body });
		}

		@Override
		public boolean isClosed() {
			return true;
		}

		@Override
		public void disconnect(Map header) {
			disconnected = true;
		}

		/**
		 * Sends nothing, so the read can't put any frame back onto the wire.
		 */
		@Override
		protected void transmit(Command command, Map headers, String body) {
		}
	}

	@Test
	public void framesWrittenByTransmitterAreReadBackWholeAndErrorsQueued() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("destination", "/exchange/ns.chat.rooms.5/FeedItem.#");
		// The value carries quotes, braces and a colon, so it compares equal only if the whole
		// value is kept.
		headers.put("login", "{\"userId\":7}");
		// The body holds Cyrillic text and a line break, so it must survive UTF-8 and can't be cut
		// at a newline.
		Transmitter.transmit(Command.MESSAGE, headers, "{\"text\":\"Привет\nworld\"}", wire);
		// These bytes, including a CRLF, must produce no frame: exactly three frames are expected.
		wire.write("\n\r\n\n".getBytes("UTF-8"));
		// Null headers and body come back as an empty map and an empty string.
		Transmitter.transmit(Command.CONNECTED, null, null, wire);
		wire.write("\n".getBytes("UTF-8"));
		Transmitter.transmit(Command.ERROR, null, "bad session", wire);

		Client client = new Client();
		// run() is called on this thread, so it returns only once the stream is used up.
		new Receiver(client, new ByteArrayInputStream(wire.toByteArray())).run();

		assertEquals(3, client.frames.size());
		Object[] message = client.frames.get(0);
		assertEquals(Command.MESSAGE, message[0]);
		assertEquals(headers, message[1]);
		assertEquals("{\"text\":\"Привет\nworld\"}", message[2]);
		assertEquals(Command.CONNECTED, client.frames.get(1)[0]);
		assertTrue(((Map) client.frames.get(1)[1]).isEmpty());
		assertEquals("", client.frames.get(1)[2]);
		assertEquals(Command.ERROR, client.frames.get(2)[0]);
		// the CONNECT wait ends on the queued error; the closed stream then disconnects the client
		assertEquals("bad session", client.nextError());
		assertNull(client.nextError());
		assertTrue(client.disconnected);
	}
}
