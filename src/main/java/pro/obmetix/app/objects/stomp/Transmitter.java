/*
 * Builds a whole STOMP frame in memory, writes it as one UTF-8 byte array and flushes at once. It
 * is a static helper, and callers pass the output stream to write to.
 */
package pro.obmetix.app.objects.stomp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import pro.obmetix.app.util.Command;

/**
 * Writes STOMP frames: the command line, one "key:value" line per header, a blank line, the body
 * and a NUL byte.
 */
class Transmitter {

	private Transmitter() {
	}

	/**
	 * Headers and body may be null. The frame goes out in a single write so that it is not split by
	 * the newlines the connection checker writes from another thread.
	 */
	@SuppressWarnings("rawtypes")
	static void transmit(Command command, Map headers, String body, OutputStream out) throws IOException {
		StringBuilder frame = new StringBuilder();
		frame.append(command.name()).append('\n');
		if (headers != null) {
			for (Object key : headers.keySet()) {
				// Headers are written in the map's own iteration order. Example: SUBSCRIBE with
				// destination /a gives "SUBSCRIBE\ndestination:/a\n\n", then the NUL.
				frame.append(key).append(':').append(headers.get(key)).append('\n');
			}
		}
		frame.append('\n');
		if (body != null) {
			frame.append(body);
		}
		// The NUL ends the frame, and Receiver reads a body up to it.
		frame.append('\0');
		out.write(frame.toString().getBytes("UTF-8"));
		out.flush();
	}
}
