package ctb.utils.com.interfaces;

public interface ThreadResponder
{
	
	/**
	 * Passes the done flag, the thread it concerns and the Throwable it threw.
	 */
	public void onThreadDone(boolean done, Thread thread, Throwable ex);
	
}
