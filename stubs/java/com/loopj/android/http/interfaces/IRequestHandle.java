// Stand-in for android-async-http 2.x (com.loopj.android.http.interfaces.IRequestHandle): the
// caller's hold on a sent request.
package com.loopj.android.http.interfaces;

public interface IRequestHandle {

	/** True once the request has ended, whether it finished or was cancelled. */
	boolean isFinished();

	boolean isCancelled();

	boolean cancel(boolean mayInterruptIfRunning);
}
