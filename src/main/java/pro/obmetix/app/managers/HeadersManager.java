/*
 * Builds the HTTP header arrays for requests. A single shared instance holds the signed-in client,
 * whose session token is added to every list while it is set. getHeaders always starts with Accept
 * JSON, adds a JSON Content-Type unless a content-type option was passed, then the session, each
 * requested extra header and an optional Range header for paging.
 */
package pro.obmetix.app.managers;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

import pro.obmetix.app.MainApplication;
import pro.obmetix.app.objects.AppClient;
import pro.obmetix.app.util.Constants;

public class HeadersManager {
    private static final String ACCEPT_ENCODING_GZIP = "gzip,deflate,sdch";
    private static HeadersManager instance;

    private static final String USE_JSON_SERIALIZER = "UseJsonNetSerializer";
    private static final String VERSION2 = "Version2";
    private static final String APPLICATION_JSON = "application/json";

    private static final String HEADER_X_COMPAT = "X-Compat";
    private static final String HEADER_X_SESSION = "X-Session";
    private static final String HEADER_RANGE = "Range";
    private static final String HEADER_X_MOBILE_APP_VERSION = "X-Mobile-App-Version";

    private static final String MOBILE_VERSION = "Android-%1$s";

    private static final String RANGE_VALUE = "items=%1$d-%2$d";

    /**
     * Set by setLogedInClient; while non-null, getHeaders adds an X-Session header from it.
     */
    private AppClient logedInClient;


    private HeadersManager() {

    }

    public static HeadersManager getInstance() {
        if (instance == null) {
            instance = new HeadersManager();
        }
        return instance;
    }

    /**
     * Passing -1 as the start leaves out the Range header.
     */
    public Header[] getHeaders(ADDITION_HEADER... types) {
        return getHeaders(-1, types);
    }

    /**
     * Types may repeat, and X_SESSION passed here while signed in adds the session header twice.
     */
    public Header[] getHeaders(int startRange, ADDITION_HEADER... types) {
        ArrayList<Header> headerList = new ArrayList<Header>();
        headerList.add(new BasicHeader("Accept", APPLICATION_JSON));
        boolean hasSpecialContent = hasSpecialContentType(types);
        if (!hasSpecialContent) {
            headerList.add(new BasicHeader("Content-Type", APPLICATION_JSON));
        }
        if (logedInClient != null) {

            headerList.add(getHeaderByType(ADDITION_HEADER.X_SESSION));
        }
        for (ADDITION_HEADER type : types) {
            Header header = getHeaderByType(type);
            if (header != null) {
                headerList.add(header);
            }
        }
        // With startRange 40 the value is items=40-(39+PAGINATION_RANGE): both ends count, so the
        // span holds exactly PAGINATION_RANGE items.
        if (startRange > -1) {
            headerList.add(new BasicHeader(HEADER_RANGE, String.format(RANGE_VALUE, startRange, startRange + Constants.PAGINATION_RANGE - 1)));
        }
        Header[] headersArray = new Header[headerList.size()];
        headerList.toArray(headersArray);
        return headersArray;
    }

    /**
     * True as soon as one of NO_CONTENT_TYPE, CONTENT_TYPE_DEFAULT or CONTENT_TYPE_MULTIPART
     * appears, so NO_CONTENT_TYPE alone sends no Content-Type at all.
     */
    private boolean hasSpecialContentType(ADDITION_HEADER[] types) {
        boolean res = false;
        for (ADDITION_HEADER type : types) {

            switch (type) {
                case CONTENT_TYPE_DEFAULT:
                case CONTENT_TYPE_MULTIPART:
                case NO_CONTENT_TYPE:
                    res = true;
                    break;

            }
            if (res) {
                break;
            }
        }
        return res;
    }

    /**
     * Returns null for NO_CONTENT_TYPE, which getHeaders skips. X_SESSION reads the client's
     * token, so it needs a client to be set; X_MOBILE_APP_VERSION gives "Android-" plus
     * MainApplication.version.
     */
    private Header getHeaderByType(ADDITION_HEADER type) {
        BasicHeader basicHeader = null;
        switch (type) {
            case NO_CONTENT_TYPE:
                break;
            case CONTENT_TYPE_DEFAULT:
                basicHeader = new BasicHeader(HTTP.CONTENT_TYPE, "text/plain");
                break;
            case CONTENT_TYPE_MULTIPART:
                basicHeader = new BasicHeader(HTTP.CONTENT_TYPE, "multipart/form-data");
                break;
            case X_COMPAT_VERSION_2:
                basicHeader = new BasicHeader(HEADER_X_COMPAT, VERSION2);
                break;
            case X_COMPAT_USE_JSON_SERIALIZER:
                basicHeader = new BasicHeader(HEADER_X_COMPAT, USE_JSON_SERIALIZER);
                break;
            case X_SESSION:
                basicHeader = new BasicHeader(HEADER_X_SESSION, logedInClient.getSesionToken());
                break;
            case ACCEPT_ENCODING_GZIP:
                basicHeader = new BasicHeader("Accept-Encoding", ACCEPT_ENCODING_GZIP);
                break;
            case X_MOBILE_APP_VERSION:
                basicHeader = new BasicHeader(HEADER_X_MOBILE_APP_VERSION, String.format(MOBILE_VERSION, MainApplication.version));
                break;

        }
        return basicHeader;
    }

    public void setLogedInClient(AppClient logedInClient) {
        this.logedInClient = logedInClient;
    }

    /**
     * Returns the session token, or null when no client is signed in.
     */
    public String getSesion() {
        return logedInClient == null ? null : logedInClient.getSesionToken();
    }

    public enum ADDITION_HEADER {
        X_COMPAT_VERSION_2,
        X_COMPAT_USE_JSON_SERIALIZER,
        X_SESSION,
        NO_CONTENT_TYPE, CONTENT_TYPE_DEFAULT,
        CONTENT_TYPE_MULTIPART, ACCEPT_ENCODING_GZIP, X_MOBILE_APP_VERSION
    }
}
