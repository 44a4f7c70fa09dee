package ctb.utils.com.interfaces;

public interface ThreadResponder
{
	
	/**
	 * Passes the done flag, the thread it concerns and a Throwable named who.
	 */
	public void onThreadDone(boolean done, Thread thread, Throwable who);
	
}
