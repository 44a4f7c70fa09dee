package pro.obmetix.app.connection;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.loopj.android.http.impl.RequestParams;
import com.loopj.android.http.interfaces.IRequestHandle;

import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ssl.SSLSocketFactory;

import pro.obmetix.app.MainApplication;
import pro.obmetix.app.R;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.objects.AppClient;
import pro.obmetix.app.util.Utils;

/**
 * The Class MAHttpClientManager - static manager of the application's HTTP requests, sent through MAAsyncHttpClient with the
 * headers from HeadersManager.
 *
 */
public class MAHttpClientManager {

	/**
	 * Stays null until init; every request method returns null while it is null.
	 */
	private static MAAsyncHttpClient httpcClient = null;
	private static Context appContext = null;
	/**
	 * Request handles by key, used by cancelALL and cleared by release. A later request under the
	 * same key replaces the stored handle. Concurrent, as cancelALL reads it on its own thread.
	 */
	private static ConcurrentHashMap<String, IRequestHandle> serverRequests;
	private static Resources resources;
	private static String host;
	private static HeadersManager headersManager;
	private static SSLSocketFactory socketFactory;

	/**
	 * Initialize the consistent object any requests utilities/
	 */
	public static void init() {
		// Order matters: appContext must be set before resources, and resources before the host is
		// read.
		httpcClient = new MAAsyncHttpClient();
		appContext = MainApplication.getAppContext();
		serverRequests = new ConcurrentHashMap<String, IRequestHandle>();

		resources = appContext.getResources();
		host = resources.getString(R.string.no_translate_main_link);

		// Links are sent as built; the client does not URL-encode them.
		httpcClient.getConfigurationOptions().setURLEncodingEnabled(false);

		headersManager = HeadersManager.getInstance();

	}

	/**
	 * Request with params. Not implemented, always returns null.
	 * 
	 * @return null
	 */
	public static <T> IRequestHandle doRequestWithParams(String url, RequestParams params,
			MAJsonAsyncResponseHandler<T> responseHandler, HeadersManager.ADDITION_HEADER... type) {
		return null;
	}

	/**
	 * Request with entity. Not implemented, always returns null.
	 * 
	 * @return null
	 */
	public static <T> IRequestHandle doRequestWithEntity(String url, HttpEntity requestEntity,
			MAJsonAsyncResponseHandler<T> responseHandler, HeadersManager.ADDITION_HEADER... type) {
		return null;
	}

	/**
	 * Do asynchronous get to the link from the string resource.
	 * 
	 * @param stringLinkID
	 *            , the link path string resource id
	 * @param params
	 *            , request params to be set to the call
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doGetAsync(int stringLinkID, RequestParams params,
			MAJsonAsyncResponseHandler<T> responseHandler, HeadersManager.ADDITION_HEADER... type) {
		// Requires init, or an earlier getStringLink call, to have set resources.
		return doGetAsync(resources.getString(stringLinkID), params, responseHandler, -1, type);
	}

	/**
	 * Do asynchronous get to the link path.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param params
	 *            , request params to be set to the call
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doGetAsync(String appendLinkPath, RequestParams params,
			MAJsonAsyncResponseHandler<T> responseHandler, HeadersManager.ADDITION_HEADER... type) {
		return doGetAsync(appendLinkPath, params, responseHandler, -1, type);
	}

	/**
	 * Do asynchronous get to the link from the string resource.
	 * 
	 * @param stringLinkID
	 *            , the link path string resource id
	 * @param params
	 *            , request params to be set to the call
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param bytes
	 *            , start of the requested range, -1 for none
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doGetAsync(int stringLinkID, RequestParams params, MAJsonAsyncResponseHandler<T> responseHandler,
			int bytes, HeadersManager.ADDITION_HEADER... type) {
		return doGetAsync(resources.getString(stringLinkID), params, responseHandler, bytes, type);
	}

	/**
	 * Do asynchronous get to the link path.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param params
	 *            , request params to be set to the call
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param bytes
	 *            , start of the requested range, -1 for none
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doGetAsync(String appendLinkPath, RequestParams params,
			MAJsonAsyncResponseHandler<T> responseHandler, int bytes, HeadersManager.ADDITION_HEADER... type) {
		if (httpcClient == null)
			return null;

		// Builds the full link and drops a finished entry for the same key before the new handle
		// is stored.
		String clientReturnLink = prepareClientReturnLink(appendLinkPath, params);
		// Headers are built fresh for each call from the range start and the extra header types.
		IRequestHandle handle = httpcClient.get(appContext, clientReturnLink, headersManager.getHeaders(bytes, type), params, new MAJsonResponseHandlerHolder<T>(responseHandler));
		// Stored under the plain link without its query string, so GETs to the same path with
		// different params share one entry.
		serverRequests.put(MAAsyncHttpClient.getUrlWithQueryString(false, clientReturnLink, null), handle);
		return handle;
	}

	/**
	 * Do asynchronous post to the link from the string resource.
	 * 
	 * @param stringLinkID
	 *            , the link path string resource id
	 * @param params
	 *            , request params to be set to the call
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPostAsync(int stringLinkID, RequestParams params,
			MAJsonAsyncResponseHandler<T> responseHandler, HeadersManager.ADDITION_HEADER... type) {
		return doPostAsync(resources.getString(stringLinkID), params, responseHandler, -1, type);
	}

	/**
	 * Do asynchronous post to the link path.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param params
	 *            , request params to be set to the call
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPostAsync(String appendLinkPath, RequestParams params,
			MAJsonAsyncResponseHandler<T> responseHandler, HeadersManager.ADDITION_HEADER... type) {
		return doPostAsync(appendLinkPath, params, responseHandler, -1, type);
	}

	/**
	 * Do asynchronous post to the link from the string resource.
	 * 
	 * @param stringLinkID
	 *            , the link path string resource id
	 * @param params
	 *            , request params to be set to the call
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param bytes
	 *            , start of the requested range, -1 for none
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPostAsync(int stringLinkID, RequestParams params,
			MAJsonAsyncResponseHandler<T> responseHandler, int bytes, HeadersManager.ADDITION_HEADER... type) {
		return doPostAsync(resources.getString(stringLinkID), params, responseHandler, bytes, type);
	}

	/**
	 * Do asynchronous post to the link path.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param params
	 *            , request params to be set to the call
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param bytes
	 *            , start of the requested range, -1 for none
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPostAsync(String appendLinkPath, RequestParams params,
			MAJsonAsyncResponseHandler<T> responseHandler, int bytes, HeadersManager.ADDITION_HEADER... type) {
		if (httpcClient == null)
			return null;
		IRequestHandle requestHandle =null;
		// Params are sent in the body, so the key comes from the link alone.
		String key = prepareClientReturnLink(appendLinkPath, params);
		
		requestHandle = httpcClient.post(appContext, key, headersManager.getHeaders(bytes,type), params,
				new MAJsonResponseHandlerHolder<T>(responseHandler));
		

		// The key is the MD5 of the link without params; posts to the same link replace each
		// other's entry.
		serverRequests.put(Utils.md5(MAAsyncHttpClient.getUrlWithQueryString(false, key, null)), requestHandle);
		return requestHandle;
	}

	/**
	 * Do asynchronous post of an entity to the link from the string resource.
	 * 
	 * @param stringLinkID
	 *            , the link path string resource id
	 * @param entity
	 *            the entity to be sent to the server
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPostAsyncEntity(int stringLinkID, HttpEntity entity,
			MAJsonAsyncResponseHandler<T> responseHandler, HeadersManager.ADDITION_HEADER... type) {
		return doPostAsyncEntity(resources.getString(stringLinkID), entity, responseHandler, -1, type);
	}

	/**
	 * Do asynchronous post of an entity to the link path.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param entity
	 *            the entity to be sent to the server
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPostAsyncEntity(String appendLinkPath, HttpEntity entity,
			MAJsonAsyncResponseHandler<T> responseHandler, HeadersManager.ADDITION_HEADER... type) {
		return doPostAsyncEntity(appendLinkPath, entity, responseHandler, -1, type);
	}

	/**
	 * Do asynchronous post of an entity to the link from the string resource.
	 * 
	 * @param stringLinkID
	 *            , the link path string resource id
	 * @param entity
	 *            the entity to be sent to the server
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param bytes
	 *            , start of the requested range, -1 for none
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPostAsyncEntity(int stringLinkID, HttpEntity entity,
			MAJsonAsyncResponseHandler<T> responseHandler, int bytes, HeadersManager.ADDITION_HEADER... type) {
		return doPostAsyncEntity(resources.getString(stringLinkID), entity, responseHandler, bytes, type);
	}

	/**
	 * Do asynchronous post of an entity to the link path.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param entity
	 *            the entity to be sent to the server
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param bytes
	 *            , start of the requested range, -1 for none
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPostAsyncEntity(String appendLinkPath, HttpEntity entity,
			MAJsonAsyncResponseHandler<T> responseHandler, int bytes, HeadersManager.ADDITION_HEADER... type) {
		if (httpcClient == null)
			return null;

		// Entity requests pass no params, so the link is the whole key.
		String key = prepareClientReturnLink(appendLinkPath, null);
		
		IRequestHandle requestHandle = httpcClient.post(appContext, key, headersManager.getHeaders(bytes,type), entity,
				new MAJsonResponseHandlerHolder<T>(responseHandler));

		// Keyed by the MD5 of the link, as in the other non-GET methods.
		serverRequests.put(Utils.md5(MAAsyncHttpClient.getUrlWithQueryString(false, key, null)), requestHandle);
		return requestHandle;
	}

	/**
	 * Do asynchronous patch with an entity to the link from the string resource.
	 * 
	 * @param stringLinkID
	 *            , the link path string resource id
	 * @param entity
	 *            the entity to be sent to the server
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPatchAsync(int stringLinkID, HttpEntity entity, MAJsonAsyncResponseHandler<T> responseHandler,
			HeadersManager.ADDITION_HEADER... type) {
		return doPatchAsync(resources.getString(stringLinkID), entity, responseHandler, -1, type);
	}

	/**
	 * Do asynchronous patch with an entity to the link path.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param entity
	 *            the entity to be sent to the server
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPatchAsync(String appendLinkPath, HttpEntity entity,
			MAJsonAsyncResponseHandler<T> responseHandler, HeadersManager.ADDITION_HEADER... type) {
		return doPatchAsync(appendLinkPath, entity, responseHandler, -1, type);
	}

	/**
	 * Do asynchronous patch with an entity to the link from the string resource.
	 * 
	 * @param stringLinkID
	 *            , the link path string resource id
	 * @param entity
	 *            the entity to be sent to the server
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param bytes
	 *            , start of the requested range, -1 for none
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPatchAsync(int stringLinkID, HttpEntity entity,
			MAJsonAsyncResponseHandler<T> responseHandler, int bytes, HeadersManager.ADDITION_HEADER... type) {
		return doPatchAsync(resources.getString(stringLinkID), entity, responseHandler, bytes, type);
	}

	/**
	 * Do asynchronous patch with an entity to the link path.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param entity
	 *            the entity to be sent to the server
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param bytes
	 *            , start of the requested range, -1 for none
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPatchAsync(String appendLinkPath, HttpEntity entity,
			MAJsonAsyncResponseHandler<T> responseHandler, int bytes, HeadersManager.ADDITION_HEADER... type) {
		if (httpcClient == null)
			return null;

		String key = prepareClientReturnLink(appendLinkPath, null);
		
		IRequestHandle requestHandle = httpcClient.patch(appContext, key, headersManager.getHeaders(bytes,type), entity,
				new MAJsonResponseHandlerHolder<T>(responseHandler));

		// Keyed by the MD5 of the link, as in the other non-GET methods.
		serverRequests.put(Utils.md5(MAAsyncHttpClient.getUrlWithQueryString(false, key, null)), requestHandle);
		return requestHandle;
	}

	/**
	 * Do asynchronous put with an entity to the link from the string resource.
	 * 
	 * @param stringLinkID
	 *            , the link path string resource id
	 * @param entity
	 *            the entity to be sent to the server
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPutAsync(int stringLinkID, HttpEntity entity, MAJsonAsyncResponseHandler<T> responseHandler,
			HeadersManager.ADDITION_HEADER... type) {
		return doPutAsync(resources.getString(stringLinkID), entity, responseHandler, -1, type);
	}

	/**
	 * Do asynchronous put with an entity to the link path.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param entity
	 *            the entity to be sent to the server
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPutAsync(String appendLinkPath, HttpEntity entity,
			MAJsonAsyncResponseHandler<T> responseHandler, HeadersManager.ADDITION_HEADER... type) {
		return doPutAsync(appendLinkPath, entity, responseHandler, -1, type);
	}

	/**
	 * Do asynchronous put with an entity to the link from the string resource.
	 * 
	 * @param stringLinkID
	 *            , the link path string resource id
	 * @param entity
	 *            the entity to be sent to the server
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param bytes
	 *            , start of the requested range, -1 for none
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPutAsync(int stringLinkID, HttpEntity entity, MAJsonAsyncResponseHandler<T> responseHandler,
			int bytes, HeadersManager.ADDITION_HEADER... type) {
		return doPutAsync(resources.getString(stringLinkID), entity, responseHandler, bytes, type);
	}

	/**
	 * Do asynchronous put with an entity to the link path.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param entity
	 *            the entity to be sent to the server
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param bytes
	 *            , start of the requested range, -1 for none
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doPutAsync(String appendLinkPath, HttpEntity entity,
			MAJsonAsyncResponseHandler<T> responseHandler, int bytes, HeadersManager.ADDITION_HEADER... type) {
		if (httpcClient == null)
			return null;

		String key = prepareClientReturnLink(appendLinkPath, null);
		
		IRequestHandle requestHandle = httpcClient.put(appContext, key, headersManager.getHeaders(bytes,type), entity,
				new MAJsonResponseHandlerHolder<T>(responseHandler));

		// Keyed by the MD5 of the link, as in the other non-GET methods.
		serverRequests.put(Utils.md5(MAAsyncHttpClient.getUrlWithQueryString(false, key, null)), requestHandle);
		return requestHandle;
	}

	/**
	 * Do asynchronous delete to the link from the string resource.
	 * 
	 * @param stringLinkID
	 *            , the link path string resource id
	 * @param params
	 *            , request params to be set to the call
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doDeleteAsync(int stringLinkID, RequestParams params,
			MAJsonAsyncResponseHandler<T> responseHandler, HeadersManager.ADDITION_HEADER... type) {
		return doDeleteAsync(resources.getString(stringLinkID), params, responseHandler, -1, type);
	}

	/**
	 * Do asynchronous delete to the link path.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param params
	 *            , request params to be set to the call
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doDeleteAsync(String appendLinkPath, RequestParams params,
			MAJsonAsyncResponseHandler<T> responseHandler, HeadersManager.ADDITION_HEADER... type) {
		return doDeleteAsync(appendLinkPath, params, responseHandler, -1, type);
	}

	/**
	 * Do asynchronous delete to the link from the string resource.
	 * 
	 * @param stringLinkID
	 *            , the link path string resource id
	 * @param params
	 *            , request params to be set to the call
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param bytes
	 *            , start of the requested range, -1 for none
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doDeleteAsync(int stringLinkID, RequestParams params,
			MAJsonAsyncResponseHandler<T> responseHandler, int bytes, HeadersManager.ADDITION_HEADER... type) {
		return doDeleteAsync(resources.getString(stringLinkID), params, responseHandler, bytes, type);
	}

	/**
	 * Do asynchronous delete to the link path.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param params
	 *            , request params to be set to the call
	 * @param responseHandler
	 *            , the handler that receives the json response
	 * @param bytes
	 *            , start of the requested range, -1 for none
	 * @param type
	 *            , additional headers
	 * @return the request handle, null if the client is not initialized
	 */
	public static <T> IRequestHandle doDeleteAsync(String appendLinkPath, RequestParams params,
			MAJsonAsyncResponseHandler<T> responseHandler, int bytes, HeadersManager.ADDITION_HEADER... type) {
		if (httpcClient == null)
			return null;

		// Params go into the key lookup and into the delete call.
		String key = prepareClientReturnLink(appendLinkPath, params);
		
		IRequestHandle requestHandle = httpcClient.delete(appContext, key, headersManager.getHeaders(bytes,type), params,
				new MAJsonResponseHandlerHolder<T>(responseHandler));

		// Stored under the MD5 of the link without params.
		serverRequests.put(Utils.md5(MAAsyncHttpClient.getUrlWithQueryString(false, key, null)), requestHandle);
		return requestHandle;
	}

	/**
	 * Builds the full link and drops a stored request with the same MD5 key if it is missing or finished.
	 * 
	 * @param appendLinkPath
	 *            , the link path, or a full API link
	 * @param params
	 *            , parameters added to the key
	 * @return the full link
	 */

	private static String prepareClientReturnLink(String appendLinkPath, RequestParams params) {
		String link = getLink(appendLinkPath);
		
		// The lookup key includes the params, e.g. the MD5 of "<link>?a=1". An entry is removed
		// only when it is missing or finished, so a running request under the same key stays in
		// the map.
		final String reqKey = Utils.md5(MAAsyncHttpClient.getUrlWithQueryString(false, link, params));
		IRequestHandle iRequestHandle = serverRequests.get(reqKey);
		if (iRequestHandle == null || iRequestHandle.isFinished())
			serverRequests.remove(reqKey);

		// Runs only on API levels below 11.
		if (Build.VERSION.SDK_INT < 11)
			initSocketFactory();
		
		
		return link;
	}

	// Prefixes the host unless the link already points to the API.
	private final static String getLink(String linkPart) {
		
		// A null path means the bare host.
		if (linkPart == null) {
			linkPart = host;
		} else {
			// Only links that start with the API prefix are kept whole; any other string, even a
			// full URL, gets the host prefixed.
			if (!linkPart.startsWith("https://api.obmetix"))
				linkPart = host.concat(linkPart);
		}
		return linkPart;
	}

	public static void initSocketFactory() {
		if (socketFactory == null) {
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * This method sets the current logged in client to the headers manager.
	 * 
	 * @param client
	 *            , the AppClient object to be set.
	 */
	public static void setAppClient(AppClient client) {
		if (headersManager != null)
			headersManager.setLogedInClient(client);
	}

	/**
	 * Gets the properly formatted full link, with the variable args strings placed into the resource string.
	 * 
	 * @param stringID
	 *            the link string resource ID
	 * @param argsString
	 *            the array of string variable to be placed on link .
	 * @return the full link
	 */
	public static String getFullLink(int stringID, String... argsString) {

		String stringLink = getStringLink(stringID, argsString);
		return getLink(stringLink);

	}

	/**
	 * get link defined in resources.
	 *
	 * @param stringID
	 *            the link resources ID
	 * @return the string link 
	 */
	public static String getStringLink(int stringID, String... argStrings) {
		// Works before init: context and resources are fetched on first use and then kept.
		if (resources == null) {
			if (appContext == null) {
				appContext = MainApplication.getAppContext();
			}
			resources = appContext.getResources();
		}
		// The args fill the format placeholders of the string resource.
		return resources.getString(stringID, argStrings);
	}

	/**
	 * This method returns the logedIn Client session from the headers manager.
	 * 
	 * @return the client session string, null if the manager is not initialized
	 */
	public static String getClientSesion() {
		return (headersManager == null) ? null : headersManager.getSesion();
	}

	/**
	 * Make working image link from a partial path returned by the server, full links are returned unchanged.
	 * 
	 * @param imageLink
	 *            the return link from the server
	 * @return the full image link
	 */
	public static String makeValidAvatarLink(String imageLink) {
		// The link must not be null. Any string containing "://" is returned unchanged; otherwise
		// it goes through getLink.
		if (!imageLink.contains("://"))
			imageLink = getLink(imageLink);
		return imageLink;

	}

	/**
	 * Cancel request.
	 */
	public void cancelRequest() {

	}

	/**
	 * Cancel all requests.
	 */
	public static void cancelALL() {
		// Cancels on a separate thread so the caller does not wait, and this method returns before
		// any request is cancelled.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (serverRequests == null || serverRequests.size() == 0)
					return;

				for (Map.Entry<String, IRequestHandle> entry : serverRequests.entrySet()) {
					IRequestHandle req = entry.getValue();
					// Handles that are already cancelled or finished are skipped; cancel(true) may
					// interrupt a running request thread.
					if (req != null && !req.isCancelled() && !req.isFinished()) {
						req.cancel(true);
					}
				}
			}
		}).start();
	}

	/**
	 * Release must run first so the old thread pool is stopped and the map cleared before a new
	 * client replaces them.
	 */
	public static void reinit() {
		release();
		init();
	}

	private static void release() {
		if (serverRequests != null)
			serverRequests.clear();

		if (httpcClient != null) {
			// shutdownNow interrupts running tasks and drops queued ones, so their handlers may
			// never get a finish message.
			httpcClient.getThreadPool().shutdownNow();
		}
		// Clears the logged-in client while headersManager still points at the old instance.
		setAppClient(null);
	}
}
