/*
 * Runs the reading side of a STOMP connection on its own thread. run loops over frames, builds
 * each one from readLine and readUntil, and passes it to the MessageReceiver. ERROR frames and
 * read failures are also queued on the Stomp client's error list through recordError, and the
 * client hands them out with nextError.
 */
package pro.obmetix.app.objects.stomp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import pro.obmetix.app.util.Command;

/**
 * Reads STOMP frames from the socket and hands each one to the MessageReceiver: a command line,
 * "key:value" header lines up to a blank line, then the body up to a NUL byte. Bare newlines
 * between frames are skipped.
 */
class Receiver extends Thread {

	private final MessageReceiver receiver;
	private final InputStream in;

	Receiver(MessageReceiver receiver, InputStream in) {
		super("StompReceiver");
		this.receiver = receiver;
		// Buffered because the stream is read one byte at a time.
		this.in = new BufferedInputStream(in);
		// Errors are cleared when the receiver is built, before its thread starts reading.
		if (receiver instanceof Stomp) {
			((Stomp) receiver).clearErrors();
		}
	}

	/**
	 * Runs until the stream ends or fails, or the thread is interrupted. An interrupted receiver
	 * belongs to a connection already given up and reports nothing. When the receiver's socket was
	 * closed, it is told to disconnect; any other failure is reported as an ERROR.
	 */
	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				// Blank lines are skipped only before the command, because a blank line after the
				// headers ends them.
				String commandLine = readLine(true);
				Map<String, String> headers = new HashMap<String, String>();
				String line;
				while ((line = readLine(false)).length() > 0) {
					int colon = line.indexOf(':');
					// Lines without a colon, or starting with one, are dropped. The value keeps
					// any later colons, so "message:a:b" gives "a:b", and a repeated key keeps its
					// last value.
					if (colon > 0) {
						headers.put(line.substring(0, colon), line.substring(colon + 1));
					}
				}
				// The body runs to the NUL byte that ends the frame; if the stream ends first, an
				// EOFException is thrown.
				String body = readUntil(0);
				if (isInterrupted()) {
					break;
				}
				Command command;
				try {
					command = Command.valueOf(commandLine);
				} catch (IllegalArgumentException e) {
					// An unknown command is reported as an ERROR frame carrying its own text, and
					// the loop goes on with the next frame.
					receiver.receive(Command.ERROR, headers, "Unknown frame " + commandLine);
					continue;
				}
				if (command == Command.ERROR) {
					// Queued before the frame is passed on, so the error is already listed when
					// the receiver handles the ERROR frame; the body is preferred over the message
					// header.
					recordError(body.length() > 0 ? body : headers.get("message"));
				}
				receiver.receive(command, headers, body);
			}
		} catch (IOException e) {
			if (!isInterrupted()) {
				if (receiver.isClosed()) {
					receiver.disconnect();
				} else {
					recordError(e.getMessage());
					// A read failure has no headers, and the message falls back to the exception's
					// own text.
					receiver.receive(Command.ERROR, null, e.getMessage() != null ? e.getMessage() : e.toString());
				}
			}
		}
	}

	private void recordError(String error) {
		if (receiver instanceof Stomp) {
			((Stomp) receiver).addError(error != null ? error : Command.ERROR.name());
		}
	}

	/**
	 * Reads one line without its end of line. With skipEmpty, bare newlines before it are skipped.
	 */
	private String readLine(boolean skipEmpty) throws IOException {
		String line;
		do {
			line = readUntil('\n');
			// Strips a carriage return, so lines ended by CRLF read the same as lines ended by LF.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
		} while (skipEmpty && line.length() == 0);
		return line;
	}

	private String readUntil(int end) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != end) {
			if (b < 0) {
				throw new EOFException("STOMP connection closed");
			}
			bytes.write(b);
		}
		// Bytes are decoded only once the whole piece is read, so a multi-byte UTF-8 character is
		// never split.
		return bytes.toString("UTF-8");
	}
}
