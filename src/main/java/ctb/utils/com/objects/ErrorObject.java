/*
 * Represents one recorded error with a version, an error text, an optional apps string and a sent
 * flag, and converts it to two JSON shapes. toLocalJSON writes the keys that the JSONObject
 * constructor reads back, so the two form a round trip. toServerJSON merges text and apps into one
 * name field. New objects always start unsent.
 */
package ctb.utils.com.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object to store on local system current exception info with additional
 * metadata.
 * 
 */
public class ErrorObject {

    private String version, errorText, apps;
    private boolean sent;

    /**
     * Constructor for new error object
     * 
     * #param version
     *            - application version
     * #param errorText
     *            - class and line in which exception occurred.
     * #param appsData
     *            - additional apps data.
     */
    public ErrorObject(String version, String errorText, String appsData) {
        this.version = version;
        this.errorText = errorText;
        this.sent = false;
        this.apps = appsData;
    }

    /**
     * Getting init data from JSONObject
     * 
     * #param job
     *            JSONObject with data
     * #throws JSONException
     */
    public ErrorObject(JSONObject job) throws JSONException {
        this.version = job.getString("version");
        this.errorText = job.getString("name");
        this.sent = job.getBoolean("sent");
        // The null fallback keeps apps null when the key is absent, which matches toLocalJSON with
        // a null apps, because org.json drops a key that is put with null.
        this.apps = job.optString("apps", null);
    }

    /**
     * Method to get object in JSON format for store in local file.
     * 
     * #returnLog object data in JSON format for store in local file.
     * #throws JSONException
     */
    public JSONObject toLocalJSON() throws JSONException {
        // Starts from the server form and then replaces its merged name with the bare errorText,
        // so the local copy keeps text and apps apart.
        JSONObject job = toServerJSON();
        // Stored without the apps data, which has its own key.
        job.put("name", this.errorText);
        job.put("sent", this.sent);
        job.put("apps", this.apps);
        return job;
    }

    /**
     * Method for transfer object data in server specific format.
     * 
     * #returnLog data in JSON format, can be sent to server.
     * #throws JSONException
     */
    public JSONObject toServerJSON() throws JSONException {
        JSONObject job = new JSONObject();
        // Joins text and apps with four dots; a null apps becomes the literal text null, for
        // example "err" gives "err....null".
        job.put("name", errorText + "...." + apps);
        job.put("version", version);
        return job;
    }

    public String getVersion() {
        return this.version;
    }

    public String getErrorText() {
        return this.errorText;
    }

    public boolean isSent() {
        return this.sent;
    }

    public String getApps() {
        return this.apps;
    }

    public void setSent(boolean value) {
        this.sent = value;
    }
}
