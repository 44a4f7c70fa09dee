package ctb.library.imagecachermanager.exceptions;

/**
 * The disk cache could not be read or written.
 */
public class CacheException extends Exception {

	public CacheException(String message) {
		super(message);
	}

}
