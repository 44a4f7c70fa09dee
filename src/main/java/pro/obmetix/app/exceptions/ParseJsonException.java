/*
 * Checked exception that holds only a message and no cause.
 */
package pro.obmetix.app.exceptions;

public class ParseJsonException extends Exception {

	private static final long serialVersionUID = 4504342618436845715L;

	public ParseJsonException(String message) {
        super(message);
    }
}
