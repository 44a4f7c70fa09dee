package ctb.library.imagecachermanager.exceptions;

/**
 * An input/output failure, on this device (LOCAL_IO_EXCEPTION) or on the server's side
 * (REMOTE_IO_EXCEPTION, such as an unexpected HTTP status).
 */
public class GeneralException extends Exception {

	public enum GENERAL_TYPE {
		LOCAL_IO_EXCEPTION, REMOTE_IO_EXCEPTION
	}

	private final GENERAL_TYPE exceptionType;

	public GeneralException(GENERAL_TYPE exceptionType, String message) {
		super(message);
		this.exceptionType = exceptionType;
	}

	public GENERAL_TYPE getExceptionType() {
		return exceptionType;
	}

}
