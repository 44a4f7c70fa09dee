/*
 * Runs purchase checks on an AsyncTask. For each CheckRequest it fetches a timestamp from the
 * server and builds an encoded query path from it. It then posts the request's JSON, encoded under
 * the APIObject key, and decodes the reply to read a valid flag. Each request's data, with valid
 * taken from the reply or left false, is added to one CheckResponse. Requests that hit an
 * exception also have their sku recorded, and onPostExecute hands the response to the responder.
 */
package ctb.utils.com.tasks;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import ctb.utils.com.exceptions.CryptOperationException;
import ctb.utils.com.managers.CryptingManager;
import ctb.utils.com.objects.APIObject;
import ctb.utils.com.tasks.interfaces.IValidationTaskResponder;
import ctb.utils.com.tasks.objects.CheckRequest;
import ctb.utils.com.tasks.objects.CheckResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ValidatePurchase extends
        AsyncTask<CheckRequest, Void, CheckResponse> {

    /**
     * Name of the form field that carries the encoded request body in the POST.
     */
    private final String PARAM_DATA = "data";
    private final String URL = "http://api.validation-host.example/";
    private final String TIME_STAMP_LINK = URL + "getTimestamp";
    /**
     * Query prefix that is encoded together with the timestamp, so the timestamp travels inside
     * the encoded path segment.
     */
    private final String LINK_CHECK = "checkInAppPurchase?type=android&ts=";
    /**
     * Appended in plain text after the encoded segment, so the app id stays readable in the URL.
     */
    private final String LINK_APP_ID = "?app_id=";
    private IValidationTaskResponder responder;
    private APIObject apiOBJ;
    private CryptingManager cryptingManager;

    public ValidatePurchase(IValidationTaskResponder responder, APIObject obj) {
        this.responder = responder;
        this.apiOBJ = obj;
        this.cryptingManager = CryptingManager.getInstace();
    }

    @Override
    protected CheckResponse doInBackground(CheckRequest... params) {
        InputStream input = null;
        // One 1 KB buffer is reused for both the timestamp read and the reply read; count holds
        // each read's length.
        byte[] buffer = new byte[1024];
        int count = 0;
        HttpResponse resp;
        CheckResponse response = new CheckResponse();
        JSONObject job = null;
        for (CheckRequest request : params) {
            try {
                job = new JSONObject(request.getData());
                // valid is preset to false, so every path that adds job reports the purchase as
                // not valid unless the server reply sets it. That includes failures and a non-200
                // timestamp reply.
                job.put("valid", false);
                // A new client is created for each request and serves both the GET and the POST.
                HttpClient client = new DefaultHttpClient();
                HttpGet tsRequest = new HttpGet();
                tsRequest.setHeader("Accept-Encoding", "gzip,deflate");
                // defining timeout for request
                HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
                tsRequest.setURI(URI.create(TIME_STAMP_LINK));
                // execute timestamp request
                resp = client.execute(tsRequest);
                // check return code
                if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // read request response
                    ByteArrayOutputStream tsStream = new ByteArrayOutputStream();
                    // The timestamp reply may be gzip-compressed because of the Accept-Encoding
                    // header, so it is unwrapped before reading.
                    input = AndroidHttpClient.getUngzippedContent(resp
                            .getEntity());
                    while ((count = input.read(buffer)) != -1) {
                        tsStream.write(buffer, 0, count);
                    }
                    // build check in app purchase request uri
                    String query_uri = URL;
                    // For example, a timestamp body of 12345 gives
                    // checkInAppPurchase?type=android&ts=12345. That string is encoded with the
                    // key and appended to URL, and then ?app_id= and the numeric id follow.
                    query_uri += cryptingManager.encodeData(
                            apiOBJ.getKey(),
                            LINK_CHECK.concat(
                                    new String(tsStream.toByteArray()))
                                    .getBytes());
                    query_uri += LINK_APP_ID
                            + String.valueOf(apiOBJ.getAppID());
                    String sendData = cryptingManager.encodeData(
                            apiOBJ.getKey(), request.toJSON().getBytes());
                    // setting up post request
                    List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair(PARAM_DATA,
                            sendData));
                    // creating post request
                    HttpPost post = new HttpPost();
                    post.setURI(URI.create(query_uri));
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // connect to the server and getting reponse
                    resp = client.execute(post);
                    ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
                    // writing response from server to stream
                    input = resp.getEntity().getContent();
                    while ((count = input.read(buffer)) != -1) {
                        responseStream.write(buffer, 0, count);
                    }
                    String responseString = new String(
                            responseStream.toByteArray());
                    // The reply is decoded with the same key and must parse as JSON holding a
                    // boolean valid; otherwise a catch branch records the sku.
                    JSONObject result = new JSONObject(
                            cryptingManager.decodeData(apiOBJ.getKey(),
                                    responseString));
                    job.put("valid", result.getBoolean("valid"));
                }
                // Reached both after a decoded reply and when the timestamp request returned a
                // non-200 status. In the latter case job keeps valid false and no sku is added.
                response.addData(job.toString());
            } catch (UnsupportedEncodingException e) {
                // Every catch branch adds the job data and records the request's sku, so
                // addRequest collects only requests that ended in an exception.
                e.printStackTrace();
                response.addData(job.toString());
                response.addRequest(request.getSku());
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                response.addData(job.toString());
                response.addRequest(request.getSku());
            } catch (IOException e) {
                e.printStackTrace();
                response.addData(job.toString());
                response.addRequest(request.getSku());
            } catch (CryptOperationException e) {
                e.printStackTrace();
                response.addData(job.toString());
                response.addRequest(request.getSku());
            } catch (JSONException e) {
                e.printStackTrace();
                response.addData(job.toString());
                response.addRequest(request.getSku());
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(CheckResponse result) {
        // Runs on the main thread with the combined result of all requests.
        responder.onValidationTaskComplete(result);
    }
}
