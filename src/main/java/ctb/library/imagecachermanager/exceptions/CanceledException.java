package ctb.library.imagecachermanager.exceptions;

/**
 * The request was cancelled (its thread was interrupted) while it ran.
 */
public class CanceledException extends Exception {

	public CanceledException(String message) {
		super(message);
	}

}
