/*
 * Stand-in for the Google Play billing helper's IabResult (package iabsutils.iab): a response
 * code, 0 meaning success, with its message.
 */
package iabsutils.iab;

public class IabResult {

	private final int		response;
	private final String	message;

	public IabResult(int response, String message) {
		this.response = response;
		// Kept as given in this stub; the billing helper's IabResult appends the response's
		// description to the message, or uses that description alone when the message is empty.
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}
}
