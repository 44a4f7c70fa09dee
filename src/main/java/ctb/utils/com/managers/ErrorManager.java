/*
 * Handles an uncaught exception by recording it in a local JSON file and reporting pending records
 * to a server on this thread. uncaughtException stores the dying thread and throwable, shows the
 * optional toast and starts the thread. run first saves the error through saveToFile, then fetches
 * a timestamp, builds an encrypted request path from it, posts every unsent record encrypted, and
 * on success rewrites the file with all records marked sent. Every path ends in exactly one
 * onThreadDone call on the responder, true only after that rewrite. Because a Thread starts once,
 * an instance handles a single crash.
 */
package ctb.utils.com.managers;

import android.annotation.SuppressLint;
import android.net.http.AndroidHttpClient;
import android.widget.Toast;

import ctb.utils.com.exceptions.CryptOperationException;
import ctb.utils.com.objects.ErrorData;
import ctb.utils.com.objects.ErrorObject;
import ctb.utils.com.utils.UtilsAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("ShowToast")
public class ErrorManager extends Thread implements Thread.UncaughtExceptionHandler {

	private final String LINK = "http://api.errors.example/";
	private final String LINK_ERRORS = "createErrors?ts=";
	private final String LINK_APP_ID = "?app_id=";
	private final String LINK_TIME_STAMP = "getTimestamp";

	private final String ERROR_FILE_NAME = "error.ctb";
	private final String PARAM_DATA = "data";

	/**
	 * Supplies the context, host, version, key, app ID, user agent, log data and completion
	 * responder used below.
	 */
	private ErrorData errorData;

	private Throwable exception;
	private Thread deadThread;
	
	private Toast crashToast;

	private final boolean showLogs = false;

	public ErrorManager(ErrorData errorData, String toastText) {
		this.errorData = errorData;
		// Built up front, so at crash time the handler only has to show it.
		if(toastText!=null)crashToast = Toast.makeText(errorData.getContext(), toastText, Toast.LENGTH_SHORT);
	}

	@Override
	public void run() {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// The host is joined directly to path names, so a custom host needs its own trailing
			// separator.
			String host = (errorData.getErrorHost()==null?LINK:errorData.getErrorHost());
			// Networking happens only when saveToFile returns true; an already sent duplicate
			// skips reporting and ends with onThreadDone(false).
			if (saveToFile()) {
				HttpGet httpGet = new HttpGet();
				httpGet.setHeader("Accept-Encoding", "gzip,deflate");
				// One-second read timeout for the timestamp request.
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 1000);
				httpGet.setURI(URI.create(host + LINK_TIME_STAMP));
				HttpResponse resp = httpClient.execute(httpGet);
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream in = AndroidHttpClient.getUngzippedContent(resp.getEntity());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] data = new byte[1024];
					int count = -1;
					try {
						while ((count = in.read(data)) != -1) {
							baos.write(data, 0, count);
						}
					} finally {
						in.close();
					}

					// The path name plus the timestamp text is encrypted and hex-encoded, and the
					// app ID is appended unencrypted after it.
					String url = host + CryptingManager.getInstace().encodeData(errorData.getApiObject().getKey(), (LINK_ERRORS + new String(baos.toByteArray())).getBytes()) + LINK_APP_ID
							+ String.valueOf(errorData.getApiObject().getAppID());
					// The client is replaced for the POST, and the finally block shuts down only
					// whichever client is current.
					httpClient.getConnectionManager().shutdown();
					httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost();
					httpPost.setHeader("Accept-Encoding", "gzip,deflate");
					httpPost.setHeader("User-Agent",errorData.getUserAgent());
					List<NameValuePair> par = new LinkedList<NameValuePair>();

					// get error
					String fileErroString = UtilsAPI.readFromFile(errorData.getContext(), ERROR_FILE_NAME);
					// saveToFile has just written this file, so it normally parses as an array.
					JSONArray jar = new JSONArray(fileErroString);
					// collect errors not sent yet
					JSONArray serverArr = new JSONArray();
					for (int i = 0; i < jar.length(); i++) {
						ErrorObject eo = new ErrorObject(jar.getJSONObject(i));
						// Only unsent records are posted, in their file order.
						if (!eo.isSent()) {
							serverArr.put(eo.toServerJSON());
						}
					}
					String encodedLog = CryptingManager.getInstace().encodeData(errorData.getApiObject().getKey(), serverArr.toString().getBytes());
					UrlEncodedFormEntity uefe;
					
					par.add(new BasicNameValuePair(PARAM_DATA, encodedLog));
					// Sixty-second read timeout for the upload.
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
					httpPost.setURI(URI.create(url));
					uefe = new UrlEncodedFormEntity(par);
					httpPost.setEntity(uefe);
					resp = httpClient.execute(httpPost);
					// 406 is treated like 200, so records the server rejects are also marked sent
					// and never retried.
					if ((resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)||(resp.getStatusLine().getStatusCode()==HttpStatus.SC_NOT_ACCEPTABLE) ) {
						JSONArray newJar = new JSONArray();
						// Rewrites every record as sent, including ones already sent, rather than
						// only those just posted.
						for (int i = 0; i < jar.length(); i++) {
							ErrorObject ero = new ErrorObject(jar.getJSONObject(i));
							ero.setSent(true);
							newJar.put(ero.toLocalJSON());
						}
						UtilsAPI.saveToFile(errorData.getContext(), newJar.toString(), ERROR_FILE_NAME, false);
						errorData.getResponder().onThreadDone(true,deadThread,exception);
						return;
					} else {
						// The failure body is read and discarded; control falls through to
						// onThreadDone(false).
						baos = new ByteArrayOutputStream();
						InputStream input = AndroidHttpClient.getUngzippedContent(resp.getEntity());
						data = new byte[1024];
						count = -1;
						try {
							while ((count = input.read(data)) != -1) {
								baos.write(data, 0, count);
							}
						} finally {
							input.close();
						}

					}
				}
			}
		} catch (ClientProtocolException e) {
			// Failures are only printed; execution continues to the false callback after the
			// finally.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CryptOperationException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		errorData.getResponder().onThreadDone(false,deadThread,exception);
	}

	/**
	 * Deduplicates by an MD5 of error text plus version, stopping at the first match. Returns true
	 * when a new record is appended or a matching record is still unsent, and false when the match
	 * was already sent or the JSON cannot be parsed.
	 */
	private boolean saveToFile() throws IOException {
		boolean saved = false;
		String stackTrace = UtilsAPI.getStackTrace(exception);
		String fileData = UtilsAPI.readFromFile(errorData.getContext(), ERROR_FILE_NAME);
		try {
			JSONArray jArr = null;
			if ((fileData != null) && (fileData.length() != 0)) {
				jArr = new JSONArray(fileData);
			} else {
				jArr = new JSONArray();
			}
			ErrorObject eo = new ErrorObject(errorData.getVersion(), stackTrace, errorData.getLogData().getLogListData());
			String jobMD5 = UtilsAPI.md5(eo.getErrorText() + eo.getVersion());
			if (jArr.length() > 0) {
				for (int i = 0; i < jArr.length(); i++) {
					ErrorObject eoo = new ErrorObject(jArr.getJSONObject(i));
					String fileMD5 = UtilsAPI.md5(eoo.getErrorText() + eoo.getVersion());
					if (fileMD5.equalsIgnoreCase(jobMD5)) {
						if (!eoo.isSent()) {
							saved = true;
						}
						return saved;
					}
				}
			}
			jArr.put(eo.toLocalJSON());
			UtilsAPI.saveToFile(errorData.getContext(), jArr.toString(), ERROR_FILE_NAME, false);
			saved = true;
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return saved;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if(crashToast!=null)crashToast.show();
		// Fields are set before start, which makes them visible to run; a second call makes start
		// throw IllegalThreadStateException.
		deadThread = thread;
		exception = ex;
		start();
	}

}
