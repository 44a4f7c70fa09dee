/*
 * Base for profile row holders: it rejects a null view at construction and leaves filling from
 * JSON data to subclasses.
 */
package pro.obmetix.app.adapters.holders;

import android.view.View;

import org.json.JSONObject;

public abstract class ProfileAbstractHolder{
    public ProfileAbstractHolder(View v) {
        if (v == null) {
            throw new NullPointerException("Provide a non null view");
        }
    }

    public abstract void config(JSONObject data, boolean isInFavorites);
}
