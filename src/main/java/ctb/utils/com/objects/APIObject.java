/*
 * Holds a secret key and an integer app id, both set once by the constructor and only read back
 * through getters; ValidatePurchase encodes with the key and appends the id.
 */
package ctb.utils.com.objects;

import javax.crypto.spec.SecretKeySpec;

/**
 * Storage class for all require API data.
 */
public class APIObject {

    private SecretKeySpec key;
    private int appID;

    /**
     * Simple constructor.
     *
     * #param key
     *            - encrypting key used for all data translated to the server
     * #param appID
     *            - application identification token
     */
    public APIObject(SecretKeySpec key, int appID) {
        this.key = key;
        this.appID = appID;
    }

    public int getAppID() {
        return appID;
    }

    public SecretKeySpec getKey() {
        return key;
    }

    @Override
    public String toString() {
        // Prints the key's format name and not its bytes, so the key material is left out of the
        // text.
        StringBuilder buf = new StringBuilder();
        buf.append("KEY ").append(key.getFormat());
        buf.append("\n appID ").append(appID);
        return buf.toString();
    }
}
