package ctb.library.imagecachermanager.exceptions;

/**
 * The image link could not be fetched: a malformed link or an unreachable host.
 */
public class BadUrlException extends Exception {

	public BadUrlException(String message, Throwable cause) {
		super(message, cause);
	}

}
