/*
 * Library request handle that also keeps an MAJSONHttpRequest weakly, so getRequest can return it.
 */
package pro.obmetix.app.connection;

import com.loopj.android.http.core.AsyncHttpRequest;
import com.loopj.android.http.impl.RequestHandle;

import java.lang.ref.WeakReference;

public class MAJSONRequestHandle<T> extends RequestHandle {

	private WeakReference<MAJSONHttpRequest<T>> request;

	public MAJSONRequestHandle(AsyncHttpRequest request) {
		super(request);

		if (request instanceof MAJSONHttpRequest) {
			// The weak reference does not keep the request alive; get returns null after
			// collection.
			this.request = new WeakReference<MAJSONHttpRequest<T>>((MAJSONHttpRequest<T>)request);
		}

	}

	public MAJSONHttpRequest<T> getRequest(){
		return request.get();
	}
}
