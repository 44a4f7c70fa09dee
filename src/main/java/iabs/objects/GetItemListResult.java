package iabs.objects;

/**
 * Result of fetching the item list from the market: code -1 is success, otherwise an error code
 * with the market's message.
 */
public class GetItemListResult {

	private final int		resultCode;
	private final String	message;

	public GetItemListResult(int resultCode) {
		this(resultCode, null);
	}

	public GetItemListResult(int resultCode, String message) {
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
