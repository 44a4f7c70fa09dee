/*
 * Groups a response's status code, headers and parsed object into one value, set in the
 * constructor and exposed only through getters.
 */
package pro.obmetix.app.connection;

import org.apache.http.Header;

public class MultipleListenerResponseWrapper<T> {

	private int statusCode;
	private Header[] headers;
	private T object;
	
	public MultipleListenerResponseWrapper(final int statusCode, final Header[] headers, final T object){
		this.statusCode = statusCode;
		this.headers = headers;
		this.object = object;
	}
	
	public Header[] getHeaders() {
		return headers;
	}
	
	public T getObject() {
		return object;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
}
