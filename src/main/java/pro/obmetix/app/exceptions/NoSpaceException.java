/*
 * Checked exception with no-argument, message-only and cause-plus-message constructors.
 */
package pro.obmetix.app.exceptions;

public class NoSpaceException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSpaceException() {
    }

    public NoSpaceException(String reason) {
        super(reason);
    }

    /**
     * Parameter order is cause first, then message, the reverse of the super call's order.
     */
    public NoSpaceException(Throwable thr, String message) {
        super(message, thr);
    }

}
