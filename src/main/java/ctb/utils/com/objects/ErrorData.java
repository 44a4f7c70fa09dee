/*
 * Groups a context, a ThreadResponder callback, an APIObject, user agent and version strings, an
 * AppLogs container and a host string into one object. Every field is set once by the constructor
 * and only read through getters, since there are no setters, so a caller can pass the whole set as
 * one argument.
 */
package ctb.utils.com.objects;

import android.content.Context;

import ctb.utils.com.interfaces.ThreadResponder;

/**
 * Simple storage object for error sending params
 *
 */
public class ErrorData {

    /**
     * Holds a reference to the AppLogs instance and not a copy of its entries, so getLogData sees
     * entries added after construction.
     */
    private AppLogs logData;
    private String userAgent, version, errorHost;
    private APIObject apiObject;
    private ThreadResponder responder;
    /**
     * Stored as given; the constructor checks no argument for null.
     */
    private Context context;

    /**
     * Constructor method
     *
     * #param context
     *            - application context
     * #param responder
     *            - callback object
     * #param apiObject
     *            - object with api tokens
     * #param userAgent
     *            - UserAgent string
     * #param version
     *            - application version
     * #param logData
     *            - all application log data
     * #param errorHost
     *            - server URL address
     */
    public ErrorData(Context context, ThreadResponder responder,
            APIObject apiObject, String userAgent, String version,
            AppLogs logData, String errorHost) {
        this.context = context;
        this.responder = responder;
        this.apiObject = apiObject;
        this.userAgent = userAgent;
        this.version = version;
        this.logData = logData;
        this.errorHost = errorHost;
    }

    public Context getContext() {
        return context;
    }

    public ThreadResponder getResponder() {
        return responder;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public String getVersion() {
        return this.version;
    }

    public AppLogs getLogData() {
        return logData;
    }

    public APIObject getApiObject() {
        return apiObject;
    }

    public String getErrorHost() {
        return errorHost;
    }
}
