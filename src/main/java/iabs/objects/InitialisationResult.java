package iabs.objects;

/**
 * Result of initialising a market connector: code -1 is success, 0 to 15 are the error codes of
 * AbstractIABConnector.
 */
public class InitialisationResult {

	private final int		resultCode;
	private final String	message;

	public InitialisationResult(int resultCode) {
		this(resultCode, null);
	}

	public InitialisationResult(int resultCode, String message) {
		this.resultCode = resultCode;
		this.message = message;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getMessage() {
		return message;
	}
}
