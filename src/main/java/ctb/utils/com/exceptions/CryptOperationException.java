/*
 * Wraps an exception from a crypt operation in one checked exception.
 */
package ctb.utils.com.exceptions;

public class CryptOperationException extends Exception
{
	
	private static final long serialVersionUID = 1L;

	public CryptOperationException(Exception ex)
	{
		super("Exception during crypt operation", ex);
	}

}
