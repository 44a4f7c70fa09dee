package pro.obmetix.app.connection;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.impl.RequestParams;
import com.loopj.android.http.interfaces.IAsyncHttpClientOptions;
import com.loopj.android.http.interfaces.IRequestHandle;
import com.loopj.android.http.interfaces.IResponseHandler;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;

/**
 * The Class MAAsyncHttpClient that extends AsyncHttpClient. Override the method execute, to provide proper responce handlers.
 *
 */
public class MAAsyncHttpClient extends AsyncHttpClient{
	public MAAsyncHttpClient(){
		super();
	}
	
	public MAAsyncHttpClient(IAsyncHttpClientOptions options) {
	        super(options);
	}
	
	@Override
	public IRequestHandle execute(Context context, RequestBuilder request, IResponseHandler responseHandler) {
		// JSON handler holders go to the private overload and run as MAJSONHttpRequest; all other
		// handlers use the library's own path.
		if(responseHandler instanceof MAJsonResponseHandlerHolder)
			return execute(context, request, (MAJsonResponseHandlerHolder<?>) responseHandler);
		else
			return super.execute(context, request, responseHandler);
	}
	
	private <T> MAJSONRequestHandle<?> execute(Context context, RequestBuilder request, MAResponseHandlerInterface<T> responseHandler) {
		HttpUriRequest uriRequest = request.build();
		// The handler gets the request headers and URI before the request runs, so a failure
		// raised before sending can still report them.
		responseHandler.setRequestHeaders(uriRequest.getAllHeaders());
		responseHandler.setRequestURI(uriRequest.getURI());

		MAJSONHttpRequest<T> jsonHttpRequest = new MAJSONHttpRequest<T>(this.getHttpClient(), this.getHttpContext(), uriRequest,
				(MAJsonResponseHandlerHolder<T>) responseHandler);

		// In synchronous mode the request runs on the calling thread, so it has already ended when
		// the handle below is returned.
		if (this.getConfigurationOptions().isSynchronous()) {
			jsonHttpRequest.run();
		} else {
			this.getThreadPool().submit(jsonHttpRequest);
		}

		return new MAJSONRequestHandle<T>(jsonHttpRequest);
	}
	/**
     * Returns HTTP get URL with parameter string appended as query string.
     *
     * @param shouldEncodeUrl whether or not spaces in the URL should be encoded
     * @param url        base URL which should be appended (it doesn't have to contain '?')
     * @param params     RequestParams added to the query string
     * @return           resulting URL, i.e.    http://example.com/get/something?a=1&b=2
     */
	public static String getUrlWithQueryString(boolean shouldEncodeUrl, String url, RequestParams params) {
        // A null URL returns null; no query string is appended to it.
        if(url == null)
            return null;

        if(shouldEncodeUrl)
            url = url.replace(" ", "%20");

        if(params != null) {
            // Construct the query string and trim it, in case it
            // includes any excessive white spaces.
            String paramString = params.getParamString().trim();

            // Only add the query string if it isn't empty and it
            // isn't equal to '?'.
            if(!paramString.equals("") && !paramString.equals("?")) {
                url += url.contains("?") ? "&" : "?";
                url += paramString;
            }
        }

        return url;
    }

}
