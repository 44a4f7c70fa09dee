package ctb.utils.com.managers;

/**
 * The platform AsyncTask with one addition: a task can be started on the
 * parallel executor instead of the serial default one.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

	/**
	 * Starts the task on {@link android.os.AsyncTask#THREAD_POOL_EXECUTOR}, so it
	 * does not wait for other tasks to finish.
	 */
	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> startTaskInParalell(Params... params) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		return this;
	}
}
