/*
 * Checked exception that carries only a caller-supplied message to its handler.
 */
package pro.obmetix.app.exceptions;

public class NoDataException extends Exception{
	private static final long serialVersionUID = -9160737612406493282L;

	public NoDataException(String exception){
		super(exception);
	}
}
