package ctb.utils.com.tasks.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the encoded purchase fields sent for validation; fields are fixed at construction.
 */
public class CheckRequest {

    // Encoded purchase data
    private String data;
    // Encoded purchase signature
    private String signature;
    // Encoded public license key
    private String key;
    private String sku;

    /**
     * Class constructor.
     *
     * @param data      The encoded purchase data.
     * @param signature The encoded purchase signature.
     * @param key       The encoded license public key.
     * @param sku       The product sku.
     */
    public CheckRequest(String data, String signature, String key, String sku) {
        this.data = data;
        this.signature = signature;
        this.key = key;
        this.sku = sku;
    }

    /**
     * Returns the data.
     *
     * @return The encoded purchase data.
     */
    public String getData() {
        return data;
    }

    /**
     * Returns the signature.
     *
     * @return The encoded purchase signature.
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Returns the license key.
     *
     * @return The encoded public license key.
     */
    public String getKey() {
        return key;
    }


    /**
     * Returns the product sku passed to the constructor.
     */
    public String getSku() {
        return sku;
    }

    /**
     * Builds the request data as a JSON string.
     *
     * @return The request as a JSON string.
     * @throws JSONException
     */
    public String toJSON() throws JSONException {
        // These key names form the request body, so renaming one changes the payload. With
        // org.json, a null field leaves its key out.
        JSONObject jo = new JSONObject();
        jo.put("public_key", key);
        jo.put("data", data);
        jo.put("signature", signature);
        jo.put("sku", sku); // Add the sku
        return jo.toString();
    }

}
